/*
 * Exercises the framework directives by assembling small sources, among them SETENV, SECTION,
 * MMAP, EQU, ORG, the data statements, EXTERNAL, EXPORT, COMMON, BASE, DROP, TRACE and FILE. Each
 * test checks listing text, error counts, section bytes, and ELF headers, symbols and relocations
 * read back through DVTestUtil. Passing tests assert zero errors first, so a failure shows the
 * listing. Failing ones go through assertErrors, which needs each message after its "Error:   "
 * prefix, an exact error count and no object. Expected data bytes are little-endian unless
 * BIGENDIAN is in force.
 */
package framework;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The framework directives, assembled through DVASM.main.
 */
public class DVFrameworkOpCodesTest {

  /**
   * The final count check makes the message list complete: an error not listed fails the test even
   * when every listed one is present.
   */
  private static void assertErrors(DVTestUtil.Result r, String... messages) throws Exception {
    String text = r.listingText();
    for (String message : messages) {
      assertTrue(text.contains("Error:   " + message), message + " not in\n" + text);
    }
    assertEquals(messages.length, r.errors(), text);
    assertNull(r.object());
  }

  @Test
  void setEnvSelectsArchitectureAndAbi() throws Exception {
    // Each row gives the SETENV architecture, the ABI, the expected ELF class byte and the
    // expected e_flags value.
    String[][] envs = { { "RV32I:M", "ILP32", "1", "0" }, { "RV32E", "ILP32E", "1", "8" },
        { "RV64I:M,A,F,D,C", "LP64D", "2", "5" } };
    for (String[] env : envs) {
      DVTestUtil.Result r = DVTestUtil.assemble(DVTestUtil.programWithAbi(env[0], env[1], "         ADD 5, 6, 7"));
      assertEquals(0, r.errors(), r.listingText());
      byte[] o = r.object();
      assertEquals(Integer.parseInt(env[2]), o[4], "ELF class of " + env[0]);
      // In the ELF layout e_flags sits at 0x24 in a 32-bit header and at 0x30 in a 64-bit one,
      // picked here from the class byte at offset 4.
      assertEquals(Integer.parseInt(env[3]), DVTestUtil.Elf.read(o).buf.getInt(o[4] == 2 ? 0x30 : 0x24), "flags of " + env[0]);
      assertTrue(r.listingText().contains("ABI............................................. " + env[1]));
      // The instruction bytes do not change with the architecture or ABI.
      assertEquals("B3027300", DVTestUtil.hex(r.section(".text")));
    }
  }

  @Test
  void sectionsAndMemoryMap() throws Exception {
    // NAME renames CODE to .text, DATA has type 8 and takes 32 bytes through ORG $+32, MAP is an
    // MMAP, and NOTE has type 7.
    DVTestUtil.Result r = DVTestUtil.assemble(
        "         SETENV \"RISCV\", \"RV64I\", \"LP64\"\n"
      + "CODE     SECTION TYPE=1, ATTR=6, ALIGN=8, NAME=\".text\"\n"
      + "         ADD 5, 6, 7\n"
      + "DATA     SECTION TYPE=8, ATTR=3, ALIGN=16\n"
      + "         ORG $+32\n"
      + "MAP      MMAP\n"
      + "M1       ORG $+8\n"
      + "NOTE     SECTION TYPE=7\n"
      + "         ADD 5, 6, 7\n"
      + "         END\n");
    assertEquals(0, r.errors(), r.listingText());
    DVTestUtil.Elf elf = DVTestUtil.Elf.read(r.object());
    // type, flags, size, align
    long[] text = elf.header(".text");
    assertArrayEquals(new long[] { 1, 6, 4, 8 }, new long[] { text[0], text[1], text[3], text[6] });
    long[] data = elf.header("DATA");
    // The 8 bytes reserved after MMAP belong to the map, so DATA's size stays 32.
    assertArrayEquals(new long[] { 8, 3, 32, 16 }, new long[] { data[0], data[1], data[3], data[6] });
    assertEquals(7, elf.header("NOTE")[0]);
    // NOBITS takes no room in the file, MMAP gives no section
    assertTrue(elf.header("NOTE")[2] < data[2] + 32);
    // null means there is no section header with that name.
    assertNull(elf.header("MAP"));
  }

  @Test
  void equAndOrg() throws Exception {
    // ADDI is at 0, ORG $+8 moves to 12, ORG START+4 returns to 4, and the bare ORG goes to 16.
    // Bytes 8 to 11 are never written and stay zero.
    DVTestUtil.Result r = DVTestUtil.assemble(DVTestUtil.program("RV64I",
        "FIVE     EQU 5",
        "STR      EQU \"abc\"",
        "FL       EQU 1.5",
        "START    ADDI 5, FIVE[0]",
        "OFF      EQU START+4",
        "         ORG $+8",
        "         ADD 5, 6, 7",
        "         ORG START+4",
        "         ADD 6, 6, 6",
        "         ORG",
        "LAST     ADD 7, 7, 7"));
    assertEquals(0, r.errors(), r.listingText());
    String text = r.listingText();
    assertTrue(text.matches("(?s).*ABSOLUTE +00000005 +FIVE .*"), text);
    assertTrue(text.matches("(?s).*STRING \"abc\" +STR .*"), text);
    assertTrue(text.matches("(?s).*FLOAT 1\\.5 +FL .*"), text);
    // START is 0 in section CODE, so OFF is an offset of 4 there, not an absolute value.
    assertTrue(text.matches("(?s).*OFFSET \\[CODE\\] 00000004 +OFF .*"), text);
    // ADD 5,6,7 at 12, ADD 6,6,6 back at 4, LAST after the highest point
    assertEquals("93025000" + "33036300" + "00000000" + "B3027300" + "B3837300", DVTestUtil.hex(r.section(".text")));
  }

  @Test
  void statementAndSectionErrors() throws Exception {
    // The first SETENV fails on its unquoted operand, so the second is accepted and only the third
    // is a duplicate. The ADD before any SETENV, the SECTION without a label and the ADD after END
    // add the other errors.
    assertErrors(DVTestUtil.assemble(
        "         ADD 1, 2, 3\n"
      + "         SETENV RISCV, \"RV64I\", \"LP64\"\n"
      + "         SETENV \"RISCV\", \"RV64I\", \"LP64\"\n"
      + "         SETENV \"RISCV\", \"RV64I\", \"LP64\"\n"
      + "         SECTION\n"
      + "         END\n"
      + "         ADD 1, 2, 3\n"),
        "Missing or failed preeceding SETENV statement", "Operand [1] must be a string literal",
        "Duplicate SETENV opcope", "Label required but missing", "Only comments allowed after END opCode");
    // A source with no END reports only that error, even with a section and a statement present.
    assertErrors(DVTestUtil.assemble(
        "         SETENV \"RISCV\", \"RV64I\", \"LP64\"\n"
      + "X        SECTION\n"
      + "         ADD 1, 2, 3\n"), "Missing END statement");
    // The reserved name .symtab, any name starting with .rel, a type of 3 and an attribute of 9
    // are each refused, one error per SECTION.
    assertErrors(DVTestUtil.assemble(
        "         SETENV \"RISCV\", \"RV64I\", \"LP64\"\n"
      + "A        SECTION NAME=\".symtab\"\n"
      + "B        SECTION NAME=\".rela.text\"\n"
      + "C        SECTION TYPE=3\n"
      + "D        SECTION ATTR=9\n"
      + "         END\n"),
        "Section name [.symtab] is reserved", "Section names starting with [.rel] are reserved",
        "Section type [3] is invalid", "Section attribute [9] is invalid");
  }

  @Test
  void data() throws Exception {
    // The layout runs as follows. B1 fills 0 to 5 and H1 fills 6 to 9, then two zero bytes align
    // W1 to 12. D1 starts at 24, R3 writes 7, 8 three times from 40, and two more padding bytes
    // put AFTER at 48.
    DVTestUtil.Result r = DVTestUtil.assemble(
        "         SETENV \"RISCV\", \"RV64I\", \"LP64\"\n"
      + "         EXTERNAL EXT\n"
      + "DATA     SECTION TYPE=1, ATTR=3\n"
      + "B1       DB 1, -1, 255, 'a', \"hi\"\n"
      + "H1       DH 0x1234, -2\n"
      + "W1       DW 0x12345678, EXT@_32, B1.$LENGTH\n"
      + "D1       DD -1, EXT@_64\n"
      + "R3       DB 7, 8, REPL=3\n"
      + "AFTER    DW AFTER-B1\n"
      + "         BIGENDIAN\n"
      + "         DW 0x01020304\n"
      + "         DEFENDIAN\n"
      + "         DW 0x01020304\n"
      + "         END\n");
    assertEquals(0, r.errors(), r.listingText());
    // B1.$LENGTH is 6, the bytes of B1's statement, and AFTER-B1 is 48, hex 30. EXT@_32 at 16 and
    // EXT@_64 at 32 leave zeros for relocations. BIGENDIAN flips one DW and DEFENDIAN restores the
    // default order.
    assertEquals("01FFFF616869" + "3412FEFF" + "0000" + "78563412" + "00000000" + "06000000"
        + "FFFFFFFFFFFFFFFF" + "0000000000000000" + "070807080708" + "0000" + "30000000" + "01020304" + "04030201",
        DVTestUtil.hex(r.section("DATA")));
    // Each string is offset, type, symbol index and addend; the two relocations sit at offsets 16
    // and 32, where the EXT values were written.
    assertEquals(List.of("16 1 2 0", "32 2 2 0"), DVTestUtil.Elf.read(r.object()).relocations("DATA"));
    assertTrue(r.listingText().contains("01FFFF616869"));
  }

  @Test
  void dataErrors() throws Exception {
    // Each of the six statements gives one error. 256 exceeds one byte, and -32769 is below the
    // two-byte range. A string or an external cannot fill its width, and _HI20 is refused for a
    // word. CODE, the section label, is an offset.
    assertErrors(DVTestUtil.assemble(DVTestUtil.program("RV64I",
        "         EXTERNAL EXT",
        "         DB 256",
        "         DH -32769",
        "         DH \"ab\"",
        "         DB EXT@_32",
        "         DW EXT@_HI20",
        "         DW CODE")),
        "Value [256] is too wide for 1 byte(s)", "Value [-32769] is too wide for 2 byte(s)",
        "Value of type [STRING] cannot be stored in 2 byte(s)", "Value of type [EXTERNAL_VALUE] cannot be stored in 1 byte(s)",
        "Relocation type [_HI20] is not supported for format [WORD_32]", "Value of type [OFFSET] cannot be stored in 4 byte(s)");
  }

  @Test
  void bigEndianData() throws Exception {
    DVTestUtil.Result r = DVTestUtil.assemble(DVTestUtil.program("RV64I",
        "         BIGENDIAN",
        "         DW 0x1234",
        "         DH 0x12",
        "         DW 0x123456, -2",
        "         DD 0x12"));
    assertEquals(0, r.errors(), r.listingText());
    // DH at 4 leaves the counter at 6, so two zero bytes align the next DW to 8; DD at 16 needs no
    // padding.
    assertEquals("00001234" + "0012" + "0000" + "00123456" + "FFFFFFFE" + "0000000000000012", DVTestUtil.hex(r.section(".text")));
  }

  @Test
  void counterAfterPadding() throws Exception {
    // X sits at 0 with padding at 1 to 3, so Y at 4 gives $-X of 4, and E is 8, which DB writes as
    // 08.
    DVTestUtil.Result r = DVTestUtil.assemble(DVTestUtil.program("RV64I",
        "X        DB 1",
        "Y        DW $-X",
        "E        EQU $-X",
        "         DB E"));
    assertEquals(0, r.errors(), r.listingText());
    // $ of Y is Y itself after the padding; outside a section, the end of Y
    assertEquals("01000000" + "04000000" + "08", DVTestUtil.hex(r.section(".text")));
  }

  @Test
  void floatComparisons() throws Exception {
    // Mixed float and integer comparisons yield 1 or 0. The first three are true and 1.5<1 is
    // false, giving bytes 01 01 01 00.
    DVTestUtil.Result r = DVTestUtil.assemble(DVTestUtil.program("RV64I",
        "         DB 1.5>1.25, 2.0e3==2000, 1<1.5, 1.5<1"));
    assertEquals(0, r.errors(), r.listingText());
    assertEquals("01010100", DVTestUtil.hex(r.section(".text")));
  }

  @Test
  void replErrors() throws Exception {
    // A float and the statement's own label L are both refused as REPL counts.
    for (String repl : new String[] { "1.5", "L" }) {
      assertErrors(DVTestUtil.assemble(DVTestUtil.program("RV64I", "L        DB 1, REPL=" + repl)),
          "Result for REPL must be of type ABSOLUTE or DISPLACEMENT");
    }
    assertErrors(DVTestUtil.assemble(DVTestUtil.program("RV64I", "         DB 1, REPL=-1")), "REPL value [-1] is negative");
  }

  @Test
  void linkage() throws Exception {
    // EXPORT renames MAIN to main and gives TABLE a size of 16, while EXTERNAL gives WEAKF the
    // name weak_fn with bind 2.
    DVTestUtil.Result r = DVTestUtil.assemble(
        "         SETENV \"RISCV\", \"RV64I\", \"LP64\"\n"
      + "         EXTERNAL PUTS\n"
      + "         EXTERNAL WEAKF, BIND=2, NAME=\"weak_fn\"\n"
      + "         EXPORT MAIN, TYPE=2, NAME=\"main\"\n"
      + "         EXPORT TABLE, TYPE=1, SIZE=16\n"
      + "         COMMON BUF, SIZE=64, ALIGN=8\n"
      + "CODE     SECTION TYPE=1, ATTR=6, NAME=\".text\"\n"
      + "MAIN     AUIPC 1, PUTS@_CALL\n"
      + "         JALR 1, 0[1]\n"
      + "         JAL 1, WEAKF@_JAL\n"
      + "         LUI 5, TABLE@_HI20\n"
      + "         ADDI 5, TABLE@_LO12_I[5]\n"
      + "DATA     SECTION TYPE=1, ATTR=3, NAME=\".data\"\n"
      + "         DW 0\n"
      + "TABLE    DW PUTS@_32, 7\n"
      + "         END\n");
    assertEquals(0, r.errors(), r.listingText());
    DVTestUtil.Elf elf = DVTestUtil.Elf.read(r.object());
    List<String> symbols = elf.symbols();
    // name value size type bind section
    assertTrue(symbols.contains("BUF 8 64 0 1 65522"), symbols.toString());
    assertTrue(symbols.contains("main 0 4 2 1 1"), symbols.toString());
    // TABLE follows the DW 0 in .data, so its value is 4.
    assertTrue(symbols.contains("TABLE 4 16 1 1 3"), symbols.toString());
    assertTrue(symbols.contains("PUTS 0 0 0 1 0"), symbols.toString());
    assertTrue(symbols.contains("weak_fn 0 0 0 2 0"), symbols.toString());
    int puts = symbols.indexOf("PUTS 0 0 0 1 0");
    int table = symbols.indexOf("TABLE 4 16 1 1 3");
    // Each instruction is four bytes: AUIPC at 0, JALR at 4 with no relocation, JAL at 8, LUI at
    // 12 and ADDI at 16. _CALL, _JAL, _HI20 and _LO12_I map to types 18, 17, 26 and 27. The symbol
    // index equals the symbol's position in the symbols list.
    assertEquals(List.of("0 18 " + puts + " 0", "8 17 " + symbols.indexOf("weak_fn 0 0 0 2 0") + " 0",
        "12 26 " + table + " 0", "16 27 " + table + " 0"), elf.relocations(".text"));
    // PUTS@_32 is the first word of TABLE, at offset 4 of .data.
    assertEquals(List.of("4 1 " + puts + " 0"), elf.relocations(".data"));
  }

  @Test
  void linkageErrors() throws Exception {
    // Six statements give three errors: the second EXPORT Y, COMMON X after EXTERNAL X, and
    // EXTERNAL with a number.
    assertErrors(DVTestUtil.assemble(DVTestUtil.program("RV64I",
        "         EXTERNAL X",
        "         EXPORT Y",
        "         EXPORT Y",
        "         COMMON X",
        "         EXTERNAL 5",
        "Y        ADD 1, 2, 3")),
        "Symbol [Y] has already been EXPORTED", "Symbol [X] has already been defined as EXTERNAL - cannot be redefined as COMMON",
        "Operand [1] must be a symbol");
    // A label on a symbol declared EXTERNAL gives two errors from one statement.
    assertErrors(DVTestUtil.assemble(DVTestUtil.program("RV64I",
        "         EXTERNAL X",
        "X        ADD 1, 2, 3")),
        "Symbol [X] has been defined as External", "Duplicate symbol [X]");
    // BIND=2, valid on EXTERNAL in linkage, is refused on EXPORT, and the COMMON without SIZE
    // gives the last message.
    assertErrors(DVTestUtil.assemble(DVTestUtil.program("RV64I",
        "         EXTERNAL Z, BIND=3",
        "         EXPORT W, BIND=2",
        "         EXPORT W2, TYPE=7",
        "         EXPORT M1",
        "         COMMON C1",
        "W        ADD 1, 2, 3",
        "W2       ADD 1, 2, 3",
        "MAP      MMAP",
        "M1       ORG $+4")),
        "External symbol bind [0x3] is invalid", "External symbol bind [0x2] is invalid",
        "External symbol type [0x7] is invalid", "Symbol [M1] is defined in an MMAP and cannot be exported",
        "SIZE key-word parameter is missing but it is required");
  }

  @Test
  void baseRegisters() throws Exception {
    // As the expected displacements show, a label on ORG $+4 takes the location after the move, so
    // FIELD is 12 and EQ, FIELD+4, is 16. Unqualified FIELD uses register 3 and D: uses register
    // 4.
    DVTestUtil.Result r = DVTestUtil.assemble(DVTestUtil.program("RV64I",
        "         BASE 3, DATA",
        "         BASE 4, DATA, ID=\"D\"",
        "         LW 5, FIELD",
        "         LW 6, D:FIELD",
        "         LW 7, D:EQ",
        "         DROP",
        "DATA     MMAP",
        "         ORG $+8",
        "FIELD    ORG $+4",
        "EQ       EQU FIELD+4"));
    assertEquals(0, r.errors(), r.listingText());
    // lw t0,12(gp); lw t1,12(tp); lw t2,16(tp)
    assertEquals("83A2C100" + "0323C200" + "83230201", DVTestUtil.hex(r.section(".text")));
  }

  @Test
  void baseErrors() throws Exception {
    // Statement numbers count from the SETENV line, so the first BASE is statement 3 and BASE 5
    // with ID D is statement 5.
    DVTestUtil.Result r = DVTestUtil.assemble(DVTestUtil.program("RV64I",
        "         BASE 3, DATA",
        "         BASE 3, DATA",
        "         BASE 5, DATA, ID=\"D\"",
        "         BASE 6, DATA, ID=\"D\"",
        "         DROP 3",
        "         LW 5, FIELD",
        "         DROP 7",
        "         BASE 40, DATA",
        "         BASE 8, 5",
        "         DROP",
        "         DROP",
        "DATA     MMAP",
        "FIELD    ORG $+4"));
    // After DROP 3 no base covers DATA, so LW 5, FIELD fails on DATA+4. BASE 8, 5 fails because 5
    // is absolute.
    assertErrors(r, "Base for register [3] already active - defined in statement [3]",
        "Base for id [D] already active - defined in statement [5]",
        "Immediate: Unable to locate base register for location [DATA+4]",
        "Base with base register 7 not droppped: it was not set", "Base register [40] is invalid",
        "Base location resolves to [ABSOLUTE] - must resolve to OFFSET");
    // Besides the six errors, exactly one warning is produced.
    assertEquals(1, r.warnings());
  }

  @Test
  void basedSymbolErrors() throws Exception {
    // The 5000-byte fill puts DFAR 5000 bytes past DATA, too far for the immediate. F1 lies in
    // MAP, not in DATA where base D points, and NOSUCH is never defined.
    assertErrors(DVTestUtil.assemble(DVTestUtil.program("RV64I",
        "         BASE 10, DATA, ID=\"D\"",
        "         LW 11, D:DFAR",
        "         LW 11, D:F1",
        "         LW 11, D:NOSUCH",
        "DATA     SECTION TYPE=1, ATTR=3",
        "         DB 0, REPL=5000",
        "DFAR     DW 2",
        "MAP      MMAP",
        "F1       DW 0")),
        "Immediate value [5000] is too wide", "Immediate: Section/MMap mismatch between Base ID [D] for location [MAP+0]",
        "Unresolved symbol [NOSUCH] Value");
  }

  @Test
  void traceAndFile() throws Exception {
    // TRACE 1 adds dependency lines to the listing. FILE adds a symbol named after the source path
    // with value 0, size 0, type 4, bind 0 and section 65521.
    DVTestUtil.Result r = DVTestUtil.assemble(DVTestUtil.program("RV64I",
        "         TRACE 1",
        "         FILE",
        "A        ADD 5, 6, 7"));
    assertEquals(0, r.errors(), r.listingText());
    assertTrue(r.listingText().contains("--- Set value dependencies - Symbol: A"));
    assertTrue(DVTestUtil.Elf.read(r.object()).symbols().contains(r.dir.resolve("test.asm") + " 0 0 4 0 65521"));
    // TRACE accepts only 1 or 0.
    assertErrors(DVTestUtil.assemble(DVTestUtil.program("RV64I", "         TRACE 2")), "Operand [1] must be 1 or 0");
  }

  @Test
  void negatedOffset() throws Exception {
    // A is 4 and B is 8 in the same section, so -A+B resolves to the absolute 4.
    DVTestUtil.Result r = DVTestUtil.assemble(DVTestUtil.program("RV64I",
        "         DW 0",
        "A        DW 0",
        "B        DW -A+B"));
    assertEquals(0, r.errors(), r.listingText());
    assertEquals("00000000" + "00000000" + "04000000", DVTestUtil.hex(r.section(".text")));
  }

  @Test
  void nonAsciiNames() throws Exception {
    // A's NAME holds escape sequences, and the test checks that the names after it still read back
    // as bb and cc with values 4 and 8.
    DVTestUtil.Result r = DVTestUtil.assemble(DVTestUtil.program("RV64I",
        "         EXPORT A, NAME=\"\\u00e9\\u00e9\"",
        "         EXPORT B, NAME=\"bb\"",
        "         EXPORT C, NAME=\"cc\"",
        "A        ADD 5, 6, 7",
        "B        ADD 5, 6, 7",
        "C        ADD 5, 6, 7"));
    assertEquals(0, r.errors(), r.listingText());
    List<String> symbols = DVTestUtil.Elf.read(r.object()).symbols();
    assertTrue(symbols.contains("bb 4 4 0 1 1") && symbols.contains("cc 8 4 0 1 1"), symbols.toString());
  }
}
