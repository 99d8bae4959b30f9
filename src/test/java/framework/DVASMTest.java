/*
 * Tests the command-line front end in two ways. run launches framework.DVASM in a child JVM for
 * usage and option errors, where the exit status matters. DVTestUtil.assemble runs whole
 * assemblies whose listing, object and standard error are then inspected. run returns the exit
 * status and standard error joined by a newline, so checks use startsWith on the status. The
 * loading tests copy compiled classes from the test class path into temporary directories or a jar
 * and pass them with -x or -a.
 */
package framework;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

/**
 * The start: usage text and option errors, run in a separate JVM because DVASM.main exits.
 */
public class DVASMTest {

  /** Runs DVASM.main in a new JVM; returns the exit status followed by the standard error */
  static String run(String... args) throws Exception {
    // The child uses the java launcher and full class path of the running JVM, so it sees the same
    // framework and arch classes as the test.
    List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
        "-cp", System.getProperty("java.class.path"), "framework.DVASM"));
    command.addAll(List.of(args));
    // Standard output is discarded so its pipe cannot fill and block the child while only standard
    // error is read.
    Process p = new ProcessBuilder(command).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    // Standard error is drained before waitFor, because waiting first could hang if the child
    // filled that pipe.
    String err = new String(p.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
    return p.waitFor() + "\n" + err;
  }

  @Test
  void usageAndInvalidOption() throws Exception {
    String usage = run();
    assertTrue(usage.startsWith("0\n"), usage);
    assertTrue(usage.contains("OPTIONS INPUT_FILE_NAMES"), usage);
    // An unknown option must end with status 255, unlike the 0 of the usage run.
    String invalid = run("-z", "x");
    assertTrue(invalid.startsWith("255\n"), invalid);
    assertTrue(invalid.contains("invalid option"), invalid);
  }

  @Test
  void optionErrors() throws Exception {
    // Each row holds the expected message at index 0 and the arguments after it. The second row
    // passes -o with no value, and the third gives -i without any input file.
    String[][] cases = { { "input directory specified more than once", "-i", "a", "-i", "b", "x" },
        { "option with no argument", "-o" }, { "No input file(s) specified", "-i", "a" },
        { "Macro directory [/no/such/dir] cannot be read", "-m", "/no/such/dir", "x" } };
    for (String[] c : cases) {
      // copyOfRange drops the message, leaving only the arguments.
      String out = run(java.util.Arrays.copyOfRange(c, 1, c.length));
      assertTrue(out.startsWith("255\n") && out.contains(c[0]), out);
    }
  }

  @Test
  void severalFilesWithOutputAndListDirectories() throws Exception {
    Path out = Files.createTempDirectory("out");
    Path lst = Files.createTempDirectory("lst");
    String good = DVTestUtil.program("RV64I", "         ADD 5, 6, 7");
    // b.asm names register 99 and so gets one error, and c is given without the .asm suffix.
    DVTestUtil.Result r = DVTestUtil.assemble(new String[] { "-o", out.toString(), "-l", lst.toString() },
        "a.asm", good, "b.asm", DVTestUtil.program("RV64I", "         ADD 5, 6, 99"), "c", good);
    assertTrue(r.stderr.contains("[  0] errors for input file [" + r.dir.resolve("a.asm") + "]"), r.stderr);
    assertTrue(r.stderr.contains("[  1] errors for input file [" + r.dir.resolve("b.asm") + "]"), r.stderr);
    assertTrue(Files.exists(out.resolve("a.o")) && Files.exists(lst.resolve("a.html")));
    // A file with errors still gets its listing but no object.
    assertTrue(!Files.exists(out.resolve("b.o")) && Files.exists(lst.resolve("b.html")));
    // no macro call: an empty list for the "Expand All" button
    assertTrue(Files.readString(lst.resolve("a.html")).contains("var expandAllList= [];"));
    // "c" was given without .asm
    assertTrue(Files.exists(out.resolve("c.o")));
  }

  @Test
  void listDirectoryDefaultsToOutputDirectory() throws Exception {
    Path out = Files.createTempDirectory("out");
    DVTestUtil.Result r = DVTestUtil.assemble(new String[] { "-o", out.toString() }, "a.asm",
        DVTestUtil.program("RV64I", "         ADD 5, 6, 7"));
    // Without -l the listing goes to the -o directory, not beside the source.
    assertTrue(Files.exists(out.resolve("a.html")) && !Files.exists(r.dir.resolve("a.html")));
  }

  @Test
  void emptyFileAndUnterminatedString() throws Exception {
    // Three files in one run, each with its own error count, checked below.
    DVTestUtil.Result r = DVTestUtil.assemble(new String[0], "e.asm", "",
        "u.asm", DVTestUtil.program("RV64I", "         DB \"abc"), "g.asm", DVTestUtil.program("RV64I", "         ADD 5, 6, 7"));
    // the missing END of the empty file
    assertEquals(1, r.errors());
    assertTrue(Files.readString(r.dir.resolve("e.html")).contains("Missing END statement"));
    // A second Result over the same directory and standard error selects file u, so each file's
    // count is read from the one run.
    assertEquals(1, new DVTestUtil.Result(r.dir, "u", r.stderr).errors());
    assertTrue(Files.readString(r.dir.resolve("u.html")).contains("is missing ending quote"));
    assertEquals(0, new DVTestUtil.Result(r.dir, "g", r.stderr).errors());
    // The errors in e and u do not stop g from getting its object.
    assertTrue(Files.exists(r.dir.resolve("g.o")));
  }

  @Test
  void extensionDirectory() throws Exception {
    // the extension class of src/test (opCode XNOP) copied to the -x directory
    Path ext = Files.createTempDirectory("ext");
    // Locates the compiled test classes from the code source of DVExtOpCodes; the copy below
    // treats that location as a directory.
    Path classes = Paths.get(arch.RISCV.ext.DVExtOpCodes.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    Files.createDirectories(ext.resolve("arch/RISCV/ext"));
    // Files.list is not recursive, so only files directly in arch/RISCV/ext are copied. These
    // include nested class files such as the anonymous XNOP processor.
    try (var files = Files.list(classes.resolve("arch/RISCV/ext"))) {
      for (Path f : (Iterable<Path>) files::iterator) {
        // relativize keeps the package path, so each class lands under arch/RISCV/ext in the -x
        // directory.
        Files.copy(f, ext.resolve(classes.relativize(f).toString()));
      }
    }
    String[] options = { "-x", ext.toString() };
    // XTWO is no opcode of DVExtOpCodes, so it can only assemble once a macro supplies it.
    String source = DVTestUtil.program("RV64I:M:XNAME", "         XNOP", "         XTWO");
    DVTestUtil.Result r = DVTestUtil.assemble(options, "a.asm", source);
    // On this first run no XNAME/macros directory exists yet, so the listing reports it as
    // unreadable.
    assertTrue(r.listingText().contains("Unable to read architectural extension macro directory"), r.listingText());
    // its macros beside it
    Path macros = Files.createDirectories(ext.resolve("arch/RISCV/ext/XNAME/macros"));
    // Body lines start with a backslash, and XTWO expands to two XNOPs.
    Files.writeString(macros.resolve("xtwo.mac"), "//MACRO XTWO\n\\         XNOP\n\\         XNOP\n");
    r = DVTestUtil.assemble(options, "a.asm", source);
    assertEquals(0, r.errors(), r.listingText());
    // One XNOP plus two from XTWO gives three copies of the four bytes.
    assertEquals("13000000".repeat(3), DVTestUtil.hex(r.section(".text")));
    assertTrue(r.listingText().contains("extension directory selected is [file:" + ext + "/]"), r.listingText());
  }

  @Test
  void architectureMacroBesideJarClasses() throws Exception {
    // a jar given as -a: the architecture classes, a macro and its index
    Path jar = Files.createTempDirectory("arch").resolve("arch.jar");
    Path classes = Paths.get(arch.RISCV.DVArchOpCodes.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    try (var out = new ZipOutputStream(Files.newOutputStream(jar)); var files = Files.list(classes.resolve("arch/RISCV"))) {
      // Only regular files directly under arch/RISCV go into the jar; subdirectories such as ext
      // are left out.
      for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
        out.putNextEntry(new ZipEntry(classes.relativize(f).toString()));
        out.write(Files.readAllBytes(f));
      }
      // The index names the macro files of the jar, one per line.
      out.putNextEntry(new ZipEntry("arch/RISCV/macros/index"));
      out.write("twice.mac\n".getBytes());
      out.putNextEntry(new ZipEntry("arch/RISCV/macros/twice.mac"));
      // #r stands for the parameter r, so TWICE 5 expands to two ADD 5, 5, 5 statements.
      out.write("//MACRO TWICE r{integer}\n\\         ADD #r, #r, #r\n\\         ADD #r, #r, #r\n".getBytes());
    }
    DVTestUtil.Result r = DVTestUtil.assemble(new String[] { "-a", jar.toString() }, "a.asm",
        DVTestUtil.program("RV64I", "         TWICE 5"));
    assertEquals(0, r.errors(), r.listingText());
    // The two expanded ADDs give the same four bytes twice.
    assertEquals("B3825200".repeat(2), DVTestUtil.hex(r.section(".text")));
    assertTrue(r.listingText().contains("JAR file selected  is [file:" + jar + "]"), r.listingText());
  }

  @Test
  void architectureDirectory() throws Exception {
    // a copy of the architecture classes is loaded instead of the program's own
    Path arch = Files.createTempDirectory("arch");
    Path classes = Paths.get(arch.RISCV.DVArchOpCodes.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    // Files.walk is recursive and visits parents before children, starting with arch itself, so
    // each directory exists before its files are copied. Copying a directory creates it empty.
    try (var files = Files.walk(classes.resolve("arch"))) {
      for (Path f : (Iterable<Path>) files::iterator) {
        Files.copy(f, arch.resolve(classes.relativize(f).toString()));
      }
    }
    DVTestUtil.Result r = DVTestUtil.assemble(new String[] { "-a", arch.toString() }, "a.asm",
        DVTestUtil.program("RV64I", "         ADD 5, 6, 7"));
    assertEquals(0, r.errors());
    assertNotNull(r.object());
    // A directory given to -a is named in the listing as a file URL with a trailing slash.
    assertTrue(r.listingText().contains("selected is [file:" + arch + "/]"), r.listingText());
  }

  @Test
  void readmeExample() throws Exception {
    Path out = Files.createTempDirectory("out");
    // "examples" is resolved against the working directory the child inherits, and the input name
    // hello has no .asm suffix.
    String err = run("-i", "examples", "-o", out.toString(), "-l", out.toString(), "hello");
    assertTrue(err.startsWith("0\n") && err.contains("[  0] warnings and [  0] errors"), err);
    DVTestUtil.Elf elf = DVTestUtil.Elf.read(Files.readAllBytes(out.resolve("hello.o")));
    // Symbol strings read name, value, size, type, bind and section index.
    assertTrue(elf.symbols().contains("start 0 4 2 1 1"), elf.symbols().toString());
    assertTrue(Files.readString(out.resolve("hello.html")).contains("COUNTDOWN"));
  }
}
