/*
 * Test harness that runs the assembler the way the command line does and reads its outputs back.
 * assemble writes each source and macro file into a fresh temp directory, calls DVASM.main with -i
 * naming that directory, and captures System.err while it runs. Result locates the .o and .html
 * files by the first source's base name in that directory and parses error and warning counts from
 * the captured summary line. Elf parses the section header table of the object file to return
 * section bytes, symbols and relocations. The Result methods read files, so they work only after
 * assemble has returned.
 */
package framework;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Test helper: assembles sources through DVASM.main, as the command line does, and reads the
 * object, the listing and the summary line back.
 */
public class DVTestUtil {

  /** Result of one run */
  public static class Result {
    /**
     * Directory holding both the inputs and the assembler's outputs.
     */
    public final Path dir;
    /**
     * Base name of the first source without .asm, for example "test" for "test.asm".
     */
    public final String name;
    public final String stderr;

    Result(Path dir, String name, String stderr) {
      this.dir = dir;
      this.name = name;
      this.stderr = stderr;
    }

    /** The object file, or null when none was written */
    public byte[] object() throws IOException {
      // The object file is absent after a failed run, so this returns null instead of throwing.
      Path o = dir.resolve(name + ".o");
      return Files.exists(o) ? Files.readAllBytes(o) : null;
    }

    public String listing() throws IOException {
      return Files.readString(dir.resolve(name + ".html"));
    }

    /** The listing without its HTML tags */
    public String listingText() throws IOException {
      // <br> is turned into a newline before the general tag strip, which would otherwise delete
      // it. &amp; is decoded last, so "&amp;lt;" ends up as "&lt;" and not "<".
      return listing().replaceAll("<br>", "\n").replaceAll("<[^>]+>", "").replace("&nbsp;", " ")
          .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
    }

    public int errors() {
      return count("errors");
    }

    public int warnings() {
      return count("warnings");
    }

    private int count(String what) {
      // Matches a line such as "[   3] errors ... [dir/test.asm]": a bracketed count, the word,
      // then the full path of the source in brackets. Pattern.quote keeps characters in the path,
      // such as backslashes, literal.
      Matcher m = Pattern.compile("\\[\\s*(\\d+)\\] " + what + ".*\\[" + Pattern.quote(dir.resolve(name + ".asm").toString()) + "\\]")
          .matcher(stderr);
      // A missing summary line fails the test with the captured output, instead of being read as a
      // count of zero.
      if (!m.find()) {
        throw new AssertionError("No summary line for " + name + " in:\n" + stderr);
      }
      return Integer.parseInt(m.group(1));
    }

    /** Bytes of the named ELF section */
    public byte[] section(String sectionName) throws IOException {
      // object() is null after a failed run, so Elf.read gets null. This method returns null when
      // the object has no section of that name.
      return Elf.read(object()).section(sectionName);
    }
  }

  /**
   * Writes each source (name, text, name, text ...) into a new directory and runs DVASM.main on
   * them with the extra options; the result is the first source's.
   */
  public static Result assemble(String[] options, String... namesAndSources) throws IOException {
    // Each call gets its own directory, so runs never see each other's sources or outputs.
    Path dir = Files.createTempDirectory("dvasm");
    List<String> args = new ArrayList<>(List.of("-i", dir.toString()));
    args.addAll(Arrays.asList(options));
    // Names sit at even indices and their texts at the following odd index.
    for (int i = 0; i < namesAndSources.length; i += 2) {
      String file = namesAndSources[i];
      // sources are named on the command line, with or without .asm
      if (!file.endsWith(".mac")) {
        args.add(file);
        file = file.endsWith(".asm") ? file : file + ".asm";
      }
      Files.writeString(dir.resolve(file), namesAndSources[i + 1]);
    }
    // System.err is swapped for a buffer and restored in finally, even if main throws.
    PrintStream err = System.err;
    ByteArrayOutputStream captured = new ByteArrayOutputStream();
    // Autoflush writes each print through to the buffer. UTF-8 matches the decoding when the
    // Result is built.
    System.setErr(new PrintStream(captured, true, StandardCharsets.UTF_8));
    try {
      DVASM.main(args.toArray(new String[0]));
    } finally {
      System.setErr(err);
    }
    // Result is always built for the first pair.
    String name = namesAndSources[0].replaceAll("\\.asm$", "");
    return new Result(dir, name, captured.toString(StandardCharsets.UTF_8));
  }

  public static Result assemble(String source) throws IOException {
    return assemble(new String[0], "test.asm", source);
  }

  /** Source of a program: SETENV for RV64I with the given options, a code section, the lines, END */
  public static String program(String options, String... lines) {
    return programWithAbi(options, "LP64", lines);
  }

  public static String programWithAbi(String options, String abi, String... lines) {
    StringBuilder s = new StringBuilder();
    // For options "RV64I" this line is SETENV "RISCV", "RV64I", "LP64".
    s.append("         SETENV \"RISCV\", \"").append(options).append("\", \"").append(abi).append("\"\n");
    // The section is named .text, which is the name that Result.section(".text") reads back.
    s.append("CODE     SECTION TYPE=1, ATTR=6, NAME=\".text\"\n");
    for (String line : lines) {
      s.append(line).append('\n');
    }
    // END gives the last user line a following statement, which DVMacrosTest.statement needs to
    // find that line's end.
    s.append("         END\n");
    return s.toString();
  }

  /** Hex of bytes, two digits each, in memory order */
  public static String hex(byte[] bytes) {
    StringBuilder s = new StringBuilder();
    for (byte b : bytes) {
      // %X prints a negative byte as unsigned, so (byte) -1 becomes "FF".
      s.append(String.format("%02X", b));
    }
    return s.toString();
  }

  /** Minimal reader of a relocatable ELF file: sections, symbols and relocations */
  public static class Elf {
    public final ByteBuffer buf;
    public final boolean is64;
    public final List<String> names = new ArrayList<>();
    /**
     * names and headers are parallel lists indexed by section number.
     */
    public final List<long[]> headers = new ArrayList<>(); // type, flags, offset, size, link, info, align, entsize

    private Elf(byte[] bytes) {
      // ELF ident byte 5 gives the data encoding (1 means little-endian) and byte 4 the class (2
      // means 64-bit). All later reads use this byte order.
      buf = ByteBuffer.wrap(bytes).order(bytes[5] == 1 ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
      is64 = bytes[4] == 2;
      // e_shoff sits at 0x28 in ELF64 and at 0x20 in ELF32. e_shentsize, e_shnum and e_shstrndx
      // follow at the offsets shown.
      long shoff = is64 ? buf.getLong(0x28) : buf.getInt(0x20);
      int shentsize = buf.getShort(is64 ? 0x3A : 0x2E);
      int shnum = buf.getShort(is64 ? 0x3C : 0x30);
      int shstrndx = buf.getShort(is64 ? 0x3E : 0x32);
      List<Integer> nameOffsets = new ArrayList<>();
      for (int i = 0; i < shnum; i++) {
        int h = (int) shoff + i * shentsize;
        nameOffsets.add(buf.getInt(h));
        // Offsets follow the Elf64_Shdr and Elf32_Shdr layouts, skipping sh_addr (16 in ELF64, 12
        // in ELF32). The array holds type, flags, offset, size, link, info, align and entsize, in
        // that order.
        headers.add(is64
            ? new long[] { buf.getInt(h + 4), buf.getLong(h + 8), buf.getLong(h + 24), buf.getLong(h + 32),
                buf.getInt(h + 40), buf.getInt(h + 44), buf.getLong(h + 48), buf.getLong(h + 56) }
            : new long[] { buf.getInt(h + 4), buf.getInt(h + 8), buf.getInt(h + 16), buf.getInt(h + 20),
                buf.getInt(h + 24), buf.getInt(h + 28), buf.getInt(h + 32), buf.getInt(h + 36) });
      }
      // Names are resolved only after every header has been read, because the name string table's
      // header can come after the headers whose names it holds.
      for (int n : nameOffsets) {
        // Element 2 of the string table's header is its file offset, and n is the name's offset
        // within that table.
        names.add(string((int) headers.get(shstrndx)[2] + n));
      }
    }

    public static Elf read(byte[] bytes) {
      return new Elf(bytes);
    }

    public String string(int offset) {
      StringBuilder s = new StringBuilder();
      // Reads a NUL-terminated string, one byte per char.
      while (buf.get(offset) != 0) {
        s.append((char) buf.get(offset++));
      }
      return s.toString();
    }

    public long[] header(String name) {
      // Returns the first section with that name, or null if there is none.
      int i = names.indexOf(name);
      return i < 0 ? null : headers.get(i);
    }

    public byte[] section(String name) {
      long[] h = header(name);
      if (h == null) {
        return null;
      }
      // Copies the file bytes from sh_offset up to sh_offset plus sh_size.
      return Arrays.copyOfRange(buf.array(), (int) h[2], (int) (h[2] + h[3]));
    }

    /** Symbols as "name value size type bind shndx" */
    public List<String> symbols() {
      long[] h = header(".symtab");
      // The symbol table's sh_link (element 4) is the index of its string table. Entries are
      // stepped by sh_entsize (element 7).
      long[] strtab = headers.get((int) h[4]);
      List<String> symbols = new ArrayList<>();
      for (long p = h[2]; p < h[2] + h[3]; p += h[7]) {
        int e = (int) p;
        int name = buf.getInt(e);
        // Elf64_Sym holds name, info at 4, shndx at 6, value at 8 and size at 16. Elf32_Sym holds
        // value at 4, size at 8, info at 12 and shndx at 14.
        long value = is64 ? buf.getLong(e + 8) : buf.getInt(e + 4);
        long size = is64 ? buf.getLong(e + 16) : buf.getInt(e + 8);
        int info = buf.get(is64 ? e + 4 : e + 12);
        // Masking keeps section indices of 0x8000 and above positive.
        int shndx = buf.getShort(is64 ? e + 6 : e + 14) & 0xffff;
        // The low 4 bits of st_info are the type and the high 4 bits the binding.
        symbols.add(string((int) strtab[2] + name) + " " + value + " " + size + " " + (info & 0xf) + " " + (info >> 4) + " " + shndx);
      }
      return symbols;
    }

    /** Relocations of the section as "offset type symbolIndex addend" */
    public List<String> relocations(String sectionName) {
      // Relocations are read from the ".rela" section for the named section, for example
      // .rela.text. The list is empty when there is none.
      long[] h = header(".rela" + sectionName);
      List<String> relocations = new ArrayList<>();
      if (h == null) {
        return relocations;
      }
      for (long p = h[2]; p < h[2] + h[3]; p += h[7]) {
        int e = (int) p;
        // The 32-bit r_info is masked unsigned so that the shift below gives the symbol without
        // sign bits.
        long info = is64 ? buf.getLong(e + 8) : buf.getInt(e + 4) & 0xffffffffL;
        long offset = is64 ? buf.getLong(e) : buf.getInt(e);
        long addend = is64 ? buf.getLong(e + 16) : buf.getInt(e + 8);
        // In ELF64 the type is the low 32 bits and the symbol the high 32 bits, so an info of
        // 0x0000000500000002 gives symbol 5 and type 2. ELF32 splits it at bit 8 instead.
        long type = is64 ? info & 0xffffffffL : info & 0xff;
        long symbol = is64 ? info >>> 32 : info >>> 8;
        relocations.add(offset + " " + type + " " + symbol + " " + addend);
      }
      return relocations;
    }
  }
}
