package framework;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * The statement lexer (DVInputParserTokenManager) under DVInputParser, run through DVASM.main.
 * DVTestUtil.program puts SETENV on line 1 and SECTION on line 2: the given lines start at line 3
 * and the code section at offset 0.
 */
public class DVInputParserTest {

  static DVTestUtil.Result assemble(String... lines) throws IOException {
    return DVTestUtil.assemble(DVTestUtil.program("RV64I", lines));
  }

  /** Hex of the .text section of a source that must assemble without errors */
  static String text(String... lines) throws IOException {
    DVTestUtil.Result r = assemble(lines);
    assertEquals(0, r.errors(), r.listing());
    return DVTestUtil.hex(r.section(".text"));
  }

  /** Lines whose statement got a parse error; each given line must give one error */
  static Set<Integer> parseErrors(String... lines) throws IOException {
    DVTestUtil.Result r = assemble(lines);
    Set<Integer> found = new TreeSet<>();
    // DOTALL lets the non-greedy match span lines, pairing each exception with the first line
    // number that follows it.
    Matcher m = Pattern.compile("Input Parsing Exception.*?Last line Processed \\[(\\d+)\\]", Pattern.DOTALL)
        .matcher(r.listing());
    while (m.find()) {
      found.add(Integer.parseInt(m.group(1)));
    }
    // Exactly one error per given line is required, so a line that parses but fails later still
    // counts.
    assertEquals(lines.length, r.errors(), r.listing());
    assertNull(r.object());
    return found;
  }

  /** The job: labels, blank and comment lines, continuation, every literal and value kind */
  @Test
  void readsStatements() throws IOException {
    DVTestUtil.Result r = assemble(
        "",
        "// a comment-only line",
        "         EXTERNAL X",
        "LBL      LUI 5, X@_HI20            // lui t0, %hi(X)",
        "         BASE 4, LBL, ID=\"B\"",
        "         LW 6, B:W2                // lw t1, 48(tp)",
        "         DW 10, 0x1_F, 0b10_11, 'a', '\\n', '\\x41'",
        "         DW 1+2*3, (1+2)*3, />     continued",
        "           -5, $-LBL",
        "W2       DH 1, 2, REPL=3",
        "         DW W2.$LENGTH, W2.$REPL, w2.$size",
        "         DB \"a\\\"b\\n\", 'c'",
        "FL       EQU 2.0e3");
    assertEquals(0, r.errors(), r.listing());
    // 0x1_F is 31 and 0b10_11 is 11. The second DW starts at 32, so $-LBL is 0x20. W2 at 48
    // repeats 1, 2 three times, giving $LENGTH 4, $REPL 3 and a $size of 12 for lowercase w2.
    assertEquals("B7020000" + "03230203"
        + "0A000000" + "1F000000" + "0B000000" + "61000000" + "0A000000" + "41000000"
        + "07000000" + "09000000" + "FBFFFFFF" + "20000000"
        + "010002000100020001000200"
        + "04000000" + "03000000" + "0C000000"
        + "6122620A63", DVTestUtil.hex(r.section(".text")));
    // R_RISCV_HI20 (26) at offset 0
    assertTrue(DVTestUtil.Elf.read(r.object()).relocations(".text").get(0).startsWith("0 26 "));
    // The float literal 2.0e3 appears in the listing as 2.0E+3.
    assertTrue(r.listing().contains("2.0E+3"), r.listing());
  }

  /**
   * State changes: a label only at column 1 of a statement's first line; KEY only at the start of
   * a positional operand, where it wins over SYMBOL; "[" ... "]" sub-operands, then "," or the end.
   */
  @Test
  void stateChanges() throws IOException {
    // The continued DW gives 01000000, REPL=REPL repeats 7, 3 three times, (4+4)[(1+1)] is offset
    // 8 on register 2, and L1.$SIZE is 4.
    assertEquals("01000000" + "070000000300000007000000030000000700000003000000"
        + "83228100" + "04000000", text(
        "L1       />",
        "DW 1",                            // column 1 of a continuation line: the opcode
        "REPL     EQU 3",
        "         DW 7, REPL, REPL=REPL",  // SYMBOL, KEY, then SYMBOL after the KEY
        "         LW 5, (4+4)[ (1+1) ]",
        "         DW L1.$SIZE"));
    assertEquals(Set.of(3, 4, 5, 6, 7), parseErrors(
        "DW 5",                            // column 1: a label, then 5 where an opcode belongs
        "         DW 1+REPL=2",            // KEY not after an operator
        "         LW 5, 8[REPL=2]",        // nor in a sub-operand
        "         LW 5, 8[2]+1",           // only "," or the end after "]"
        "         DW 2]",                  // "]" outside sub-operands
        "         LW 6, 8[1], 3"));        // "," after "]" is read (LW refuses a third operand)
  }

  /** "+" and "-" are unary at the start of an operand and after "(", binary after a value */
  @Test
  void unaryAndBinaryPlusMinus() throws IOException {
    assertEquals("FFFFFFFF" + "02000000" + "02000000" + "04000000" + "FEFFFFFF" + "FEFFFFFF", text(
        "         DW -1, + 2, 3-1, 3 - (-1), (-1)-(+1), -(1+1)"));
    // Two signs in a row are refused even when they are separated by a space.
    assertEquals(Set.of(3, 4), parseErrors(
        "         DW 3+-1",
        "         DW 2 - - 1"));
  }

  /** Parentheses nest; inside them "," "[" "]" are not operators and the end is an error */
  @Test
  void parenthesesNesting() throws IOException {
    assertEquals("39000000" + "01000000" + "02000000" + "83228100", text(
        "         DW ((1+2)*(3+(4*(5-1)))), (1), ((2))",
        "         LW 5, (8)[(2)]"));
    assertEquals(Set.of(3, 4, 5, 6), parseErrors(
        "         DW (1, 2)",
        "         DW (1+2",
        "         DW 1+2)",
        "         LW 5, (8[2])"));
  }

  /** Priorities from README: unary, **, * / %, + -, << >>, > < >= <=, == !=, &, ^, |, &&, || */
  @Test
  void operatorPrecedence() throws IOException {
    // 2**3**2 is 2**9, 0x200, because ** groups right. 8-2-1 is 5 because - groups left. ~1+1 is
    // -1. 2<<1>3 is 4>3, giving 1. 6^3&5 is 6^1, giving 7. 0&&1|2 is 0&&3, giving 0.
    assertEquals("0E000000" + "12000000" + "00020000" + "05000000" + "06000000" + "FFFFFFFF"
        + "08000000" + "01000000" + "00000000" + "00000000" + "07000000" + "01000000" + "00000000"
        + "01000000" + "01000000" + "00000000", text(
        "         DW 2+3*4, 2*3**2, 2**3**2, 8-2-1, 7%4*2, ~1+1",
        "         DW 1+1<<2, 2<<1>3, 2==1<3, 6&2!=0, 6^3&5, 1|1^1, 0&&1|2, 1||0&&0, 2>=2, 2<=1"));
  }

  /**
   * A stray character is a parse error of its statement, and the following statements are still
   * read (DVDriver generates no code after errors of the first phase, so there is no object).
   */
  @Test
  void strayCharacter() throws IOException {
    DVTestUtil.Result r = assemble(
        "         DW 1",
        "         DW 2 # 3",
        "L?       DW 4",
        "         DW 5");
    assertEquals(2, r.errors(), r.listing());
    assertNull(r.object());
    String listing = r.listing();
    assertTrue(listing.contains("Last line Processed [4]") && listing.contains("&lt;INVALID_CHAR&gt; \"# \""), listing);
    assertTrue(listing.contains("Last line Processed [5]") && listing.contains("&lt;INVALID_CHAR&gt; \"? \""), listing);
  }
}
