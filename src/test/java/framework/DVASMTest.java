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

import org.junit.jupiter.api.Test;

/**
 * The start: usage text and option errors, run in a separate JVM because DVASM.main exits.
 */
public class DVASMTest {

  /** Runs DVASM.main in a new JVM; returns the exit status followed by the standard error */
  static String run(String... args) throws Exception {
    List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
        "-cp", System.getProperty("java.class.path"), "framework.DVASM"));
    command.addAll(List.of(args));
    Process p = new ProcessBuilder(command).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    String err = new String(p.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
    return p.waitFor() + "\n" + err;
  }

  @Test
  void usageAndInvalidOption() throws Exception {
    String usage = run();
    assertTrue(usage.startsWith("0\n"), usage);
    assertTrue(usage.contains("OPTIONS INPUT_FILE_NAMES"), usage);
    String invalid = run("-z", "x");
    assertTrue(invalid.startsWith("255\n"), invalid);
    assertTrue(invalid.contains("invalid option"), invalid);
  }

  @Test
  void optionErrors() throws Exception {
    String[][] cases = { { "input directory specified more than once", "-i", "a", "-i", "b", "x" },
        { "option with no argument", "-o" }, { "No input file(s) specified", "-i", "a" },
        { "Macro directory [/no/such/dir] cannot be read", "-m", "/no/such/dir", "x" } };
    for (String[] c : cases) {
      String out = run(java.util.Arrays.copyOfRange(c, 1, c.length));
      assertTrue(out.startsWith("255\n") && out.contains(c[0]), out);
    }
  }

  @Test
  void severalFilesWithOutputAndListDirectories() throws Exception {
    Path out = Files.createTempDirectory("out");
    Path lst = Files.createTempDirectory("lst");
    String good = DVTestUtil.program("RV64I", "         ADD 5, 6, 7");
    DVTestUtil.Result r = DVTestUtil.assemble(new String[] { "-o", out.toString(), "-l", lst.toString() },
        "a.asm", good, "b.asm", DVTestUtil.program("RV64I", "         ADD 5, 6, 99"), "c", good);
    assertTrue(r.stderr.contains("[  0] errors for input file [" + r.dir.resolve("a.asm") + "]"), r.stderr);
    assertTrue(r.stderr.contains("[  1] errors for input file [" + r.dir.resolve("b.asm") + "]"), r.stderr);
    assertTrue(Files.exists(out.resolve("a.o")) && Files.exists(lst.resolve("a.html")));
    assertTrue(!Files.exists(out.resolve("b.o")) && Files.exists(lst.resolve("b.html")));
    // "c" was given without .asm
    assertTrue(Files.exists(out.resolve("c.o")));
  }

  @Test
  void architectureDirectory() throws Exception {
    // a copy of the architecture classes is loaded instead of the program's own
    Path arch = Files.createTempDirectory("arch");
    Path classes = Paths.get(arch.RISCV.DVArchOpCodes.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    try (var files = Files.walk(classes.resolve("arch"))) {
      for (Path f : (Iterable<Path>) files::iterator) {
        Files.copy(f, arch.resolve(classes.relativize(f).toString()));
      }
    }
    DVTestUtil.Result r = DVTestUtil.assemble(new String[] { "-a", arch.toString() }, "a.asm",
        DVTestUtil.program("RV64I", "         ADD 5, 6, 7"));
    assertEquals(0, r.errors());
    assertNotNull(r.object());
    assertTrue(r.listingText().contains("selected is [file:" + arch + "/]"), r.listingText());
  }

  @Test
  void readmeExample() throws Exception {
    Path out = Files.createTempDirectory("out");
    String err = run("-i", "examples", "-o", out.toString(), "-l", out.toString(), "hello");
    assertTrue(err.startsWith("0\n") && err.contains("[  0] warnings and [  0] errors"), err);
    DVTestUtil.Elf elf = DVTestUtil.Elf.read(Files.readAllBytes(out.resolve("hello.o")));
    assertTrue(elf.symbols().contains("start 0 4 2 1 1"), elf.symbols().toString());
    assertTrue(Files.readString(out.resolve("hello.html")).contains("COUNTDOWN"));
  }
}
