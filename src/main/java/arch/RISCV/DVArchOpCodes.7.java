package arch.RISCV;
import framework.DVCode;
import framework.DVOpCodes;
import framework.DVStatements.Statement;

import java.math.BigInteger;

/**
 * Builds the 16-bit compressed encodings and formats a listing line for each one. Each encoder
 * returns a DVCode holding the code bytes low byte first, the same bytes as a hex string, and a
 * description block.
 */
public class DVArchOpCodes extends DVOpCodes {

  // --------------------------------------------------------------------------------------------
  // COMPRESSED ("C" EXTENSION) INSTRUCTION FORMATS
  // --------------------------------------------------------------------------------------------

  private int xLen = 0;

  enum CiImm { I, I16, L32, L64, L128 }

  /**
   * Returns null when no compressed form applies, so the caller keeps the full-size encoding.
   */
  private DVCode cBFormat(Statement stmnt, long rs1, long rs2, BigInteger imm) { // opCode, rs1, rs2, imm
    String value = stmnt.getOpCode();
    // BigInteger.bitLength leaves out the sign bit, so a result below 9 means the offset fits a
    // signed 9-bit field. For example, -256 gives 8 and 256 gives 9.
    int bits = imm.bitLength();
    switch (value) {
      // Either operand may be register 0. The other one must then be one of registers 8 to 15 so
      // that it fits the 3-bit compressed field.
      case "BEQ": // BEQZ
        if (validCReg(rs1) && rs2 == 0 && bits < 9) { // Format: C.BEQZ rs1', rimm9
          return cbEncode(stmnt, 0xC001, rs1, imm, CbImm.B, "C.BEQZ -> BEQ: branch to relative PC immediate when source register is zero");
        }
        if (validCReg(rs2) && rs1 == 0 && bits < 9) { // Format: C.BEQZ rs2', rimm9
          return cbEncode(stmnt, 0xC001, rs2, imm, CbImm.B, "C.BEQZ -> BEQ: branch to relative PC immediate when source register is zero");
        }
        break;
      case "BNE": // BNEZ
        if (validCReg(rs1) && rs2 == 0 && bits < 9) { // Format: C.BNEZ rs1', rimm9
          return cbEncode(stmnt, 0xE001, rs1, imm, CbImm.B, "C.BNEZ -> BNE: branch to relative PC immediate when source register is not equal zero");
        }
        if (validCReg(rs2) && rs1 == 0 && bits < 9) { // Format: C.BNEZ rs2', rimm9
          return cbEncode(stmnt, 0xE001, rs2, imm, CbImm.B, "C.BNEZ -> BNE: branch to relative PC immediate when source register is not equal zero");
        }
        break;
    }
    return null;
  }

  private DVCode cUFormat(Statement stmnt, long rd, long imm) { // opCode, rd, imm
    stmnt.getOpCode();
    return null;
  }

  enum CssImm { L32, L64, L128 }

  enum ClsImm { L32, L64, L128 }

  enum CbImm { B, I, S }

  private DVCode cJFormat(Statement stmnt, long rd, BigInteger imm) { // opCode, rd, imm
    String value = stmnt.getOpCode();
    switch (value) {
      case "JAL":
        // A bitLength below 12 lets the offset fit a signed 12-bit field. Register 0 as rd means
        // no return address is kept.
        if (rd == 0 && imm.bitLength() < 12) { // Format: C.J rimm12
          return cjEncode(stmnt, 0xA001, imm, "C.J -> JAL: branch to relative PC immediate without storing return address in any register");
        }
        // This form also writes register 1, and here it is chosen only when xLen is 32.
        if (xLen == 32 && rd == 1 && imm.bitLength() < 12) { // Format: C.JAL rimm12
          return cjEncode(stmnt, 0x2001, imm, "C.JAL -> JAL: branch to relative PC immediate and store return address in register 1");
        }
        break;
    }
    return null;
  }

  private static DVCode crEncode(Statement stmnt, long prefix, long rd, long rs2, String comment) {
    // The rd and rs2 fields are full 5-bit register numbers, placed at bits 11:7 and 6:2.
    long instr = prefix | (rd << 7) | (rs2 << 2);
    return new DVCode(convertLongToShortCode(instr),
                      String.format("%02X%02X", instr & 0x00FF, (instr >> 8) & 0x00FF),
                      String.format("At OFFSET=%04X: %s\n" +
                                    " Machine Instruction....... %04X [BIG ENDIAN]\n" +
                                    " Dest/Src2   Register...... %2d\n" +
                                    " Source 1    Register...... %2d",
                                    stmnt.getOffset().intValue(), comment,
                                    instr, rd, rs2));
  }

  private static DVCode ciEncode(Statement stmnt, long prefix, long rd, BigInteger imm, CiImm type, String comment) {
    // The immediate is cut to getCiHighBit+1 bits before its bits are scattered, so a negative
    // value keeps only its two's-complement low bits.
    long instr = prefix | (rd << 7) | getCiImm(type, maskImmediate(imm, getCiHighBit(type) + 1));
    return new DVCode(convertLongToShortCode(instr),
                      String.format("%02X%02X", instr & 0x00FF, (instr >> 8) & 0x00FF),
                      String.format("At OFFSET=%04X: %s\n" +
                                    " Machine Instruction....... %04X [BIG ENDIAN]\n" +
                                    " Dest/src    Register...... %2d\n" +
                                    " Immediate................. %s [HEX]\n" +
                                    " Immediate Encoded......... %s [BIN] Bits [%d:%d]",
                                    stmnt.getOffset().intValue(), comment,
                                    instr, rd,
                                    immediateToHex(imm, 3),
                                    immediateToBinary(imm.shiftRight(getCiShift(type)), getCiBitSections(type)),
                                    getCiHighBit(type), getCiShift(type)));
  }

  /**
   * These arrays are indexed by CiImm ordinal, so their order must match the enum I, I16, L32,
   * L64, L128.
   */
  private static int getCiShift(CiImm type) {
    int[] shift = { 0, 4, 2, 3, 4 };
    return shift[type.ordinal()];
  }

  private static int getCiHighBit(CiImm type) {
    int[] ciWidth = { 5, 9, 7, 8, 9 };
    return ciWidth[type.ordinal()];
  }

  private static long getCiImm(CiImm type, long imm) {
    switch (type) {
      // Each case moves groups of immediate bits into instruction bits 12 and 6:2. In the default
      // case, imm 0x25 puts bit 5 at bit 12 and 0b00101 at bits 6:2.
      case L32: return ((imm & 0x20) << 7) | ((imm & 0x1C) << 2) | ((imm & 0xC0) >> 4);
      case L64: return ((imm & 0x20) << 7) | ((imm & 0x18) << 2) | ((imm & 0x1C0) >> 2);
      case I16: return ((imm & 0x200) << 3) | ((imm & 0x180) >> 4) | ((imm & 0x40) >> 1) | ((imm & 0x20) >> 3) | ((imm & 0x10) << 2);
      case L128: return ((imm & 0x20) << 7) | ((imm & 0x10) << 2) | ((imm & 0x3C0) >> 4);
      default: return ((imm & 0x20) << 7) | (imm & 31) << 2;
    }
  }

  private static int[] getCiBitSections(CiImm type) {
    // Group widths for the binary display, most significant group first. Each row sums to the
    // field width, for example {1,5} gives 6 bits.
    int[][] encode = { { 1, 5 }, { 1, 2, 1, 1, 1 }, { 2, 1, 3 }, { 3, 1, 2 }, { 4, 1, 1 } };
    return encode[type.ordinal()];
  }

  private static DVCode cssEncode(Statement stmnt, long prefix, long rs2, BigInteger imm, CssImm type, String comment) {
    // No masking is done here. Bits outside the masks in getCssImm are dropped by those masks.
    long instr = prefix | (rs2 << 2) | getCssImm(type, imm.longValue());
    return new DVCode(convertLongToShortCode(instr),
                      String.format("%02X%02X", instr & 0x00FF, (instr >> 8) & 0x00FF),
                      String.format("At OFFSET=%04X: %s\n" +
                                    " Machine Instruction....... %04X [BIG ENDIAN]\n" +
                                    " Dest/src    Register...... %2d\n" +
                                    " Immediate................. %s [HEX]\n" +
                                    " Immediate Encoded......... %s [BIN] Bits [%d:%d]",
                                    stmnt.getOffset().intValue(), comment,
                                    instr, rs2,
                                    immediateToHex(imm, 3),
                                    immediateToBinary(imm.shiftRight(getCssShift(type)), getCssBitSections(type)),
                                    getCssHighBit(type), getCssShift(type)));
  }

  private static int getCssShift(CssImm type) {
    // Indexed by CssImm ordinal. A shift of 2, 3 or 4 is the scaling for 4-, 8- or 16-byte units.
    int[] shift = { 2, 3, 4 };
    return shift[type.ordinal()];
  }

  private static int getCssHighBit(CssImm type) {
    int[] highbit = { 7, 8, 9 };
    return highbit[type.ordinal()];
  }

  private static long getCssImm(CssImm type, long imm) {
    switch (type) {
      case L32: return ((imm & 0x1C) << 8) | ((imm & 0xC0) << 1);
      case L64: return ((imm & 0x18) << 7) | ((imm & 0x1C0) << 1);
      default: return ((imm & 0x10) << 6) | ((imm & 0x1E0) << 1);
    }
  }

  private static int[] getCssBitSections(CssImm type) {
    int[][] encode = { { 2, 4 }, { 3, 3 }, { 4, 2 } };
    return encode[type.ordinal()];
  }

  private static DVCode ciwEncode(Statement stmnt, long prefix, long rd, BigInteger imm, String comment) {
    // The mask 0x03FC keeps bits 9:2, and shifting left by 3 puts them at bits 12:5. For example,
    // imm 0x10 gives 0x80.
    long instr = prefix | (rd << 2) | ((imm.longValue() & 0x03FC) << 3);
    return new DVCode(convertLongToShortCode(instr),
                      String.format("%02X%02X", instr & 0x00FF, (instr >> 8) & 0x00FF),
                      String.format("%s\n" +
                                    " Machine Instruction....... %04X [BIG ENDIAN]\n" +
                                    " Destination Register...... %2d\n" +
                                    " Source      Register...... %2d\n" +
                                    " Immediate................. %s [HEX]\n" +
                                    " Immediate Encoded......... %s [BIN] Bits [9:2]",
                                    comment,
                                    instr, rd, 2,
                                    immediateToHex(imm, 3),
                                    immediateToBinary(imm.shiftRight(2), new int[] { 4, 2, 1, 1 })));
  }

  private static DVCode clEncode(Statement stmnt, long prefix, long rd, long rs1, BigInteger imm, ClsImm type, String comment) {
    // Subtracting 8 maps registers 8 to 15 onto the 3-bit values 0 to 7. The scattered immediate
    // is then shifted right by ordinal+2.
    final long instr = prefix | ((rd - 8L) << 2) | ((rs1 - 8L) << 7) | (getClsImm(type, imm.longValue()) >> (type.ordinal() + 2));
    return new DVCode(convertLongToShortCode(instr),
                      String.format("%02X%02X", instr & 0x00FF, (instr >> 8) & 0x00FF),
                      String.format("%s\n" +
                                    " Machine Instruction....... %04X [BIG ENDIAN]\n" +
                                    " Destination Register...... %2d\n" +
                                    " Source      Register...... %2d\n" +
                                    " Immediate................. %s [HEX]\n" +
                                    " Immediate Encoded......... %s [BIN] Bits [%d:%d]",
                                    comment,
                                    instr, rd, rs1,
                                    immediateToHex(imm, 2),
                                    immediateToBinary(imm.shiftRight(2 + type.ordinal()), getClsBitSections(type)),
                                    5 + type.ordinal(), type.ordinal()));
  }

  private static DVCode csEncode(Statement stmnt, long prefix, long rs2, long rs1, BigInteger imm, ClsImm type, String comment) {
    // Uses the same layout as clEncode, with rs2 in the bits-4:2 slot in place of rd.
    final long instr = prefix | ((rs2 - 8L) << 2) | ((rs1 - 8L) << 7) | (getClsImm(type, imm.longValue()) >> (type.ordinal() + 2));
    return new DVCode(convertLongToShortCode(instr),
                      String.format("%02X%02X", instr & 0x00FF, (instr >> 8) & 0x00FF),
                      String.format("%s\n" +
                                    " Machine Instruction....... %04X [BIG ENDIAN]\n" +
                                    " Source      Register...... %2d\n" +
                                    " Base        Register...... %2d\n" +
                                    " Immediate................. %s [HEX]\n" +
                                    " Immediate Encoded......... %s [BIN] Bits [%d:%d]",
                                    comment,
                                    instr, rs2, rs1,
                                    immediateToHex(imm, 2),
                                    immediateToBinary(imm, getClsBitSections(type)),
                                    5 + type.ordinal(), type.ordinal()));
  }

  /**
   * Each case gathers bits for the bits-12:10 and 6:5 slots. clEncode and csEncode shift the
   * result afterwards, so the shifts here include that offset.
   */
  private static long getClsImm(ClsImm type, long imm) {
    switch (type) {
      case L32: return ((imm & 0x40) >> 1) | ((imm & 0x38) << 7) | ((imm & 0x4) << 4);
      case L64: return ((imm & 0x38) << 7) | ((imm & 0x180) << 1);
      default:  return ((imm & 0xC0) << 1) | ((imm & 0x30) << 7) | ((imm & 0x100) << 2);
    }
  }

  private static int[] getClsBitSections(ClsImm type) {
    int[][] encode = { { 1, 3, 1 }, { 2, 3 }, { 1, 2, 2 } };
    return encode[type.ordinal()];
  }

  private static DVCode caEncode(Statement stmnt, long prefix, long rd, long rs2, String comment) {
    // Both registers must be 8 to 15. Any other value turns negative or too wide after the
    // subtraction and spills into other fields.
    final long instr = prefix | ((rd - 8L) << 7) | ((rs2 - 8L) << 2);
    return new DVCode(convertLongToShortCode(instr),
                      String.format("%02X%02X", instr & 0x00FF, (instr >> 8) & 0x00FF),
                      String.format("At OFFSET=%04X: %s\n" +
                                    " Machine Instruction....... %04X [BIG ENDIAN]\n" +
                                    " Destination Register...... %2d\n" +
                                    " Source      Register...... %2d",
                                    stmnt.getOffset().intValue(), comment,
                                    instr, rd, rs2));
  }

  private static DVCode cbEncode(Statement stmnt, long prefix, long rs1, BigInteger imm, CbImm type, String comment) {
    // rs1 is placed unchanged at bit 7.
    long instr = prefix | (rs1 << 7) | getCbImm(type, imm.longValue());
    return new DVCode(convertLongToShortCode(instr),
                      String.format("%02X%02X", instr & 0x00FF, (instr >> 8) & 0x00FF),
                      String.format("At OFFSET=%04X: %s\n" +
                                    " Machine Instruction....... %04X [BIG ENDIAN]\n" +
                                    " Source      Register...... %2d\n" +
                                    " Immediate" + getCbImmType(type) + "....... %s [HEX]\n" +
                                    " Immediate Encoded......... %s [BIN] Bits [%d:%d]",
                                    stmnt.getOffset().intValue(), comment,
                                    instr, rs1,
                                    immediateToHex(imm, 3),
                                    immediateToBinary(imm.shiftRight(getCbShift(type)), getCbBitSections(type)),
                                    getCbHighBit(type), getCbShift(type)));
  }

  private static long getCbImm(CbImm type, long imm) {
    switch (type) {
      // The branch offset is even, so bit 0 is never stored. Bits 8, 4:3 go to 12:10 and bits 7:6,
      // 2:1, 5 go to 6:2.
      case B: return ((imm & 0x100) << 4) | ((imm & 0x0C0) >> 1) | ((imm & 0x020) >> 3) | ((imm & 0x018) << 7) | ((imm & 0x006) << 2);
      case I: return ((imm & 0x20) << 7) | ((imm & 0x1F) << 2);
      case S: return ((imm & 0x20) << 7) | ((imm & 0x1F) << 2);
      default: return 0;
    }
  }

  private static int getCbShift(CbImm type) {
    int[] shift = { 1, 0, 0 };
    return shift[type.ordinal()];
  }

  private static int getCbHighBit(CbImm type) {
    int[] highbit = { 8, 5, 5 };
    return highbit[type.ordinal()];
  }

  private static int[] getCbBitSections(CbImm type) {
    int[][] encode = { { 1, 2, 1, 1, 2 }, { 1, 5 }, { 1, 2, 2 } };
    return encode[type.ordinal()];
  }

  private static String getCbImmType(CbImm type) {
    // Each label is padded so that every Immediate line is the same width as the other labels.
    String[] result = { " PC Offset", " .........", " Shift...." };
    return result[type.ordinal()];
  }

  private static DVCode cjEncode(Statement stmnt, long prefix, BigInteger imm, String comment) {
    // Keeps the low 12 bits of the two's-complement offset. For example, -2 becomes 0xFFE.
    final long masked = maskImmediate(imm.longValue(), 12);
    // Scatters offset bits 11:1 into instruction bits 12:2. Offset bit 11 lands at bit 12 and bits
    // 3:1 land at bits 5:3.
    final long instr = prefix | ((masked & 0x800) << 1) | ((masked & 0x400) >> 2) | ((masked & 0x300) << 1)
                         | ((masked & 0x080) >> 1) | ((masked & 0x040) << 1) | ((masked & 0x020) >> 3)
                         | ((masked & 0x010) << 7) | ((masked & 0x00E) << 2);
    return new DVCode(convertLongToShortCode(instr),
                      String.format("%02X%02X", instr & 0x00FF, (instr >> 8) & 0x00FF),
                      String.format("At OFFSET=%04X: %s\n" +
                                    " Machine Instruction....... %04X [BIG ENDIAN]\n" +
                                    " Immediate PC Offset....... %s [HEX]\n" +
                                    " Immediate Sect. Offset.... %08X [HEX]\n" +
                                    " Immediate Encoded......... %s [BIN] Bits [11:1]",
                                    stmnt.getOffset().intValue(), comment, instr,
                                    immediateToHex(imm, 3),
                                    stmnt.getOffset().add(imm).intValue(),
                                    immediateToBinary(imm.shiftRight(1), new int[] { 1, 1, 2, 1, 1, 1, 1, 3})));
  }

  // --------------------------------------------------------------------------------------------

  private byte[] convertLongToCode(long instr) {
    // Writes the four bytes low byte first, little-endian.
    return new byte[] { (byte)(instr & 0xFF), (byte)((instr >> 8) & 0xFF), (byte)((instr >> 16) & 0xFF), (byte)((instr >> 24) & 0xFF) };
  }

  /**
   * The caller must supply at least offset+4 bytes. Otherwise Java throws
   * ArrayIndexOutOfBoundsException.
   */
  private byte[] convertLongToCode(byte[] code, int offset, long instr) {
     code[offset]   = (byte)(instr & 0xFF);
     code[offset+1] = (byte)((instr >> 8) & 0xFF);
     code[offset+2] = (byte)((instr >> 16) & 0xFF);
     code[offset+3] = (byte)((instr >> 24) & 0xFF);
     return code;
  }

  // Split a 16-bit instruction into its bytes, low byte first
  private static byte[] convertLongToShortCode(long instr) { 
     return new byte[] { (byte)(instr & 0xFF), (byte)((instr >> 8) & 0xFF) };
  }

  /**
   * Writes two bytes at offset, so the array needs room for offset+2 bytes.
   */
  private byte[] convertLongToShortCode(byte[] code, int offset, long instr) {
     code[offset]   = (byte)(instr & 0xFF);
     code[offset+1] = (byte)((instr >> 8) & 0xFF);
     return code;
  }

  // --------------------------------------------------------------------------------------------

  // Return true if all the low bits of the immediate are zero
  private boolean immLowBitsZero(BigInteger imm, int bits) {
    // The mask is 2^bits - 1. With bits 2 the mask is 3, so the result is true only for multiples
    // of 4.
    return (imm.and(BigInteger.ONE.shiftLeft(bits).subtract(BigInteger.ONE))).signum() == 0;
  }

  // Return true if all the listed bits of the immediate are one
  private boolean immAllBitsOne(BigInteger imm, int[] bits) {
    // Starts true, so an empty list of bits returns true.
    boolean valid = true;
    for (int i=0; i<bits.length; i++) {
      valid &= imm.testBit(bits[i]);
    }
    return valid;
  }

  // Mask the immediate field to its least significant bits
  public static long maskImmediate(long value, int bits) {
    // This needs bits below 64. Java reduces the shift count modulo 64, so 64 gives a mask of 0.
    return value & ((1l << bits) - 1);
  }

  // Mask the immediate field to its least significant bits
  public static long maskImmediate(BigInteger value, int bits) {
    // Uses only the low 64 bits of the BigInteger before masking.
    return value.longValue() & ((1l << bits) - 1);
  }

  public static String immediateToHex(BigInteger imm, int minWidth) {
    return immediateToHex(imm.toString(16).toUpperCase(), minWidth);
  }

  public static String immediateToHex(long imm, int minWidth) {
    return immediateToHex(Long.toString(imm, 16).toUpperCase(), minWidth);
  }

  /**
   * A sign is always written, and zeros are padded after it. For example, 26 with width 3 gives
   * "+01A" and -5 gives "-005".
   */
  private static String immediateToHex(String value, int minWidth) {
    String output;
    if (!value.substring(0, 1).equals("-")) {
      output = "+";
    } else {
      output = "-";
      value = value.substring(1);
    }
    if (value.length() < minWidth) {
      value = String.format("%" + Integer.toString(minWidth) + "s", value).replace(' ', '0');
    }
    output += value;
    return output;
  }

  // For a given value, print the binary value split into the given sub-fields
  public static String immediateToBinary(long imm, int[] bits) {
    return immediateToBinary(BigInteger.valueOf(imm), bits);
  }

  public static String immediateToBinary(BigInteger imm, int[] bits) {
    int total = 0;
    for (int i=0; i<bits.length; i++) {
      total += bits[i];
    }
    int bitlen = imm.bitLength();
    String pad = (imm.signum() < 0) ? "1" : "0";
    String result = "";
    // The count starts at the top bit index, which is the sum of the widths minus one.
    total--;
    // Groups are joined by "_", and the leading one is removed on return. For example, 0b101101
    // with {1,5} gives "1_01101".
    for (int i=0; i<bits.length; i++) {
      result += "_";
      for (int j=0; j<bits[i]; j++) {
        // Positions above bitLength are filled with the sign pad, "1" for negatives and "0"
        // otherwise.
        if (total > bitlen) {
          result += pad;
        } else {
          result += (imm.testBit(total)) ? "1" : "0";
        }
        total--;
      }
    }
    return result.substring(1);
  }

  // Tests if a register value can be used in a compressed register field
  private boolean validCReg(long reg) {
    // Only registers 8 to 15 can be written in a 3-bit compressed register field.
    return reg > 7 && reg < 16;
  }

  // Tests if two register values can be used in a compressed register pair
  private boolean validCRegPair(long reg1, long reg2) {
    return reg1 > 7 && reg1 < 16 && reg2 > 7 && reg2 < 16;
  }

  // Tests if two register values match and can be used in a compressed register pair
  private boolean matchCRegPair(long reg1, long reg2) {
    // Both values must name the same register, and it must be in the range 8 to 15.
    return reg1 == reg2 && reg1 > 7 && reg1 < 16;
  }
}
