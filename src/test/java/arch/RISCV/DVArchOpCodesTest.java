/*
 * Tests RISC-V encodings end to end. Each test builds a program from an architecture string and an
 * ABI, assembles it through DVTestUtil and compares the .text section as hex with instruction
 * words that words rewrites into memory order. text fails the test on any assembly error, while
 * assertErrors checks that the expected messages appear in the listing. The cases cover the 32-bit
 * formats, the automatic choice of compressed forms and their immediate limits, alignment padding,
 * register save slots, RV32, RV32E, and environment and operand errors.
 */
package arch.RISCV;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import framework.DVTestUtil;
import java.io.IOException;
import org.junit.jupiter.api.Test;

/**
 * RISC-V encodings through the assembler's own path: each source is assembled and its .text bytes
 * are compared with the instruction words of the RISC-V specification.
 */
public class DVArchOpCodesTest {

  /**
   * The base ISA comes first, with options after the colon; tests append ,C for compressed
   * encodings and ,S for the privileged list in noOperandAndAtomics.
   */
  private static final String RV64 = "RV64I:M,A,F,D,ZICSR,ZIFENCEI";

  /** Assembles the lines, expects no errors and returns the .text bytes as hex */
  private static String text(String options, String abi, String... lines) throws IOException {
    // The listing is the failure message of the error-count assertion, so a failing source shows
    // where it went wrong.
    DVTestUtil.Result result = DVTestUtil.assemble(DVTestUtil.programWithAbi(options, abi, lines));
    assertEquals(0, result.errors(), result.listing());
    return DVTestUtil.hex(result.section(".text"));
  }

  /** Instruction words as the specification writes them (0x007302B3, 0x929A), in memory order */
  private static String words(String... words) {
    StringBuilder s = new StringBuilder();
    for (String w : words) {
      // Each word is read two hex digits at a time from its right end, which reverses the byte
      // order: 007302B3 becomes B3027300 and 929A becomes 9A92, the little-endian order of .text.
      for (int i = w.length() - 2; i >= 0; i -= 2) {
        s.append(w, i, i + 2);
      }
    }
    return s.toString();
  }

  @Test
  void rFormat() throws IOException {
    // The two-operand ADD 5, 6 must give the same word as ADD 5, 5, 6, which is 006282B3.
    assertEquals(words("007302B3", "407302B3", "02A58633", "007302BB", "407352BB", "006282B3"),
        text(RV64, "LP64D",
            "         ADD   5, 6, 7",
            "         SUB   5, 6, 7",
            "         MUL   12, 11, 10",
            "         ADDW  5, 6, 7",
            "         SRAW  5, 6, 7",
            "         ADD   5, 6"));            // two operands: RegD is also Reg1
  }

  @Test
  void r4AndFloat() throws IOException {
    // Loads and stores use offset[base] syntax: FLW 1, 8[2] loads f1 from 8 bytes past x2, and RM=
    // sets the rounding mode.
    assertEquals(words("203170C3", "223110CB", "023170D3", "083100D3", "0020F053", "00812087", "00113827",
                       "C000F2D3", "401170D3", "420100D3", "E20082D3", "A220A2D3", "E20092D3", "5A0170D3"),
        text(RV64, "LP64D",
            "         FMADD.S 1, 2, 3, 4",
            "         FNMSUB.D 1, 2, 3, 4, RM=1",
            "         FADD.D 1, 2, 3",
            "         FSUB.S 1, 2, 3, RM=0",
            "         FADD.S 0, 1, 2",       // f0 is a valid float destination
            "         FLW   1, 8[2]",
            "         FSD   1, 16[2]",
            "         FCVT.W.S 5, 1",
            "         FCVT.S.D 1, 2",
            "         FCVT.D.S 1, 2, RM=0",
            "         FMV.X.D 5, 1",
            "         FEQ.D 5, 1, 2",
            "         FCLASS.D 5, 1",
            "         FSQRT.D 1, 2"));
  }

  @Test
  void iFormatAndCsr() throws IOException {
    // Immediates are written as value[register], so ADDI 5, 1[0] adds 1 to x0. CSRRW and CSRRS put
    // the CSR number in that slot, while CSRRWI and CSRRCI take the 5-bit value as a third
    // operand.
    assertEquals(words("00100293", "80030293", "0FF37293", "00812283", "FF813283", "0033C283", "00008067",
                       "010280E7", "0330000F", "300312F3", "C00022F3", "3003D2F3", "3000F2F3"),
        text(RV64, "LP64D",
            "         ADDI  5, 1[0]",
            "         ADDI  5, -2048[6]",
            "         ANDI  5, 0xFF[6]",
            "         LW    5, 8[2]",
            "         LD    5, -8[2]",
            "         LBU   5, 3[7]",
            "         JALR  0, 0[1]",
            "         JALR  1, 16[5]",
            "         FENCE 0, 0x33",
            "         CSRRW 5, 0x300[6]",
            "         CSRRS 5, 0xC00[0]",
            "         CSRRWI 5, 0x300, 7",
            "         CSRRCI 5, 0x300, 1"));
  }

  @Test
  void shiftImmediateAndStores() throws IOException {
    // SLLI 5, 63[6] needs the 6-bit shift amount of RV64. SRAI sets bit 30 above the shift amount,
    // so SRAI 5, 32[6] begins with 420. SD 5, 2047[2] uses the largest positive 12-bit offset.
    assertEquals(words("03F31293", "00135293", "42035293", "01F3129B", "4033529B",
                       "005100A3", "FE511F23", "00512423", "7E513FA3"),
        text(RV64, "LP64D",
            "         SLLI  5, 63[6]",
            "         SRLI  5, 1[6]",
            "         SRAI  5, 32[6]",
            "         SLLIW 5, 31[6]",
            "         SRAIW 5, 3[6]",
            "         SB    5, 1[2]",
            "         SH    5, -2[2]",
            "         SW    5, 8[2]",
            "         SD    5, 2047[2]"));
  }

  @Test
  void branchUpperAndJump() throws IOException {
    // Labels become PC-relative offsets, so BLT at byte 8 back to L1 at 0 is -8. LUI takes the
    // full value 0x12345000 rather than its upper 20 bits, and JAL with one operand writes to x0,
    // giving FF5FF06F.
    assertEquals(words("00628063", "00629663", "FE62CCE3", "0062F263", "123452B7", "FFFFF297", "FE9FF0EF", "FF5FF06F",
                       "7E628FE3"),
        text(RV64, "LP64D",
            "L1       BEQ   5, 6, L1",
            "         BNE   5, 6, L2",
            "         BLT   5, 6, L1",
            "         BGEU  5, 6, L2",
            "L2       LUI   5, 0x12345000",
            "         AUIPC 5, -4096",
            "         JAL   1, L1",
            "         JAL   L2",
            "         BEQ   5, 6, $+4094"));        // 13-bit reach
  }

  @Test
  void noOperandAndAtomics() throws IOException {
    // ILLEGAL assembles to an all-zero word. The .AQ and .RL suffixes set the ordering bits, so
    // AMOSWAP.D.AQ yields 0C7332AF.
    assertEquals(words("00000073", "00100073", "0000100F", "00000000", "10200073", "30200073", "10500073", "12628073",
                       "100322AF", "187322AF", "007322AF", "0C7332AF", "E673202F", "C07332AF", "140332AF", "1A7332AF"),
        text(RV64 + ",S", "LP64D",
            "         ECALL",
            "         EBREAK",
            "         FENCE.I",
            "         ILLEGAL",
            "         SRET",
            "         MRET",
            "         WFI",
            "         SFENCE.VMA 5, 6",
            "         LR.W  5, 6",
            "         SC.W  5, 6, 7",              // RegD, address register, source register
            "         AMOADD.W 5, 6, 7",
            "         AMOSWAP.D.AQ 5, 6, 7",
            "         AMOMAXU.W.AQ.RL 0, 6, 7",
            "         AMOMINU.D 5, 6, 7",
            "         LR.D.AQ 5, 6",
            "         SC.D.RL 5, 6, 7"));
  }

  @Test
  void compressedChosenAutomatically() throws IOException {
    // Under C, each instruction whose operands fit a compressed form takes 2 bytes, and ADD 5, 6,
    // 5 also gives 929A because its sources can be swapped. C.SUSPEND and C.RESUME emit no bytes:
    // between them ADD 5, 5, 6 stays 006282B3. BEQ 8, 9 stays 4 bytes because neither source is
    // x0.
    assertEquals(words("829A", "929A", "929A", "007302B3", "8C05", "8C65", "8C45", "8C25", "02FD", "617D",
                       "02BE", "800D", "84BD", "887D", "8282", "9282", "52F6", "5CC0", "72EE", "7CA0", "30EE",
                       "3CA0", "DE96", "DCC0", "FD96", "FCA0", "BD86", "BCA0", "C001", "E491", "FE940EE3",
                       "BFE5", "FF7FF0EF", "9002", "00000073", "3003D2F3", "006282B3", "00100073", "929A", "0000"),
        text(RV64 + ",C", "LP64D",
            "         ADD   5, 0, 6",               // C.MV
            "         ADD   5, 5, 6",               // C.ADD
            "         ADD   5, 6, 5",
            "         ADD   5, 6, 7",               // no compressed form
            "         SUB   8, 8, 9",
            "         AND   8, 9, 8",
            "         OR    8, 8, 9",
            "         XOR   8, 8, 9",
            "         ADDI  5, 31[5]",
            "         ADDI  2, 496[2]",             // C.ADDI16SP
            "         SLLI  5, 15[5]",
            "         SRLI  8, 3[8]",
            "         SRAI  9, 15[9]",
            "         ANDI  8, 31[8]",
            "         JALR  0, 0[5]",               // C.JR
            "         JALR  1, 0[5]",               // C.JALR
            "         LW    5, 124[2]",
            "         LW    8, 60[9]",
            "         LD    5, 248[2]",
            "         LD    8, 120[9]",
            "         FLD   1, 248[2]",
            "         FLD   8, 120[9]",
            "         SW    5, 124[2]",
            "         SW    8, 60[9]",
            "         SD    5, 248[2]",
            "         SD    8, 120[9]",
            "         FSD   1, 248[2]",
            "         FSD   8, 120[9]",
            "L1       BEQ   8, 0, L1",              // C.BEQZ
            "         BNE   0, 9, L2",              // C.BNEZ
            "         BEQ   8, 9, L1",
            "         JAL   0, L1",                 // C.J
            "         JAL   1, L1",                 // C.JAL is RV32 only
            "L2       EBREAK",                      // C.EBREAK
            "         ECALL",                       // 4-byte forms follow 2-byte ones without padding
            "         CSRRWI 5, 0x300, 7",
            "         C.SUSPEND",
            "         ADD   5, 5, 6",
            "         EBREAK",
            "         C.RESUME",
            "         ADD   5, 5, 6",
            "         ILLEGAL"));                   // C.ILLEGAL
  }

  @Test
  void compressedFullRanges() throws IOException {
    // Each group probes the edge of a compressed immediate: the limit gives 2 bytes and the next
    // value the 4-byte form, so LW 10, 124[9] is 5CE8 but LW 10, 128[9] is 0804A503.
    assertEquals(words("9C25", "9C05", "2415", "0800", "1501", "7101", "3501", "987D", "0542", "157E", "9021",
                       "847D", "4034D413", "0054F413", "02047413", "557E", "5CE8", "0804A503", "757E", "7CE8",
                       "1004B503", "1004B507", "DFAA", "FCE8", "BFAA"),
        text(RV64 + ",C", "LP64D",
            "         ADDW  8, 8, 9",
            "         SUBW  8, 8, 9",
            "         ADDIW 8, 5[8]",
            "         ADDI  8, 16[2]",              // C.ADDI4SPN
            "         ADDI  10, -32[10]",
            "         ADDI  2, -512[2]",            // C.ADDI16SP
            "         ADDIW 10, -32[10]",
            "         ANDI  8, -1[8]",
            "         SLLI  10, 16[10]",
            "         SLLI  10, 63[10]",
            "         SRLI  8, 40[8]",
            "         SRAI  8, 31[8]",
            "         SRAI  8, 3[9]",               // C.SRAI and C.ANDI need RegD == Reg1
            "         ANDI  8, 5[9]",
            "         ANDI  8, 32[8]",              // beyond the 6-bit C.ANDI immediate
            "         LW    10, 252[2]",
            "         LW    10, 124[9]",
            "         LW    10, 128[9]",            // C.LW, C.LD, C.FLD reach 124, 248, 248 only
            "         LD    10, 504[2]",
            "         LD    10, 248[9]",
            "         LD    10, 256[9]",
            "         FLD   10, 256[9]",
            "         SW    10, 252[2]",
            "         SD    10, 248[9]",
            "         FSD   10, 504[2]"));
    // RV32 with F is used because C.FLW and C.FSW exist only on RV32; ILP32F is the matching ABI.
    assertEquals(words("757E", "7CE8", "0804A507", "FFAA", "FCE8"),
        text("RV32I:F,C", "ILP32F",
            "         FLW   10, 252[2]",
            "         FLW   10, 124[9]",
            "         FLW   10, 128[9]",            // C.FLW reaches 124 only
            "         FSW   10, 252[2]",
            "         FSW   10, 124[9]"));
  }

  @Test
  void suspendWithoutResume() throws IOException {
    // Compression stays off to the end of the source, so the second ADD keeps its 4-byte form.
    assertEquals(words("952E", "00B50533"),
        text(RV64 + ",C", "LP64D",
            "         ADD   10, 10, 11",            // compressed again in every pass
            "         C.SUSPEND",
            "         ADD   10, 10, 11"));
  }

  @Test
  void alignAndRegSave() throws IOException {
    // ALIGN 16 after one 4-byte ADD needs 12 bytes. With BRCOND=2 the same 12 bytes at offset 20
    // become a JAL of +12 and two NOPs. REGSAVE 5 then lands at offset 40, already a multiple of
    // 8.
    assertEquals(words("007302B3", "00000013", "00000013", "00000013", "007302B3", "00C0006F", "00000013",
                       "00000013", "007302B3", "007302B3", "00000000", "00000000"),
        text("RV64I", "LP64",
            "         ADD   5, 6, 7",
            "         ALIGN 16",                    // three NOPs
            "         ADD   5, 6, 7",
            "         ALIGN 16, BRCOND=2",          // JAL over the padding
            "         ADD   5, 6, 7",
            "         ALIGN 4",                     // already aligned
            "         ADD   5, 6, 7",
            "         REGSAVE 5",                   // 5 was updated: an 8-byte slot
            "         REGSAVE 8",                   // never updated: skipped
            "         CLRREGFLAGS",
            "         REGSAVE 5"));                 // skipped after the flags were cleared
    // Offsets: ADD at 0, 929A at 4, then C.NOP pads 6 to 8 and 929A sits at 8. Then C.J A019 and a
    // 4-byte NOP pad 10 to 16. The opening REGSAVE 5 emits nothing.
    assertEquals(words("007302B3", "929A", "0001", "929A", "A019", "00000013", "929A"),
        text("RV64I:C", "LP64",
            "         REGSAVE 5",                   // 5 is updated only later, in every pass
            "         ADD   5, 6, 7",
            "         ALIGN 4",                     // aligned once the ADD is known to take 4 bytes
            "         ADD   5, 5, 6",
            "         ALIGN 8",                     // C.NOP
            "         ADD   5, 5, 6",
            "         ALIGN 16, BRCOND=1",          // C.J over 6 bytes of padding
            "         ADD   5, 5, 6"));
  }

  @Test
  void floatRegSaveZero() throws IOException {
    // FADD.D ends at offset 4, so the first zero word pads to 8 before the two-word slot for f0.
    assertEquals(words("0220F053", "00000000", "00000000", "00000000"),
        text(RV64, "LP64D",
            "         FADD.D 0, 1, 2",
            "         FREGSAVE 0"));                // f0 was updated: an 8-byte slot, aligned to 8
  }

  @Test
  void rv32AndRv32e() throws IOException {
    // On RV32 with C, JAL 1 becomes C.JAL (2001), JAL L2 becomes C.J, and the float load and store
    // compress as well.
    assertEquals(words("2001", "A029", "70F6", "FCC0", "203170C3", "9002"),
        text("RV32I:F,C", "ILP32",
            "L1       JAL   1, L1",                 // C.JAL
            "         JAL   L2",
            "         FLW   1, 124[2]",
            "         FSW   8, 60[9]",
            "         FMADD.S 1, 2, 3, 4",
            "L2       EBREAK"));
    // RV32E allows registers 0 to 15. ADD 15, 14, 13 has no compressed form because its
    // destination differs from both sources.
    assertEquals(words("00D707B3", "4412", "C71C", "8082"),
        text("RV32E:C", "ILP32E",
            "         ADD   15, 14, 13",
            "         LW    8, 4[2]",
            "         SW    15, 8[14]",
            "         JALR  0, 0[1]"));
  }

  /** Assembles the source and checks that it failed with each message in its listing */
  private static void assertErrors(String source, String... messages) throws IOException {
    DVTestUtil.Result result = DVTestUtil.assemble(source);
    String listing = result.listing();
    // At least as many errors as expected messages are required, and each message only has to
    // occur somewhere in the listing, so extra errors do not fail the test.
    assertTrue(result.errors() >= messages.length, listing);
    for (String message : messages) {
      assertTrue(listing.contains(message), message + "\n" + listing);
    }
  }

  @Test
  void environmentErrors() throws IOException {
    // A bad architecture, a bad option, a repeated option and a bad ABI each need their own
    // message; LP64 on RV32I is rejected as an ABI that hardware cannot support.
    assertErrors(DVTestUtil.programWithAbi("RV99X", "LP64", "         ADD 5, 6, 7"),
        "Architecture specified [RV99X] is invalid");
    assertErrors(DVTestUtil.programWithAbi("RV64I:M,X", "LP64", "         ADD 5, 6, 7"),
        "Architectural option [X] is invalid");
    assertErrors(DVTestUtil.programWithAbi("RV64I:M,M", "LP64", "         ADD 5, 6, 7"),
        "These options [M] have been specified multiple times");
    assertErrors(DVTestUtil.programWithAbi("RV64I", "LP65", "         ADD 5, 6, 7"),
        "Abi [LP65] is invalid");
    assertErrors(DVTestUtil.programWithAbi("RV32I", "LP64", "         ADD 5, 6, 7"),
        "Harware configuration does not support abi [LP64]");
  }

  @Test
  void operandErrors() throws IOException {
    // One program yields three errors: register 32 is outside 0 to 31, 4096 does not fit a signed
    // 12-bit immediate, and $+3 is an odd branch displacement.
    assertErrors(DVTestUtil.programWithAbi(RV64, "LP64D",
            "         ADD   32, 1, 2",
            "         ADDI  5, 4096[0]",
            "         BEQ   5, 6, $+3"),
        "Register value [32] for operand [1] is out of range [0-31]",
        "Immediate value [4096] is too wide",
        "Immediate PC relative displacement low bit is not zero");
    // On RV32E the register bound drops to 15.
    assertErrors(DVTestUtil.programWithAbi("RV32E", "ILP32E", "         ADD   16, 1, 2"),
        "Register value [16] for operand [1] is out of range [0-15]");
  }
}
