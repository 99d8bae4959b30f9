/*
 * Tests of macro handling in the assembler. Each test builds a source with DVTestUtil.program,
 * writes it together with any macro files into a fresh directory, and runs the assembler through
 * DVTestUtil.assemble. It then checks the error and warning counts taken from the stderr summary
 * line, the bytes of .text, and text in the HTML listing. statement cuts out the slice of the
 * listing that belongs to one source statement, so each message is checked against the statement
 * that caused it.
 */
package framework;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Macros: a user macro file (found in the input directory), an in-line macro, and the rules of
 * macro headers and calls. Sources start with SETENV (line 1) and SECTION (line 2), so the first
 * line given to DVTestUtil.program is statement 3.
 */
public class DVMacrosTest {

  /** An RV64I program (lines passed as an array: with separate strings DVTestUtil.program is ambiguous) */
  /** The listing of source statement n: its line, expansion and messages, up to statement n + 1 */
  static String statement(String listing, int n) {
    // The statement number is printed left-justified in a 12-wide field, so for n = 3 the search
    // text is "class=\"field\">3" followed by 11 spaces and "</code>". The '>' before the number
    // and the padding after it keep statement 3 from matching 13 or 30.
    int start = listing.indexOf(String.format("class=\"field\">%-12d</code>", n));
    // The search for n + 1 starts at start, so end always falls after this statement. program
    // appends END, which means the last line a test passes still has a following statement to end
    // its slice.
    int end = listing.indexOf(String.format("class=\"field\">%-12d</code>", n + 1), start);
    // A missing statement fails the test here instead of returning a wrong slice.
    assertTrue(start >= 0 && end > start, "statement " + n + " not in the listing");
    return listing.substring(start, end);
  }

  @Test
  void userMacroCodeLandsInText() throws Exception {
    // CNT=3 runs the for loop for i = 1 and 2, so INC is called twice. The backslash lines are
    // emitted as source, with #reg and #val replaced by the call's values. getNewLabel supplies
    // the Asm000001 label that the final JAL jumps back to.
    DVTestUtil.Result result = DVTestUtil.assemble(new String[0],
        "test.asm", DVTestUtil.program("RV64I", "         LOADX 5, 7, CNT=3"),
        "loadx.mac", "//MACRO LOADX reg{integer}, val{integer}, CNT{integer}=1\n"
            + "var loop = DVASM.getNewLabel();\n"
            + "\\#loop    ADDI  #reg, #val.[0]          // load #val\n"
            + "for (var i = 1; i < CNT; i++) {\n"
            + "\\         INC   #reg\n"
            + "}\n"
            + "DVASM.formatLine(\"\", \"ADDI\", reg + \", 1[\" + reg + \"]\", \"\");\n"
            + "DVASM.insertLine(\"         JAL   0, \" + loop);\n"
            + "DVASM.putWarning(\"ABI \" + DVASM.getEnv()[2]);\n",
        "inc.mac", "//MACRO INC r{integer}\n"
            + "\\         ADDI  #r, 1[#r]\n");
    // stderr is the failure message, so the assembler's own diagnostics appear when the count is
    // wrong.
    assertEquals(0, result.errors(), result.stderr);
    // The single warning comes from putWarning. getEnv()[2] is the third SETENV operand, which
    // program sets to LP64 (checked below).
    assertEquals(1, result.warnings());
    // li t0,7 (at Asm000001); addi t0,t0,1 (twice through INC, once by formatLine); j Asm000001
    assertEquals("93027000" + "93821200" + "93821200" + "93821200" + "6FF01FFF",
        DVTestUtil.hex(result.section(".text")));
    String call = statement(result.listing(), 3);
    assertTrue(call.contains("stmt_3_mdiv"), call); // the expansion, shown on request
    assertTrue(call.contains("|LOADX:INC"), call); // the nested call
    assertTrue(call.contains("Asm000001") && call.contains("// load 7"), call);
    assertTrue(call.contains("Warning: ABI LP64"), call);
  }

  @Test
  void inlineMacro() throws Exception {
    // The #MACRO ... #END block defines SWAP inside the source, and the call is written in lower
    // case. The lines are numbered SETENV 1, SECTION 2, #MACRO 3, header 4, body 5 to 7, #END 8
    // and swap 9, which gives the statement and line numbers asserted below.
    DVTestUtil.Result result = DVTestUtil.assemble(DVTestUtil.program("RV64I",
        "#MACRO",
        "//MACRO SWAP a{integer}, b{integer}",
        "\\         XOR   #a, #a, #b",
        "\\         XOR   #b, #a, #b",
        "\\         XOR   #a, #a, #b",
        "#END",
        "         swap  6, 7"));
    assertEquals(0, result.errors(), result.stderr);
    // The first and third XOR have the same operands, so their encodings are equal.
    assertEquals("33437300" + "B3437300" + "33437300", DVTestUtil.hex(result.section(".text")));
    assertTrue(statement(result.listing(), 9).contains("Inline macro from line 3 to line 8 included"));
  }

  @Test
  void inlineMacroAfterContinuedLine() throws Exception {
    DVTestUtil.Result result = DVTestUtil.assemble(DVTestUtil.program("RV64I",
        "         ADDI  5, 1[0] />",
        "#MACRO"));
    assertTrue(result.listing().contains("Line 4 is a Start Inline Macro line but follows a line with continuation comment"));
    assertEquals(1, result.errors(), result.stderr);
  }

  @Test
  void defaultsTypesAndOptionalMarker() throws Exception {
    DVTestUtil.Result result = DVTestUtil.assemble(new String[0], "test.asm", DVTestUtil.program("RV64I",
        "         SHOW  x, 5",
        "         SHOW  @\"a, b\", -0x1F, no, K=k, N=+0b11, B=FALSE, S='s'",
        "         SHOW  x",
        "         SHOW  x, yes",
        "         SHOW  x, 010"),
        "show.mac", "//MACRO SHOW a, n{integer}, ?f{boolean}, K=dflt, N{integer}=0x10, B{boolean}=yes, S=@\"x,y\"\n"
            + "DVASM.putInfo(\"SHOW \" + [a, n, f, K, N, B, S].map(String).join(\"|\"));\n");
    String listing = result.listing();
    // With f omitted it is null, and the defaults apply: N's 0x10 becomes 16, B's yes becomes
    // true, and @"x,y" loses its @ and quotes.
    assertTrue(statement(listing, 3).contains("SHOW x|5|null|dflt|16|true|x,y"));
    // @"a, b" passes one string that holds a comma, -0x1F gives -31 and +0b11 gives 3. 's' keeps
    // its single quotes.
    assertTrue(statement(listing, 4).contains("SHOW a, b|-31|false|k|3|false|'s'"));
    assertTrue(statement(listing, 5).contains("Number of positional parameters [1] is too small, [2] expected"));
    // The listing is HTML, so the angle brackets of the message appear escaped.
    assertTrue(statement(listing, 6).contains("MACRO_BOOLEAN&gt; token encountered when &lt;MACRO_INTEGER"));
    // 010 would be octal 8 in JavaScript: a leading zero is not an integer
    assertTrue(statement(listing, 7).contains("MACRO_DATA"));
    // One error each for statements 5, 6 and 7.
    assertEquals(3, result.errors());
  }

  @Test
  void listsAndTheirSizes() throws Exception {
    // v must have exactly 2 elements, and W takes 1 to 3 integers with default [1]. R takes any
    // size, and its default [r1-3] expands to r1, r2, r3. BADL's header default has 3 elements for
    // a size-2 parameter.
    DVTestUtil.Result result = DVTestUtil.assemble(new String[0], "test.asm", DVTestUtil.program("RV64I",
        "         LST   [a, b]",
        "         LST   [x1-2], W=[4, 5, 6], R=[]",
        "         LST   [a]",
        "         LST   [a, b], W=[1, 2, 3, 4]",
        "         BADL"),
        "lst.mac", "//MACRO LST v[2], W{integer}[1-3]=[1], R[]=[r1-3]\n"
            + "DVASM.putInfo(\"LST \" + v.join(\"|\") + \" \" + W.join(\"|\") + \" \" + R.length + R.join(\"|\"));\n",
        "badl.mac", "//MACRO BADL v[2]=[1, 2, 3]\n");
    String listing = result.listing();
    // R.length is printed straight before R's elements, so "3r1|r2|r3" is length 3 followed by the
    // three names.
    assertTrue(statement(listing, 3).contains("LST a|b 1 3r1|r2|r3"));
    // [x1-2] expands to x1, x2. R=[] gives length 0 and an empty join, so the line ends in "0".
    assertTrue(statement(listing, 4).contains("LST x1|x2 4|5|6 0"));
    assertTrue(statement(listing, 5).contains("List size [1] for parameter [v] is incorrect - correct size is [2]"));
    assertTrue(statement(listing, 6).contains("List size [4] for parameter [W] is out of range - range is [1-3]"));
    // The header error is reported on the statement that calls BADL.
    assertTrue(statement(listing, 7).contains("List size [3] for parameter [v] in macro header is incorrect"));
    // One error each for statements 5, 6 and 7.
    assertEquals(3, result.errors());
  }

  @Test
  void emptyListHasSizeZero() throws Exception {
    // [] has size 0. That fails the range 1-3 and the exact size 2, but matches [0].
    DVTestUtil.Result result = DVTestUtil.assemble(new String[0], "test.asm", DVTestUtil.program("RV64I",
        "         E13   []",
        "         E0    []",
        "         E2    []"),
        "e13.mac", "//MACRO E13 l3[1-3]\n",
        "e0.mac", "//MACRO E0 l0[0]\nDVASM.putInfo(\"E0 \" + l0.length);\n",
        "e2.mac", "//MACRO E2 l2[2]\n");
    String listing = result.listing();
    assertTrue(statement(listing, 3).contains("List size [0] for parameter [l3] is out of range - range is [1-3]"));
    assertTrue(statement(listing, 4).contains("E0 0"));
    assertTrue(statement(listing, 5).contains("List size [0] for parameter [l2] is incorrect - correct size is [2]"));
    // Only E13 and E2 fail, so there are two errors.
    assertEquals(2, result.errors());
  }

  @Test
  void headerCallAndScriptErrorsOnTheCallingStatement() throws Exception {
    DVTestUtil.Result result = DVTestUtil.assemble(new String[0], "test.asm", DVTestUtil.program("RV64I",
        "         DUP   1, 2, 3",
        "         KW    1, Z=2",
        "         JSE   4",
        "         JSE   5"),
        "dup.mac", "//MACRO DUP a, b, a\n",
        "kw.mac", "//MACRO KW a, K=1\n",
        "jse.mac", "//MACRO JSE n{integer}\n"
            + "if (n == 4) DVASM.putError(\"four is bad\");\n"
            + "var x = missing.y;\n");
    String listing = result.listing();
    assertTrue(statement(listing, 3).contains("Duplicate parameter name [a]"));
    assertTrue(statement(listing, 4).contains("Invalid or duplicate keyword parameter [Z=]"));
    assertTrue(statement(listing, 5).contains("four is bad"));
    String jse = statement(listing, 6);
    assertTrue(jse.contains("JavaScript Error while executing macro [JSE]"), jse);
    assertTrue(jse.contains("ReferenceError: missing is not defined") && jse.contains("Line:     3"), jse);
    assertEquals(5, result.errors());
    // The run had errors and no object file exists, so object() returns null.
    assertNull(result.object());
  }

  @Test
  void keyWordsDifferingInCaseAreDuplicates() throws Exception {
    // k2 and K2 differ only in case, and the duplicate message names the second spelling.
    DVTestUtil.Result result = DVTestUtil.assemble(new String[0], "test.asm", DVTestUtil.program("RV64I",
        "         CASEK"),
        "casek.mac", "//MACRO CASEK k2=1, K2=2\n");
    assertTrue(statement(result.listing(), 3).contains("Duplicate parameter name [K2]"));
    assertEquals(1, result.errors());
  }
}
