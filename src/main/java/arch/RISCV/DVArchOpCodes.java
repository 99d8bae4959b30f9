/*
 * Configures a RISC-V target for the assembler framework and turns its statements into machine
 * code bytes, listing text and relocations. The constructor parses the architecture string into
 * base width, register count and extension flags, checks the requested ABI against them, builds
 * the inner Abi object and then fills processOpCode, so getOpCodeProcessor finds no mnemonic of an
 * unconfigured extension or a wider base. Each format processor reads its operands through DVUtil
 * and builds a 32-bit word from a fixed mask and shifted fields. While useCExtension is on, it
 * first asks a compressed helper for an equivalent 16-bit encoding. The processors share per-pass
 * state: regUpdateFlags is written when a register is a destination and read by COND loads and
 * stores and by the save-area directives; branchStmtList is filled by branch and jump processors
 * and scanned by postProcess; useCExtension is toggled by C.SUSPEND and C.RESUME and restored from
 * cExt by postProcess.
 */
package arch.RISCV;

import framework.DVAbi;
import framework.DVCode;
import framework.DVImmediateOperand;
import framework.DVOpCodeProcessor;
import framework.DVOpCodes;
import framework.DVStatements;
import framework.DVStatements.Statement;
import framework.DVUtil;
import framework.Token;

import java.math.BigInteger;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Every processor is an inner class, so each one reads xLen, regFileNoBits, cExt and the mutable
 * per-pass fields of the one enclosing instance that built it.
 */
public class DVArchOpCodes extends DVOpCodes {

  /**
   * archSpec has the shape BASE[:OPTIONS[:EXTENSION]], for example "rv64i:m,a,c", which gives base
   * RV64I, options "M,A,C" and no extension. Problems are reported on the statement. An unknown
   * base, a repeated option or an invalid option ends construction before opCodeSetup runs, which
   * leaves processOpCode empty and abi null.
   */
  public DVArchOpCodes(DVStatements.Statement statement, String archSpec, String abiSpec, String osId) {

    String param;

    // Upper-casing first makes base, option and extension names case-insensitive; the ABI name and
    // operating system id are upper-cased the same way further down.
    archSpec = archSpec.toUpperCase();
    String architecture = new String();
    String option = new String();

    // The split happens at the first colon only. With no colon the whole string is the base and
    // option stays empty, so the option loop below does not run at all.
    int separator = archSpec.indexOf(':');
    if (separator < 0) {
      architecture = archSpec;
    }
    else {
      architecture = archSpec.substring(0, separator);
      option = archSpec.substring(separator + 1);
    }

    // A second colon separates free extension text, kept upper-cased and handed out by
    // getExtension. For example "RV32I:M:XYZ" leaves option "M" and extension "XYZ"; without a
    // second colon extension stays null.
    separator = option.indexOf(':');
    if (separator >= 0) {
      extension = option.substring(separator + 1);
      option = option.substring(0, separator);
    }

    // abiFlags gathers the bits later stored as the ABI processor flags: 8 for the 16-register
    // base, 1 for C, 16 for ZTSO, and 2, 4 or 6 added by the ABI switch below.
    int abiFlags = 0;

    // xLenNoBits is the width of a shift amount (5 for 32-bit registers, 6 for 64-bit).
    // regFileNoBits is the width of a register number and is passed to every DVUtil.getRegister
    // call as its range limit, so RV32E accepts registers 0 to 15 only.
    switch(architecture) {
      case "RV32I":
        xLen = 32;
        xLenNoBits = 5;
        noRegs = 32;
        regFileNoBits = 5;
        break;
      case "RV32E":
        xLen = 32;
        xLenNoBits = 5;
        noRegs = 16;
        regFileNoBits = 4;
        abiFlags = 8;
        break;
      case "RV64I":
        xLen = 64;
        xLenNoBits = 6;
        noRegs = 32;
        regFileNoBits = 5;
        break;
      // Returning here skips option parsing, ABI validation and opcode setup, so no mnemonics are
      // registered for an unknown base.
      default:
        statement.putError("Architecture specified [%s] is invalid", architecture);
        return;
    }

    // Each repeated option adds ",NAME" to message; the leading comma is stripped when the error
    // is reported.
    String message = new String();
    boolean invalidOption = false;

    // Each pass takes the text up to the next comma. For "M,A" the first pass gives param "M" and
    // leaves "A", the second gives "A" and leaves "". An empty item, as in "M,,A", yields param ""
    // which reaches the default case and is reported as invalid; a trailing comma just ends the
    // loop.
    while(option.length() > 0) {
      separator = option.indexOf(',');
      if (separator == -1) {
        param = option;
        option = "";
      }
      else {
        param = option.substring(0, separator);
        option = option.substring(separator+1);
      }
      // Every case sets its flag even when it was already set; a repeat only adds the name to
      // message, and parsing goes on so all repeats are collected.
      switch (param) {
        case "A" :
          if (aExt) {
            message += "," + param;
          }
          aExt = true;
          break;
        case "C" :
          if (cExt) {
            message += "," + param;
          }
          cExt = true;
          // Bit 1 of the processor flags marks that the C option was given.
          abiFlags |= 1;
          break;
        case "D" :
          if (dExt) {
            message += "," + param;
          }
          // The widest of F, D and Q sets fLen, whatever their order, so "F,D" gives 64.
          fLen = Math.max(fLen, 64);
          fLenNoBits = Math.max(fLenNoBits, 6);
          dExt = true;
          break;
        case "F" :
          if (fExt) {
            message += "," + param;
          }
          fLen = Math.max(fLen, 32);
          fLenNoBits = Math.max(fLenNoBits, 5);
          fExt = true;
          break;
        case "M" :
          if (mExt) {
            message += "," + param;
          }
          mExt = true;
          break;
        case "N" :
          if (nExt) {
            message += "," + param;
          }
          nExt = true;
          break;
        case "Q" :
          if (qExt) {
            message += "," + param;
          }
          // Q raises fLen to 128 and fLenNoBits to 7 whatever D or F came before.
          fLen = Math.max(fLen, 128);
          fLenNoBits = Math.max(fLenNoBits, 7);
          qExt = true;
          break;
        case "S" :
          if (sExt) {
            message += "," + param;
          }
          sExt = true;
          break;
        case "ZTSO" :
          if (zTsoExt) {
            message += "," + param;
          }
          zTsoExt = true;
          // Bit 16 of the processor flags marks the ZTSO option.
          abiFlags |= 16;
          break;
        case "ZICSR" :
          if (zicsrExt) {
            message += "," + param;
          }
          zicsrExt = true;
          break;
        case "ZIFENCEI" :
          if (zifenceiExt) {
            message += "," + param;
          }
          zifenceiExt = true;
          break;
        // The error is issued at once and the loop continues, so every unknown option is reported
        // before construction stops.
        default :
          statement.putError("Architectural option [%s] is invalid", param);
          invalidOption = true;
      }
    }

    // Wider floating point extensions imply the narrower ones
    if (qExt) {
      // The implications run after the loop, so "Q" alone ends with dExt, fExt and zicsrExt all
      // true and opCodeSetup registers the D, F and CSR instructions as well. fLen was already set
      // to the widest option during the loop.
      dExt = true;
    }
    if (dExt) {
      fExt = true;
    }
    if (fExt) {
      zicsrExt = true;
    }

    // Repeated options are reported first and stop construction. Invalid options have already been
    // reported inside the loop and stop it next.
    if (message.length() > 0) {
      // All repeats are reported in one error; for "M,A,M,M" message is ",M,M" and the text shows
      // "M,M".
      statement.putError("These options [%s] have been specified multiple times", message.substring(1));
      return;
    }

    if (invalidOption) {
      return;
    }

    // useCExtension is the switch that processors test, kept apart from cExt so C.SUSPEND can turn
    // compressed encoding off while cExt still records that C was configured.
    useCExtension = cExt;

    // Each ABI sets its float width and flag bits and checks the hardware, but a mismatch only
    // reports an error and does not return, so the Abi object and the opcode table are still
    // built. Only an unknown ABI name stops construction. abiFLen chosen here later sizes the
    // float save area and the abiFLen values in getEnv.
    abiSpec = abiSpec.toUpperCase();
    switch(abiSpec) {
      case "ILP32":
        // The 32-register test rejects the RV32E base for ILP32.
        if ((noRegs != 32) || (xLen != 32)) {
          statement.putError("Harware configuration does not support abi [%s]", abiSpec);
        }
        break;
      case "ILP32F":
        abiFlags |= 2;
        abiFLen = 32;
        // fLen below 32 means no F, D or Q option was given, so a float ABI is refused.
        if ((noRegs != 32) || (xLen != 32) || (fLen < 32)) {
          statement.putError("Harware configuration does not support abi [%s]", abiSpec);
        }
        break;
      case "ILP32D":
        abiFlags |= 4;
        abiFLen = 64;
        if ((noRegs != 32) || (xLen != 32) || (fLen < 64)) {
          statement.putError("Harware configuration does not support abi [%s]", abiSpec);
        }
        break;
      case "ILP32E":
        // Only a 16-register base, which only RV32E sets, matches ILP32E.
        if (noRegs != 16) {
          statement.putError("Harware configuration does not match abi [%s]", abiSpec);
        }
        break;
      case "LP64":
        if (xLen != 64) {
          statement.putError("Harware configuration does not support abi [%s]", abiSpec);
        }
        break;
      case "LP64F":
        abiFlags |= 2;
        abiFLen = 32;
        if ((xLen != 64) || (fLen < 32)) {
          statement.putError("Harware configuration does not support abi [%s]", abiSpec);
        }
        break;
      case "LP64D":
        abiFlags |= 4;
        abiFLen = 64;
        if ((xLen != 64) || (fLen < 64)) {
          statement.putError("Harware configuration does not support abi [%s]", abiSpec);
        }
        break;
      case "LP64Q":
        // LP64Q sets both bits 2 and 4 of the processor flags.
        abiFlags |= 6;
        abiFLen = 128;
        if ((xLen != 64) || (fLen < 128)) {
          statement.putError("Harware configuration does not support abi [%s]", abiSpec);
        }
        break;
      default:
        statement.putError("Abi [%s] is invalid", abiSpec);
        return;
    }

    // this.new makes the Abi an inner instance, so its getters read xLen, fLen, noRegs and abiFLen
    // from this object live rather than copying them; its relocation map is built during this call
    // with xLen already set.
    abi = this.new Abi(statement, abiSpec, abiFlags);
    if (abi == null) {
      return;
    }

    // os is only shown in the getDetails report.
    os = osId.toUpperCase();

    // opCodeSetup must come last because it tests the extension flags and xLen and passes the
    // current xLenNoBits into the shift processors as a fixed value.
    opCodeSetup(processOpCode);
  }

  @Override
  public boolean verifyArchitecture(DVStatements.Statement statement, String value) {
    // The comparison is exact and case-sensitive; any other text reports the configuration
    // mismatch and returns false.
    if (value.equals("RISCV")) {
      return true;
    }
    else {
      return statement.putErrorFalse("Architecture mismatch due to configuration error\n" +
                             "Architecture requested [%s] does not match [RISCV] loaded architecture Java Class", value);
    }
  }

  @Override
  public String getExtension() { return extension; }

  @Override
  public boolean verifyExtension(DVStatements.Statement statement, String extension) { return false; }
  @Override
  public DVAbi getAbi() {
    return abi;
  }

  @Override
  public String getHexCodeHeader() {
    // getHexCodeLength returns this header's character count, so changing the header text changes
    // the reported hex column width too.
    return "--CODE-----------";
  }

  @Override
  public int getHexCodeLength() {
    return getHexCodeHeader().length();
  }

  // Warn about branches whose target is an unconditional branch in the same section
  @Override
  public void postProcess() {
    // Each recorded branch looks up the list of branches recorded at its own target offset. When
    // one of those is an unconditional jump at that offset in the same section, the source branch
    // gets a warning naming the jump's first line. For example a BEQ at 0x10 targeting 0x40, with
    // a JAL recorded at 0x40, warns on the BEQ; a JAL to a JAL warns too.
    branchStmtList.forEach((k, l) -> {
      for (BranchStmt bs: l) {
        LinkedList<BranchStmt> flagList = branchStmtList.get(bs.toOffset);
        if (flagList != null) {
          for (BranchStmt flagStmt: flagList) {
            // Sections are compared by reference, so both statements must belong to the same
            // section object.
            if (!flagStmt.conditional && bs.toOffset.equals(flagStmt.owner.getOffset()) && (bs.owner.getOwnerSection() == flagStmt.owner.getOwnerSection())) {
              bs.owner.putWarning("Branch To Branch detected\n" +
                                  "Branching to unconditional branch in statement [%s]",
                                  flagStmt.owner.getFirstLineNumber());
            }
          }
        }
      }
    });
    // postProcess ends each code generation pass: the next pass records branches and register
    // updates afresh, and starts with compressed encodings allowed again if C was specified.
    branchStmtList.clear();
    // A new array, rather than clearing the old one, gives every register the not-updated state
    // for the next pass.
    regUpdateFlags = new boolean[64];
    useCExtension = cExt;
  }

  private int xLen = 0;		// Register size in bits = 32, 64 or 128
  /**
   * Number of integer registers, 16 or 32; reported by getEnv and getDetails.
   */
  private int noRegs = 0;
  private int xLenNoBits = 0;	// Number of available immediate value bits for shift amount
  /**
   * Register number width handed to every DVUtil.getRegister call and used by verifyBaseRegister:
   * 4 bits for RV32E, otherwise 5.
   */
  private int regFileNoBits = 0;
  private int fLenNoBits = 0;
  /**
   * Width of the widest float option given, 0 when none; the ABI checks compare against it and
   * getEnv reports 32 float registers whenever it is nonzero.
   */
  private int fLen = 0;
  /**
   * Float width implied by the chosen ABI, 0 for integer-only ABIs; FREGSAVE reserves abiFLen / 8
   * bytes.
   */
  private int abiFLen = 0;
  private boolean mExt = false;	// Integer multiply/divide instructions
  private boolean aExt = false;	// Atomic
  private boolean cExt = false;                        // --> true if C extension available
  private boolean dExt = false;	// Double precision FP
  private boolean fExt = false;	// Single precision FP
  private boolean nExt = false;	// User level interrupts
  private boolean qExt = false;	// Quad precision FP
  private boolean zTsoExt = false;
  private boolean sExt = false;	// Supervisor instructions
  private boolean zicsrExt = false;	// Control/Status register
  private boolean zifenceiExt = false;	// FENCE.I
  /**
   * Text after the second colon of the architecture string, upper-cased, or null when absent.
   */
  private String extension = null;
  private DVAbi abi = null;
  private String os = null;
  /**
   * Keyed by upper-case mnemonic or directive name; filled once by opCodeSetup and read by
   * getOpCodeProcessor.
   */
  private final HashMap<String,DVOpCodeProcessor> processOpCode = new HashMap<>();
  /**
   * Tested by every processor before trying a compressed form; C.SUSPEND clears it, while C.RESUME
   * and postProcess set it back to cExt.
   */
  private boolean useCExtension;

  /*
   * Per-register update flags (32 integer registers followed by 32 float registers) and the
   * branch statements recorded by their statement offset.
   */
  private boolean[] regUpdateFlags = new boolean[64];
  /**
   * The key is the offset of the branch statement itself; the stored BranchStmt holds the target.
   * Statements sharing an offset append to the same list.
   */
  private HashMap<BigInteger, LinkedList<BranchStmt>> branchStmtList = new HashMap<>();

  /**
   * One recorded branch or jump: the statement that issued it, the absolute target (statement
   * offset plus PC-relative immediate) and whether it was a conditional B-format branch (true) or
   * a JAL (false).
   */
  private class BranchStmt {
    private final DVStatements.Statement owner;
    private final BigInteger toOffset;
    private final boolean conditional;

    private BranchStmt(DVStatements.Statement owner, BigInteger toOffset, boolean conditional) {
      this.owner = owner;
      this.toOffset = toOffset;
      this.conditional = conditional;
    }
  }

  /**
   * Register values that a destination operand may not take; passing it to DVUtil.getRegister
   * rejects register 0 as an integer destination.
   */
  private static final BigInteger[] destRegExclList = {
      BigInteger.ZERO
  };

  // Format processing types for the opcodes that need special processing 
  private static enum RFormatType {
      NORMAL,				// normal processing
      CONST_SRC2REG,		// src2Reg constant, FP reg 0 default
      ZERO_DESTREG,		// dstReg = zero enforced
      ZERO_DESTREG_OK,	// dstReg zero allowed
      FBOOLEAN,			// destReg is fLoat
      RM,					// Rounding mode in bits 12..14
      CONST_SRC2REG_RM
  }

  // Format processing types for the opcodes that need special processing 
  public static enum IFormatType {
      NORMAL,			// normal processing
      CONDITIONAL,	// instruction exist for 64 and 128 bit bases only
      IMM_NOT_ZERO,	// constant not zero enforced for FENCE (R0 valid as register)
      FLOAT_REG		// dst register is float
  }
  /**
   * SFormat uses CONDITIONAL the same way as IFormat (COND keyword, zero length estimate) and
   * FLOAT_REG to test the float half of the update flags.
   */
  public static enum SFormatType {
      NORMAL,				// normal processing
      CONDITIONAL,		// instruction exist for 64 and 128 bit bases only
      FLOAT_REG			// srcReg2 is float
  }

  /**
   * ZERO_DESTREG drops the destination operand: rd is encoded as 0 and the immediate becomes
   * operand 0.
   */
  private enum UFormatType {
    NORMAL,
    ZERO_DESTREG
  }

  // Immediate types that can be used
  private static final EnumSet<DVUtil.ImmType> immInt = EnumSet.of(
      DVUtil.ImmType.INTEGER);
  /**
   * Accepts a plain integer or an external symbol that is resolved through relocations.
   */
  private static final EnumSet<DVUtil.ImmType> immIntExt = EnumSet.of(
      DVUtil.ImmType.INTEGER,
      DVUtil.ImmType.EXTERNAL);
  /**
   * Adds base-plus-displacement operands, which carry their own base register in the parsed
   * immediate.
   */
  private static final EnumSet<DVUtil.ImmType> immIntExtBaseDsp = EnumSet.of(
      DVUtil.ImmType.INTEGER,
      DVUtil.ImmType.EXTERNAL,
      DVUtil.ImmType.BASEDSP);	
  private static final EnumSet<DVUtil.ImmType> immIntBaseDsp = EnumSet.of(DVUtil.ImmType.INTEGER, DVUtil.ImmType.BASEDSP);
  /**
   * Integer or PC-relative operands, used by conditional branches, which cannot take an external
   * symbol.
   */
  private static final EnumSet<DVUtil.ImmType> immIntPCRel    = EnumSet.of(DVUtil.ImmType.INTEGER, DVUtil.ImmType.PCREL);
  /**
   * Used by the U and J formats, which accept integers, PC-relative values and relocated external
   * symbols.
   */
  private static final EnumSet<DVUtil.ImmType> immIntExtPCRel = EnumSet.of(DVUtil.ImmType.INTEGER,
                                                                           DVUtil.ImmType.EXTERNAL, DVUtil.ImmType.PCREL);

  /**
   * Created once by the outer constructor; its getters read the enclosing configuration fields
   * live.
   */
  public class Abi extends DVAbi {

    private Abi(DVStatements.Statement statement, String abiName, int abiFlags) {
      this.abiName = abiName;
      this.processorFlags = abiFlags;
    }

    @Override
    public String getEnv() {
      // For RV64I with D and LP64D the text is
      // abiNoRegs=32;abiNoFRegs=32;abiXLen=64;abiFLen=64;abiWLen=8;abiFWLen=8;abiWID="D";abiFWID="D";.
      // Word ids map 32 to W, 64 to D and any other width to Q; the float id is empty for
      // integer-only ABIs.
      return String.format("abiNoRegs=%d;abiNoFRegs=%d;abiXLen=%d;abiFLen=%d;abiWLen=%d;abiFWLen=%d;abiWID=\"%s\";abiFWID=\"%s\";",
                           noRegs,
                           (fLen == 0 ? 0 : 32),
                           xLen,
                           abiFLen,
                           xLen >> 3,
                           abiFLen >> 3,
                           (xLen == 32 ? "W" : (xLen == 64) ? "D" : "Q"),
                           (abiFLen ==  0 ? "" : (abiFLen == 32 ? "S" : (abiFLen == 64 ? "D" : "Q"))));
    }

    @Override
    public String getDetails() {
      // Building the report empties branchStmtList, so calling it after a pass has recorded
      // branches and before postProcess drops that pass's branch-to-branch warnings.
      branchStmtList.clear();
      return String.format("Architecture is................................. RISCV\n" +
                               "Number of registers............................. %d\n" +
                               "Register bit length (XLEN)...................... %d\n" +
                               "Number of floating registers.................... %d\n" +
                               "Floating register bit length (FLEN)............. %d\n" +
                               "(A) atomic extension............................ %s\n" +
                               "(C) two byte opCode encoding extension.......... %s\n" +
                               "(M) integer multiply/divide extension........... %s\n" +
                               "(N) user level interrupt extension.............. %s\n" +
                               "(ZTSO) total store ordering..................... %s\n" +
                               "(ZICSR) control/status registers extension...... %s\n" +
                               "(ZIFENCEI) instruction fetch fence extension.... %s\n" +
                               "ABI............................................. %s\n" +
                               "Operating System................................ %s",
                           noRegs,
                           xLen,
                           (fLen == 0 ? 0 : 32),
                           fLen,
                           (aExt ? "Used" : "Not Used"),
                           (cExt ? "Used" : "Not Used"),
                           (mExt ? "Used" : "Not Used"),
                           (nExt ? "Used" : "Not Used"),
                           (zTsoExt ? "Used" : "Not Used"),
                           (zicsrExt ? "Used" : "Not Used"),
                           (zifenceiExt ? "Used" : "Not Used"),
                           abiName,
                           (os != null ? os : "Not Specified"));
    }

    @Override
    public boolean verifySectionType(BigInteger st) {
      return DVUtil.verifySectionType(st);
    }

    @Override
    public boolean verifySectionAttribute(BigInteger sa) {
      return DVUtil.verifySectionAttribute(sa);
    }

    @Override
    public boolean verifyExternalSymbolBind(BigInteger bind) {
      return DVUtil.verifyExternalSymbolBind(bind);
    }

    @Override
    public boolean verifyExportedSymbolBind(BigInteger bind) {
      return DVUtil.verifyExportedSymbolBind(bind);
    }

    @Override
    public boolean verifySymbolType(BigInteger type) {
      return DVUtil.verifySymbolType(type);
    }

    @Override
    public boolean verifyBaseRegister(BigInteger reg) {
      // Accepts 0 up to 2^regFileNoBits - 1, so 0..15 on RV32E and 0..31 otherwise; negative
      // values fail the first test.
      return (reg.compareTo(BigInteger.ZERO) >= 0) && (reg.bitLength() <= regFileNoBits);
    }

    @Override
    public RelocationID getRelocationID(DVStatements.Statement s, String name, String exception, boolean first) {
      // This overload reports an error and returns null for every call.
      s.putError("Software error - getRelocationID called with unsupported arguments");
      return null;
    }

    @Override
    public RelocationID[] getRelocationID(DVStatements.Statement statement, String reloc, String format) {

      if (reloc == null) {
        statement.putError("No relocation type has been provided for external symbol");
        return null;
      }

      if (!reloc.startsWith("@")) {
        statement.putError("Relocation type [%s] does not start with '@' character", reloc);
        return null;
      }
      // split takes a regular expression, so the dot matches any single character followed by '@';
      // "_PCREL_HI20.@_CALL" yields "_PCREL_HI20" and "_CALL".
      String[] specs = reloc.substring(1).split(".@");
      RelocationID[] relocationList = new RelocationID[specs.length];

      for (int x = 0; x < specs.length; x++) {
        String spec = specs[x];
        RelocationEntry r = relocationMap.get(spec.toUpperCase());
        if (r != null) {
          if (r.format.equals(format.toUpperCase())) {
            // The name keeps the spec as written, so "@_hi20" becomes "R_RISCV_hi20" although the
            // lookup matched "_HI20".
            relocationList[x] = new RelocationID(r.id, "R_RISCV" + spec);
          }
          else {
            statement.putError("Relocation type [" + spec + "] is not supported for format [" + format + "]");
            return null;
          }
        }
        else {
          statement.putError("Relocation type [" + spec + "] is not supported");
          return null;
        }
      }

      return relocationList;
    }

    /**
     * Maps each relocation suffix to its instruction format and numeric id. The two word-sized
     * entries whose width follows the base use "WORD_" plus xLen, e.g. WORD_64 on RV64I, so they
     * match only data of that width.
     */
    private HashMap<String, RelocationEntry> getRelocationMap() {
      HashMap<String, RelocationEntry> relocationMap = new HashMap<>();
      relocationMap.put("_32", new RelocationEntry("WORD_32", 1));
      relocationMap.put("_64", new RelocationEntry("WORD_64", 2));
      relocationMap.put("_RELATIVE", new RelocationEntry("WORD_" + Integer.toString(xLen), 3));
      relocationMap.put("_JUMP_SLOT", new RelocationEntry("WORD_" + Integer.toString(xLen), 5));
      relocationMap.put("_TLS_DTPMOD32", new RelocationEntry("WORD_32", 6));
      relocationMap.put("_TLS_DTPMOD64", new RelocationEntry("WORD_64", 7));
      relocationMap.put("_TLS_DTPREL32", new RelocationEntry("WORD_32", 8));
      relocationMap.put("_TLS_DTPREL64", new RelocationEntry("WORD_64", 9));
      relocationMap.put("_TLS_TPREL32", new RelocationEntry("WORD_32", 10));
      relocationMap.put("_TLS_TPREL64", new RelocationEntry("WORD_64", 11));
      relocationMap.put("_JAL", new RelocationEntry("J", 17));
      relocationMap.put("_CALL", new RelocationEntry("U", 18));
      relocationMap.put("_CALL_PLT", new RelocationEntry("U", 19));
      relocationMap.put("_GOT_HI20", new RelocationEntry("U", 20));
      relocationMap.put("_TLS_GOT_HI20", new RelocationEntry("U", 21));
      relocationMap.put("_TLS_GD_HI20", new RelocationEntry("U", 22));
      relocationMap.put("_PCREL_HI20", new RelocationEntry("U", 23));
      relocationMap.put("_PCREL_LO12_I", new RelocationEntry("I", 24));
      relocationMap.put("_PCREL_LO12_S", new RelocationEntry("S", 25));
      relocationMap.put("_HI20", new RelocationEntry("U", 26));
      relocationMap.put("_LO12_I", new RelocationEntry("I", 27));
      relocationMap.put("_LO12_S", new RelocationEntry("S", 28));
      relocationMap.put("_TPREL_HI20", new RelocationEntry("U", 29));
      relocationMap.put("_TPREL_LO12_I", new RelocationEntry("I", 30));
      relocationMap.put("_TPREL_LO12_S", new RelocationEntry("S", 31));
      relocationMap.put("_GPREL_I", new RelocationEntry("I", 47));
      relocationMap.put("_GPREL_S", new RelocationEntry("S", 48));
      relocationMap.put("_TPREL_I", new RelocationEntry("I", 49));
      relocationMap.put("_TPREL_S", new RelocationEntry("S", 50));
      relocationMap.put("_32_PCREL", new RelocationEntry("WORD_32", 57));
      return relocationMap;
    }

    /**
     * format is compared with the upper-cased format argument of getRelocationID; id is copied
     * into the RelocationID it returns.
     */
    class RelocationEntry {
      protected String format;
      protected int id;

      protected RelocationEntry(String format, int id) {
        this.format = format;
        this.id = id;
      }
    }

    /**
     * Field initialisers run when the Abi is constructed, after the outer constructor has set
     * xLen, so the width-dependent entries are fixed at that moment.
     */
    private final HashMap<String, RelocationEntry> relocationMap = getRelocationMap();

    @Override
    public int getElfBits() { return xLen; }

    @Override
    public int getAddrBits() { return xLen; }

    @Override
    public DVUtil.Endianness getElfEndianness() { return DVUtil.Endianness.LITTLE; }

    @Override
    public DVUtil.Endianness getDefaultEndianness() { return DVUtil.Endianness.LITTLE; }

    private final String abiName;

    @Override
    public int getOsAbi() { return 0; }

    @Override
    public int getAbiVersion() { return 1; }

    @Override
    public int getType() { return 1; }

    @Override
    public int getMachine() { return 0xf3; }

    @Override
    public int getVersion() { return 1; }

    /**
     * Holds the abiFlags word assembled by the outer constructor from the base, options and ABI.
     */
    @Override
    public int getProcessorFlags() { return processorFlags; }

    @Override
    public long getRelocationSectionAttributes() { return 64; }

    private final int processorFlags;
  }

  /**
   * Four-byte NOP word, and below it the two-byte compressed NOP, written by ALIGN padding.
   */
  private static final long noopCode = 0x0013;
  private static final long noopCodeC = 0x1;

	
	/**
	 * Process the C.SUSPEND directive.
	 */
	public class SuspendCExtension extends DVOpCodeProcessor 
	{
		/**
		 * Sets useCExtension to false whether or not cExt is set. After this, a later C.RESUME or
		 * the next pass (postProcess) turns it back on. The message depends on cExt.
		 */
		@Override
		public DVCode generateCode( final DVStatements.Statement statement ) {
			
			useCExtension = false;	// Use of C extension no longer allowed
			return new DVCode( null,	// No code generated
						null,			// No Text generated
						cExt ? "Use of C extension has been suspended" : "C extension not specified: directive ignored " );			
		}
		
		// The directive needs no section and takes no label
		@Override
	    public boolean getNeedSection(){ return false; }	
		@Override
	    public boolean getNoLabel(){ return true; } // has no label
	}
	
	/**
	 * Process the C.RESUME directive.
	 */
	public class ResumeCExtension extends DVOpCodeProcessor 
	{
		@Override
		public DVCode generateCode( final DVStatements.Statement statement ) {
			
			// Resuming cannot turn on compressed encodings when the C extension was not
			// configured. The non-short-circuit & is harmless here because both operands are
			// plain booleans.
			useCExtension = true & cExt;		// Use of C extension allowed again only if it was specified
			return new DVCode( null,	// No code generated
						null,			// No Text generated
						cExt ? "Use of C extension has been resumed" : "C extension not specified: directive ignored " );			
		}
		
		// The directive needs no section and takes no label
		@Override
	    public boolean getNeedSection(){ return false; }	
		@Override
	    public boolean getNoLabel(){ return true; } // has no label
	}
	
	
	/**
	 * Process the CLRREGFLAGS directive.
	 */
	public class ClearRegUpdateFlags extends DVOpCodeProcessor 
	{
		/**
		 * Text placed ahead of the confirmation line in the listing.
		 */
		private final String description;
		
		public ClearRegUpdateFlags( final String description ) {
			this.description = description;
		}
		
		@Override
		public DVCode generateCode( final DVStatements.Statement statement ) {
			// Replacing the array marks all 64 registers as not updated, so later COND loads and
			// stores are skipped and REGSAVE and FREGSAVE emit nothing until a register is written
			// again.
			regUpdateFlags = new boolean[ 64 ];
			return new DVCode( null, 
						description + "\n Regsiter upadate flags have been cleared" );			
		}
		
		/**
		 * Needs no section; getNoLabel is not overridden, unlike C.SUSPEND and C.RESUME.
		 */
		@Override
	    public boolean getNeedSection(){ return false; }	
	}
	
	
	/**
	 * Load opcode mapping table.
	 * 
	 * @param map not used, the table is loaded into processOpCode
	 */
	
	private void opCodeSetup( final HashMap<String,DVOpCodeProcessor> map) {

		/* Directives */
		processOpCode.put( "C.SUSPEND", new SuspendCExtension() );	// Removes C extension compress/expand for pseudocode 
		// Directives share the mnemonic table with instructions, so a directive name must not
		// collide with any instruction mnemonic.
		processOpCode.put( "C.RESUME", new ResumeCExtension() );	// resume C extension compress/expand for pseudocode 
		processOpCode.put( "CLRREGFLAGS", new ClearRegUpdateFlags("Clear update flags for all registers") ); 		// Clear register update flags
		// The save-area directives reserve zero-filled space only for a register already marked
		// updated in this pass.
		processOpCode.put( "REGSAVE", new RegSaveArea( "Conditional register save area" ) ); 		// Save Integer register area for pseudocode  
		processOpCode.put( "FREGSAVE", new FloatRegSaveArea( "Conditional register save area" ) ); 	// Save float register area for pseudocode  
		processOpCode.put( "ALIGN", new OpCodeAlign( "ALIGN: Align on specified boundary using NoOp codes" ) ); 
 
		
		/*
		 *  !!!!!!!!!!!!!!!!!!!! Base instruction processing !!!!!!!!!!!!!!!!!!!!
		 *
		 *   Instruction   Format  Opcode funct3 funct7 OR [ Description ] 
		 */
		
		processOpCode.put( "ILLEGAL", new NPFormat( 0b0000000000000000000000000000000L, 
						"ILLEGAL: Illegal operation", 0b0000000000000000L, "ILLEGAL -> C.ILLEGAL: Illegal operation" ) );
		// A UFormat mask is just the opcode; the destination and the upper immediate are ORed in
		// at generation time.
		processOpCode.put( "LUI", new UFormat(0b0110111, 	// LUI = 0110111
						"LUI: Load in RegD the sign extended Immediate value shifted left by 12 bits" ) );
		processOpCode.put( "AUIPC", new UFormat(0b0010111,	// AUIPC = 0010111
						"AUIPC: Add the sign extended Immediate value shifted left by 12 bits to "
							+ "the Program Counter and store result in RegD" ) );
		processOpCode.put( "JAL", new JFormat(0b1101111,	// JAL = 1101111 
						"JAL: Jump to PC relative sign extended Immediate shifted left by 1, and store link address in RegD" ) );
		// immIntExt lacks BASEDSP, so JALR takes its base register only from a sub-parameter of
		// operand 1, or defaults it to the destination.
		processOpCode.put( "JALR", new IFormat(0b1100111, 0b000,	// JALR = 1100111 
						immIntExt,
						"JALR: Jump to ( Reg1 + immediate ) address, and store link address in RegD" ) );  
		// A BFormat mask is the opcode plus funct3 at bits 14..12; BEQ gives 0x063 and BNE 0x1063.
		processOpCode.put( "BEQ", new BFormat(0b1100011, 0b000,	// BEQ = 1100011 
						"BEQ: Branch to PC relative signed extended Immediate multiplied by 2 if signed Reg1 == Reg2 (signed)" ) );	
		processOpCode.put( "BNE", new BFormat(0b1100011, 0b001,	// BNE = 1100011 
						"BNE: Branch to PC relative signed extended Immediate multiplied by 2 if Reg1 != Reg2 (signed)" ) );
		processOpCode.put( "BLT", new BFormat(0b1100011, 0b100,	// BLT = 1100011 
						"BLT: Branch to PC relative signed extended Immediate multiplied by 2 if Reg1 < Reg2 (signed)" ) );
		processOpCode.put( "BGE", new BFormat(0b1100011, 0b101,	// BGE = 1100011 
						"BGE: Branch to PC relative signed extended Immediate multiplied by 2 if Reg1 >= Reg2 (signed)" ) );
		processOpCode.put( "BLTU", new BFormat(0b1100011, 0b110,	// BLTU = 1100011 
						"BLTU: Branch to PC relative signed extended Immediate multiplied by 2 if Reg1 < Reg2 (unsigned)" ) );
		processOpCode.put( "BGEU", new BFormat(0b1100011, 0b111,	// BGEU = 1100011
						"BGEU: Branch to PC relative signed extended Immediate multiplied by 2 if Reg1 >= Reg2 (unsigned)" ) );
		processOpCode.put( "LB", new IFormat(0b0000011, 0b000,	// LB = 0000011 
						immIntExtBaseDsp,
						"LB: Load sign extended byte into RegD at Reg1 relative sign extended Immediate" ) );
		processOpCode.put( "LH", new IFormat(0b0000011, 0b001,	// LH = 0000011 
						immIntExtBaseDsp,
						"LH: Load sign extended half word into RegD at Reg1 relative sign extended Immediate" ) );
		// With CONDITIONAL, IFormat lets LW take the COND keyword and reports a zero length
		// estimate; LW is registered whatever xLen is.
		processOpCode.put( "LW", new IFormat(0b0000011, 0b010,	// LW = 0000011 
						immIntExtBaseDsp,
						EnumSet.of(IFormatType.CONDITIONAL),	// Only available in 64 and 128 bit mode
						"LW: Load sign extended (64 & 128 bits only) word into RegD at Reg1 relative sign extended Immediate" ) );
		processOpCode.put( "LBU", new IFormat(0b0000011, 0b100,	// LBU = 0000011 
						immIntExtBaseDsp,
						"LBU: Load zero extended byte into RegD at Reg1 relative sign extended Immediate" ) );
		processOpCode.put( "LHU", new IFormat(0b0000011, 0b101,	// LHU = 0000011 
						immIntExtBaseDsp,
						"LHU: Load zero extended half word into RegD at Reg1 relative sign extended Immediate" ) );
		processOpCode.put( "SB", new SFormat(0b0100011, 0b000,	// SB = 0100011 
						immIntExtBaseDsp,
						"SB: Store Reg2 low byte into Reg1 relative sign extended Immediate memory address" ) );
		processOpCode.put( "SH", new SFormat(0b0100011, 0b001,	// SH = 0100011 
						immIntExtBaseDsp,
						"SH: Store Reg2 low half word into Reg1 relative sign extended Immediate memory address" ) );
		processOpCode.put( "SW", new SFormat(0b0100011, 0b010,	// SW = 0100011 
						immIntExtBaseDsp,
						EnumSet.of(SFormatType.CONDITIONAL),	// Only available in 64 and 128 bit mode
						"SW: Store Reg2 word into Reg1 relative sign extended Immediate memory address" ) );
		processOpCode.put( "ADDI", new IFormat(0b0010011, 0b000,	// ADDI = 0010011
						immIntExtBaseDsp,
						"ADDI: Add sign extended Immediate to Reg1 and store result into RegD" ) );
		// immInt allows only plain integers, so SLTI and the logical immediates accept no symbols
		// or base registers.
		processOpCode.put( "SLTI", new IFormat(0b0010011, 0b010,	// SLTI = 0010011 
						immInt,
						"SLTI: Set RegD to 1 if Reg1 < Immediate (signed), set to zero otherwise" ) );
		processOpCode.put( "SLTIU", new IFormat(0b0010011, 0b011,	// SLTIU = 0010011 
						immInt,
						"SLTIU: Set RegD to 1 if Reg1 < Immediate (unsigned), set to zero otherwise" ) );
		processOpCode.put( "XORI", new IFormat(0b0010011, 0b100,	// XORI = 0010011 
						immInt,
						"XORI: Exclusive OR sign extended Immediate to Reg1 and store result into RegD" ) );
		processOpCode.put( "ORI", new IFormat(0b0010011, 0b110,	// ORI = 0010011 
						immInt,
						"ORI: OR sign extended Immediate to Reg1 and store result into RegD" ) );
		processOpCode.put( "ANDI", new IFormat(0b0010011, 0b111,	// ANDI = 0010011 
						immInt,
						"ANDI: AND sign extended Immediate to Reg1 and store result into RegD" ) );
		// The funct3 argument is shifted left by 12, so 0b000001 places funct3 1 for SLLI. For
		// SRAI the argument 0b1000000000000000101 puts bit 18 at bit 30 as well, giving mask
		// 0x40005013. xLenNoBits is copied now, when the table is built.
		processOpCode.put( "SLLI", new SHFormat(0b0010011, 0b000001,	// SLLI = 0010011
						xLenNoBits,
						"SLLI: Shift Logical Left Reg1 by the Shift Amount and store result in RegD" ) );
		processOpCode.put( "SRLI", new SHFormat(0b0010011, 0b000101,	// SRLI = 0010011 
						xLenNoBits,
						"SRLI: Shift Logical Right Reg1 by the Shift Amount and store result in RegD" ) );
		processOpCode.put( "SRAI", new SHFormat(0b0010011, 0b1000000000000000101,	// SRAI = 0010011 
						xLenNoBits,
						"SRAI: Shift Arithmetic Right Reg1 by the Shift Amount and store result in RegD" ) );
		// This constructor builds f7 << 25 | f3 << 12 | op, so SUB gives 0x40000033 and ADD gives
		// 0x00000033.
		processOpCode.put( "ADD", new RFormat(0b0110011, 0b000, 0b0000000,	// ADD = 0110011
						"ADD: Add Reg2 to Reg1 and store result in RegD" ) );	
		processOpCode.put( "SUB", new RFormat(0b0110011, 0b000, 0b0100000,	// SUB = 0110011
						"SUB: Subtract Reg2 from Reg1 and store result in RegD" ) );
		processOpCode.put( "SLL", new RFormat(0b0110011, 0b001, 0b0000000,	// SLL = 0110011 
						"SLL: Shift Logical Left Reg1 by the amount in Reg2 and store result in RegD" ) );
		processOpCode.put( "SLT", new RFormat(0b0110011, 0b010, 0b0000000,	// SLT = 0110011 
						"SLT: Set RegD to 1 if Reg1 < Reg2 (signed), set to zero otherwise" ) );
		processOpCode.put( "SLTU", new RFormat(0b0110011, 0b011, 0b0000000,	// SLTU = 0110011
						"SLT: Set RegD to 1 if Reg1 < Reg2 (unsigned), set to zero otherwise" ) );
		processOpCode.put( "XOR", new RFormat(0b0110011, 0b100, 0b0000000,	// XOR = 0110011 
						"XOR: Exclusive OR SReg1 with SReg2 and store result in RegD" ) );
		processOpCode.put( "SRL", new RFormat(0b0110011, 0b101, 0b0000000,	// SRL = 0110011
						"SRL: Shift Logical Right SReg1 by the Shift Amount in SReg2 and store result in RegD" ) );
		processOpCode.put( "SRA", new RFormat(0b0110011, 0b101, 0b0100000,	// SRA = 0110011
						"SRA: Shift Arithmetic Right Reg1 by the Shift Amount in SReg2 and store result in RegD" ) );
		processOpCode.put( "OR", new RFormat(0b0110011, 0b110, 0b0000000,	// OR = 0110011
						"OR: OR SReg1 with SReg2 and store result in RegD" ) );
		processOpCode.put( "AND", new RFormat(0b0110011, 0b111, 0b0000000,	// AND = 0110011
						"AND: AND SReg1 with SReg2 and store result in RegD" ) );
		// IMM_NOT_ZERO makes IFormat refuse a zero immediate and, for base-plus-displacement
		// operands, any nonzero register.
		processOpCode.put( "FENCE", new IFormat(0b0001111, 0b000,	// FENCE = 0001111
						immInt,
						EnumSet.of(IFormatType.IMM_NOT_ZERO),
						"FENCE: Synchronize memory read and write of this hart with other harts according to Immediate bits setting" ) );
		// An NPFormat mask is the whole instruction word; operands are not read.
		processOpCode.put( "ECALL", new NPFormat( 0b0000000000000000000001110011L,	// ECALL = 1110011 
						"ECALL: Invoke software interrup trap handler" ) );
		// The second word is the compressed form, emitted instead whenever useCExtension is on.
		processOpCode.put( "EBREAK", new NPFormat( 0b00000000000100000000000001110011L,	// EBREAK = 1110011 
						"EBREAK: Invoke software interrup trap handler", 0b1001000000000010L, 	// C.EBREAK
						"EBREAK -> C.EBREAK: Invoke debugger interrupt trap handler" ) );

		// !!!!!!!!!!!!!!!!!!!! Base instruction processing for 64 bit mode only !!!!!!!!!!!!!!!!!!!! 

		if( xLen >= 64 ) {
			// Registered only when xLen is at least 64, so on a 32-bit base these mnemonics are
			// not found by getOpCodeProcessor.
			processOpCode.put( "LWU", new IFormat(0b0000011, 0b110,	// LWU = 0000011 
						immIntExtBaseDsp,
						"LWU: Load zero extended word into RegD at Reg1 relative sign extended Immediate" ) );
			processOpCode.put( "LD", new IFormat(0b0000011, 0b011,	// LD = 0000011 
						immIntExtBaseDsp,
						EnumSet.of(IFormatType.CONDITIONAL), 	// Only available in 64 and 128 bit mode
						"LD: Load sign extended word into RegD at Reg1 relative sign extended Immediate" ) );
			processOpCode.put( "SD", new SFormat(0b0100011, 0b011,	// SD = 0100011 
						immIntExtBaseDsp,
						EnumSet.of(SFormatType.CONDITIONAL), 	// Only available in 64 and 128 bit mode
						"SD: Store Reg2 double word into Reg1 relative sign extended Immediate memory address" ) );
			// ADDIW takes the same operand forms as ADDI, including base-plus-displacement.
			processOpCode.put( "ADDIW", new IFormat(0b0011011, 0b000,	// ADDIW = 0011011 
						immIntExtBaseDsp,
						"ADDIW: Add sign extended Immediate to Reg1 low word and store sign extended result into RegD" ) );
			// Shift amount fixed at 5 bits instead of xLenNoBits, because only the low word is shifted.
			processOpCode.put( "SLLIW", new SHFormat(0b0011011, 0b000001,	// SLLIW = 0011011
						5,
						"SLLIW: Shift Logical Left Reg1 low word by the Shift Amount and store the result in RegD" ) );
			// The same shifted funct3 trick as SRLI and SRAI applies here with opcode 0011011.
			processOpCode.put( "SRLIW", new SHFormat(0b0011011, 0b000101,	// SRLIW = 0011011 
						5,
						"SRLIW: Shift Logical Right Reg1 low word by the Shift Amount and store the result in RegD" ) );
			processOpCode.put( "SRAIW", new SHFormat(0b0011011, 0b1000000000000000101,	// SRAIW = 0011011 
						5,
						"SRAIW: Shift Arithmetic Right Reg1 low word by the Shift Amount and store the result in RegD" ) );
			// Word operations reuse the R-format constructor with opcode 0111011; cRFormat turns
			// ADDW and SUBW into C.ADDW and C.SUBW.
			processOpCode.put( "ADDW", new RFormat(0b0111011, 0b000, 0b0000000,	// ADDW = 0111011 
						"ADDW: Add Reg2 low word to Reg1 and store sign extended result in RegD" ) );
			processOpCode.put( "SUBW", new RFormat(0b0111011, 0b000, 0b0100000,		// SUBW = 0111011 
						"SUBW: Subtract Reg2 low word from Reg1 low word and store sign extended result in RegD" ) );
			processOpCode.put( "SLLW", new RFormat(0b0111011, 0b001, 0b0000000,	// SLLW  = 0111011 
						"SLLW: Shift Logical Left Reg1 low word by the Shift Amount in Reg2 and store result in RegD" ) );
			processOpCode.put( "SRLW", new RFormat(0b0111011, 0b101, 0b0000000,	// SRLW = 0111011
						"SRLW: Shift Logical Right Reg1 low word by the Shift Amount in Reg2 and store result in RegD" ) );
			processOpCode.put( "SRAW", new RFormat(0b0111011, 0b101, 0b0100000,	// SRAW = 0111011 
						"SRAW: Shift Arithmetic Right Reg1 low word by the Shift Amount in Reg2 and store result in RegD" ) );
		}

		// !!!!!!!!!!!!!!!!!!!! Base "A" extension for Atomic instruction processing - 32 bit only !!!!!!!!!!!!!!!!!!!! 

		if( aExt ) {
			// All A instructions share this opcode; the width goes into funct3 and funct7 carries
			// the operation and its ordering bits.
			long amoOpcode = 0b0101111;	// Used for each 'A' R type instruction
			long amoWordWidth = 0b010;

			// This five-argument constructor fixes rs2 to 0 and marks the entry CONST_SRC2REG, so
			// only two operands are allowed. In f7 0b0001010 of LR.W.AQ bit 1 lands at bit 26 and
			// bit 0 at bit 25.
			processOpCode.put( "LR.W", new RFormat( amoOpcode, amoWordWidth, 0b0000000, 0b0001000,	// LR.W = 0101111
				"LR.W: Load Reserved word at address pointed by Reg1 into RegD sign extended") );
			processOpCode.put( "LR.W.AQ", new RFormat( amoOpcode, amoWordWidth, 0b0000000, 0b0001010,	// LR.W.AQ = 0101111
				"LR.W.AQ: Load Reserved word at address pointed by Reg1 into RegD sign extended - Aquire") );
			processOpCode.put( "LR.W.RL", new RFormat( amoOpcode, amoWordWidth, 0b0000000, 0b0001001,	// LR.W.RL = 0101111
				"LR.W.RL: Load Reserved word at address pointed by Reg1 into RegD sign extended - Release") );
			processOpCode.put( "LR.W.AQ.RL", new RFormat( amoOpcode, amoWordWidth, 0b0000000, 0b0001011,	// LR.W.AQ.RL = 0101111
				"LR.W.AQ.RL: Load Reserved word at address pointed by Reg1 into RegD sign extended - Aquire/Relase") );
			// Store-conditional takes three operands through the normal constructor; its
			// destination may not be register 0.
			processOpCode.put( "SC.W", new RFormat( amoOpcode, amoWordWidth, 0b0001100,	// SC.W = 0101111
				"CS.W: Store Conditional low word in Reg2 at address pointed by Reg1 and load success (zero) or failure (one) into RegD") );
			processOpCode.put( "SC.W.AQ", new RFormat( amoOpcode, amoWordWidth, 0b0001110,	// SC.W.AQ = 0101111
				"SC.W.AQ: Store Conditional low word in Reg2 at address pointed by Reg1 and load success (zero) or failure (one) into RegD - Aquire") );
			processOpCode.put( "SC.W.RL", new RFormat( amoOpcode, amoWordWidth, 0b0001101,	// SC.W.RL = 0101111
				"SC.W.RL: Store Conditional low word in Reg2 at address pointed by Reg1 and load success (zero) or failure (one) into RegD - Release") );
			processOpCode.put( "SC.W.AQ.RL", new RFormat( amoOpcode, amoWordWidth, 0b0001111,	// SC.W.AQ.RL = 0101111
				"SC.W.AQ.RL: Store Conditional low word in Reg2 at address pointed by Reg1 and load success (zero) or failure (one) into RegD - Aquire/Relase") );
			// ZERO_DESTREG_OK reads the destination without the exclusion list, so register 0 is
			// accepted as the destination of the AMO instructions.
			processOpCode.put( "AMOSWAP.W", new RFormat( amoOpcode, amoWordWidth, 0b0000100, RFormatType.ZERO_DESTREG_OK,	// AMOSWAP.W = 0101111
				"AMOSWAP.W: Atomic swap word in Reg2 with word at Reg1 address into RegD") );
			processOpCode.put( "AMOSWAP.W.AQ", new RFormat( amoOpcode, amoWordWidth, 0b0000110, RFormatType.ZERO_DESTREG_OK,	// AMOSWAP.W.AQ = 0101111
				"AMOSWAP.AQ.W: Atomic swap word in Reg2 with word at Reg1 address into RegD - Aquire") );
			processOpCode.put( "AMOSWAP.W.RL", new RFormat( amoOpcode, amoWordWidth, 0b0000101, RFormatType.ZERO_DESTREG_OK,	// AMOSWAP.W.RL = 0101111
				"AMOSWAP.RL.W: Atomic swap word in Reg2 with word at Reg1 address into RegD - Relase") );
			processOpCode.put( "AMOSWAP.W.AQ.RL", new RFormat( amoOpcode, amoWordWidth, 0b0000111, RFormatType.ZERO_DESTREG_OK,	// AMOSWAP.W.AQ.RL = 0101111
				"AMOSWAP.AQ.RL.W: Atomic load word at Reg1 address into RegD - Reg2 must be zero - Aquire/Release") );
			processOpCode.put( "AMOADD.W", new RFormat( amoOpcode, amoWordWidth, 0b0000000, RFormatType.ZERO_DESTREG_OK,	// AMOADD.W = 0101111
				"AMOADD.W: Atomic load/sign extend word at Reg1 address into RegD and store back Reg2+RegD") );
			processOpCode.put( "AMOADD.W.AQ", new RFormat( amoOpcode, amoWordWidth, 0b0000010, RFormatType.ZERO_DESTREG_OK,	// AMOADD.W.AQ = 0101111
				"AMOADD.AQ.W: Atomic load/sign extend word at Reg1 address into RegD and store back Reg2+RegD - Aquire") );
			processOpCode.put( "AMOADD.W.RL", new RFormat( amoOpcode, amoWordWidth, 0b0000001, RFormatType.ZERO_DESTREG_OK,	// AMOADD.W.RL = 0101111
				"AMOADD.RL.W: Atomic load/sign extend word at Reg1 address into RegD and store back Reg2+RegD - Relase") );
			processOpCode.put( "AMOADD.W.AQ.RL", new RFormat( amoOpcode, amoWordWidth, 0b0000011, RFormatType.ZERO_DESTREG_OK,	// AMOADD.W.AQ.RL = 0101111
				"AMOADD.AQ.RL.W: Atomic load/sign extend word at Reg1 address into RegD and store back Reg2+RegD - Aquire/Release") );			
			processOpCode.put( "AMOXOR.W", new RFormat( amoOpcode, amoWordWidth, 0b0010000, RFormatType.ZERO_DESTREG_OK,	// AMOXOR.W = 0101111
				"AMOXOR.W: Atomic load/sign extend word at Reg1 address into RegD and store back XOR(Reg2, RegD)") );
			processOpCode.put( "AMOXOR.W.AQ", new RFormat( amoOpcode, amoWordWidth, 0b0010010, RFormatType.ZERO_DESTREG_OK,	// AMOXOR.W.AQ = 0101111
				"AMOXOR.AQ.W: Atomic load/sign extend word at Reg1 address into RegD and store back XOR(Reg2, RegD) - Aquire") );
			processOpCode.put( "AMOXOR.W.RL", new RFormat( amoOpcode, amoWordWidth, 0b0010001, RFormatType.ZERO_DESTREG_OK,	// AMOXOR.W.RL = 0101111
				"AMOXOR.RL.W: Atomic load/sign extend word at Reg1 address into RegD and store back XOR(Reg2, RegD) - Relase") );
			processOpCode.put( "AMOXOR.W.AQ.RL", new RFormat( amoOpcode, amoWordWidth, 0b0010011, RFormatType.ZERO_DESTREG_OK,	// AMOXOR.W.AQ.RL = 0101111
				"AMOXOR.AQ.RL.W: Atomic load/sign extend word at Reg1 address into RegD and store back XOR(Reg2, RegD) - Aquire/Release") );
			processOpCode.put( "AMOAND.W", new RFormat( amoOpcode, amoWordWidth, 0b0110000, RFormatType.ZERO_DESTREG_OK,	// AMOAND.W = 0101111
				"AMOAND.W: Atomic load/sign extend word at Reg1 address into RegD and store back AND(Reg2, RegD)") );
			processOpCode.put( "AMOAND.W.AQ", new RFormat( amoOpcode, amoWordWidth, 0b0110010, RFormatType.ZERO_DESTREG_OK,	// AMOAND.W.AQ = 0101111
				"AMOAND.AQ.W: Atomic load/sign extend word at Reg1 address into RegD and store back AND(Reg2, RegD) - Aquire") );
			processOpCode.put( "AMOAND.W.RL", new RFormat( amoOpcode, amoWordWidth, 0b0110001, RFormatType.ZERO_DESTREG_OK,	// AMOAND.W.RL = 0101111
				"AMOAND.RL.W: Atomic load/sign extend word at Reg1 address into RegD and store back AND(Reg2, RegD) - Relase") );
			processOpCode.put( "AMOAND.W.AQ.RL", new RFormat( amoOpcode, amoWordWidth, 0b0110011, RFormatType.ZERO_DESTREG_OK,	// AMOAND.W.AQ.RL = 0101111
				"AMOAND.AQ.RL.W: Atomic load/sign extend word at Reg1 address into RegD and store back AND(Reg2, RegD) - Aquire/Release") );
			processOpCode.put( "AMOOR.W", new RFormat( amoOpcode, amoWordWidth, 0b0100000, RFormatType.ZERO_DESTREG_OK,	// AMOOR.W = 0101111
				"AMOOR.W: Atomic load/sign extend word at Reg1 address into RegD and store back OR(Reg2, RegD)") );
			processOpCode.put( "AMOOR.W.AQ", new RFormat( amoOpcode, amoWordWidth, 0b0100010, RFormatType.ZERO_DESTREG_OK,	// AMOOR.W.AQ = 0101111
				"AMOOR.AQ.W: Atomic load/sign extend word at Reg1 address into RegD and store back OR(Reg2, RegD) - Aquire") );
			processOpCode.put( "AMOOR.W.RL", new RFormat( amoOpcode, amoWordWidth, 0b0100001, RFormatType.ZERO_DESTREG_OK,	// AMOOR.W.RL = 0101111
				"AMOOR.RL.W: Atomic load/sign extend word at Reg1 address into RegD and store back OR(Reg2, RegD) - Relase") );
			processOpCode.put( "AMOOR.W.AQ.RL", new RFormat( amoOpcode, amoWordWidth, 0b0100011, RFormatType.ZERO_DESTREG_OK,	// AMOOR.W.AQ.RL = 0101111
				"AMOOR.AQ.RL.W: Atomic load/sign extend word at Reg1 address into RegD and store back OR(Reg2, RegD) - Aquire/Release") );
			processOpCode.put( "AMOMIN.W", new RFormat( amoOpcode, amoWordWidth, 0b1000000, RFormatType.ZERO_DESTREG_OK,	// AMOMIN.W = 0101111
				"AMOMIN.W: Atomic load/sign extend word at Reg1 address into RegD and store back signed MIN(Reg2, RegD)") );
			processOpCode.put( "AMOMIN.W.AQ", new RFormat( amoOpcode, amoWordWidth, 0b1000010, RFormatType.ZERO_DESTREG_OK,	// AMOMIN.W.AQ = 0101111
				"AMOMIN.AQ.W: Atomic load/sign extend word at Reg1 address into RegD and store back signed MIN(Reg2, RegD) - Aquire") );
			processOpCode.put( "AMOMIN.W.RL", new RFormat( amoOpcode, amoWordWidth, 0b1000001, RFormatType.ZERO_DESTREG_OK,	// AMOMIN.W.RL = 0101111
				"AMOMIN.RL.W: Atomic load/sign extend word at Reg1 address into RegD and store back signed MIN(Reg2, RegD) - Relase") );
			processOpCode.put( "AMOMIN.W.AQ.RL", new RFormat( amoOpcode, amoWordWidth, 0b1000011, RFormatType.ZERO_DESTREG_OK,	// AMOMIN.W.AQ.RL = 0101111
				"AMOMIN.AQ.RL.W: Atomic load/sign extend word at Reg1 address into RegD and store back signed MIN(Reg2, RegD) - Aquire/Release") );
			processOpCode.put( "AMOMAX.W", new RFormat( amoOpcode, amoWordWidth, 0b1010000, RFormatType.ZERO_DESTREG_OK,	// AMOMAX.W = 0101111
				"AMOMAX.W: Atomic load/sign extend word at Reg1 address into RegD and store back signed MAX(Reg2, RegD)") );
			processOpCode.put( "AMOMAX.W.AQ", new RFormat( amoOpcode, amoWordWidth, 0b1010010, RFormatType.ZERO_DESTREG_OK,	// AMOMAX.W.AQ = 0101111
				"AMOMAX.AQ.W: Atomic load/sign extend word at Reg1 address into RegD and store back signed MAX(Reg2, RegD) - Aquire") );
			processOpCode.put( "AMOMAX.W.RL", new RFormat( amoOpcode, amoWordWidth, 0b1010001, RFormatType.ZERO_DESTREG_OK,	// AMOMAX.W.RL = 0101111
				"AMOMAX.RL.W: Atomic load/sign extend word at Reg1 address into RegD and store back signed MAX(Reg2, RegD) - Relase") );
			processOpCode.put( "AMOMAX.W.AQ.RL", new RFormat( amoOpcode, amoWordWidth, 0b1010011, RFormatType.ZERO_DESTREG_OK,	// AMOMAX.W.AQ.RL = 0101111
				"AMOMAX.AQ.RL.W: Atomic load/sign extend word at Reg1 address into RegD and store back signed MAX(Reg2, RegD) - Aquire/Release") );
			processOpCode.put( "AMOMINU.W", new RFormat( amoOpcode, amoWordWidth, 0b1100000, RFormatType.ZERO_DESTREG_OK,	// AMOMINU.W = 0101111
				"AMOMINU.W: Atomic load/sign extend word at Reg1 address into RegD and store back unsigned MIN(Reg2, RegD)") );
			processOpCode.put( "AMOMINU.W.AQ", new RFormat( amoOpcode, amoWordWidth, 0b1100010, RFormatType.ZERO_DESTREG_OK,	// AMOMINU.W.AQ = 0101111
				"AMOMINU.AQ.W: Atomic load/sign extend word at Reg1 address into RegD and store back unsigned MIN(Reg2, RegD) - Aquire") );
			processOpCode.put( "AMOMINU.W.RL", new RFormat( amoOpcode, amoWordWidth, 0b1100001, RFormatType.ZERO_DESTREG_OK,	// AMOMINU.W.RL = 0101111
				"AMOMINU.RL.W: Atomic load/sign extend word at Reg1 address into RegD and store back unsigned MIN(Reg2, RegD) - Relase") );
			processOpCode.put( "AMOMINU.W.AQ.RL", new RFormat( amoOpcode, amoWordWidth, 0b1100011, RFormatType.ZERO_DESTREG_OK,	// AMOMINU.W.AQ.RL = 0101111
				"AMOMINU.AQ.RL.W: Atomic load/sign extend word at Reg1 address into RegD and store back unsigned MIN(Reg2, RegD) - Aquire/Release") );
			processOpCode.put( "AMOMAXU.W", new RFormat( amoOpcode, amoWordWidth, 0b1110000, RFormatType.ZERO_DESTREG_OK,	// AMOMAXU.W = 0101111
				"AMOMAXU.W: Atomic load/sign extend word at Reg1 address into RegD and store back unsigned MAX(Reg2, RegD)") );
			processOpCode.put( "AMOMAXU.W.AQ", new RFormat( amoOpcode, amoWordWidth, 0b1110010, RFormatType.ZERO_DESTREG_OK,	// AMOMAXU.W.AQ = 0101111
				"AMOMAXU.AQ.W: Atomic load/sign extend word at Reg1 address into RegD and store back unsigned MAX(Reg2, RegD) - Aquire") );
			processOpCode.put( "AMOMAXU.W.RL", new RFormat( amoOpcode, amoWordWidth, 0b1110001, RFormatType.ZERO_DESTREG_OK,	// AMOMAXU.W.RL = 0101111
				"AMOMAXU.RL.W: Atomic load/sign extend word at Reg1 address into RegD and store back unsigned MAX(Reg2, RegD) - Relase") );
			processOpCode.put( "AMOMAXU.W.AQ.RL", new RFormat( amoOpcode, amoWordWidth, 0b1110011, RFormatType.ZERO_DESTREG_OK,	// AMOMAXU.W.AQ.RL = 0101111
				"AMOMAX.AQ.RL.W: Atomic load/sign extend word at Reg1 address into RegD and store back unsigned MAX(Reg2, RegD) - Aquire/Release") );			
			
			// !!!!!!!!!!!!! Base "A" extension for 64 bit mode - atomic instruction processing !!!!!!!!!!!!! 

			if( xLen >= 64 ) {
				// Same encodings as the word forms, with width 011 in funct3.
				long amoDoubleWidth = 0b011;
				
				processOpCode.put( "LR.D", new RFormat( amoOpcode, amoDoubleWidth, 0b0000000, 0b0001000,	// LR.D = 0101111
					"LR.D: Load Reserved double word at address pointed by Reg1 into RegD sign extended") );
				processOpCode.put( "LR.D.AQ", new RFormat( amoOpcode, amoDoubleWidth, 0b0000000, 0b0001010,	// LR.D.AQ = 0101111
					"LR.D.AQ: Load Reserved double word at address pointed by Reg1 into RegD sign extended - Aquire") );
				processOpCode.put( "LR.D.RL", new RFormat( amoOpcode, amoDoubleWidth, 0b0000000, 0b0001001,	// LR.D.RL = 0101111
					"LR.D.RL: Load Reserved double word at address pointed by Reg1 into RegD sign extended - Release") );
				processOpCode.put( "LR.D.AQ.RL", new RFormat( amoOpcode, amoDoubleWidth, 0b0000000, 0b0001011,	// LR.D.AQ.RL = 0101111
					"LR.D.AQ.RL: Load Reserved double word at address pointed by Reg1 into RegD sign extended - Aquire/Relase") );
				processOpCode.put( "SC.D", new RFormat( amoOpcode, amoDoubleWidth, 0b0001100,	// SC.D = 0101111
					"CS.D: Store Conditional double word in Reg2 at address pointed by Reg1 and load success (zero) or failure (one) into RegD") );
				processOpCode.put( "SC.D.AQ", new RFormat( amoOpcode, amoDoubleWidth, 0b0001110,	// SC.D.AQ = 0101111
					"SC.D.AQ: Store Conditional double word in Reg2 at address pointed by Reg1 and load success (zero) or failure (one) into RegD - Aquire") );
				processOpCode.put( "SC.D.RL", new RFormat( amoOpcode, amoDoubleWidth, 0b0001101,	// SC.D.RL = 0101111
					"SC.D.RL: Store Conditional double word in Reg2 at address pointed by Reg1 and load success (zero) or failure (one) into RegD - Release") );
				processOpCode.put( "SC.D.AQ.RL", new RFormat( amoOpcode, amoDoubleWidth, 0b0001111,	// SC.D.AQ.RL = 0101111
					"SC.D.AQ.RL: Store Conditional double word in Reg2 at address pointed by Reg1 and load success (zero) or failure (one) into RegD - Aquire/Relase") );
				processOpCode.put( "AMOSWAP.D", new RFormat( amoOpcode, amoDoubleWidth, 0b0000100, RFormatType.ZERO_DESTREG_OK,	// AMOSWAP.D = 0101111
					"AMOSWAP.D: Atomic swap word in Reg2 with word at Reg1 address into RegD") );
				processOpCode.put( "AMOSWAP.D.AQ", new RFormat( amoOpcode, amoDoubleWidth, 0b0000110, RFormatType.ZERO_DESTREG_OK,	// AMOSWAP.D.AQ = 0101111
					"AMOSWAP.AQ.D: Atomic swap word in Reg2 with word at Reg1 address into RegD - Aquire") );
				processOpCode.put( "AMOSWAP.D.RL", new RFormat( amoOpcode, amoDoubleWidth, 0b0000101, RFormatType.ZERO_DESTREG_OK,	// AMOSWAP.D.RL = 0101111
					"AMOSWAP.RL.D: Atomic swap word in Reg2 with word at Reg1 address into RegD - Relase") );
				processOpCode.put( "AMOSWAP.D.AQ.RL", new RFormat( amoOpcode, amoDoubleWidth, 0b0000111, RFormatType.ZERO_DESTREG_OK,	// AMOSWAP.D.AQ.RL = 0101111
					"AMOSWAP.AQ.RL.D: Atomic swap word in Reg2 with word at Reg1 address into RegD - Aquire/Release") );
				processOpCode.put( "AMOADD.D", new RFormat( amoOpcode, amoDoubleWidth, 0b0000000, RFormatType.ZERO_DESTREG_OK,	// AMOADD.D = 0101111
					"AMOADD.D: Atomic load/sign extend double word at Reg1 address into RegD and store back Reg2+RegD") );
				processOpCode.put( "AMOADD.D.AQ", new RFormat( amoOpcode, amoDoubleWidth, 0b0000010, RFormatType.ZERO_DESTREG_OK,	// AMOADD.D.AQ = 0101111
					"AMOADD.AQ.D: Atomic load/sign extend double word at Reg1 address into RegD and store back Reg2+RegD - Aquire") );
				processOpCode.put( "AMOADD.D.RL", new RFormat( amoOpcode, amoDoubleWidth, 0b0000001, RFormatType.ZERO_DESTREG_OK,	// AMOADD.D.RL = 0101111
					"AMOADD.RL.D: Atomic load/sign extend double word at Reg1 address into RegD and store back Reg2+RegD - Relase") );
				processOpCode.put( "AMOADD.D.AQ.RL", new RFormat( amoOpcode, amoDoubleWidth, 0b0000011, RFormatType.ZERO_DESTREG_OK,	// AMOADD.D.AQ.RL = 0101111
					"AMOADD.AQ.RL.D: Atomic load/sign extend double word at Reg1 address into RegD and store back Reg2+RegD - Aquire/Release") );			
				processOpCode.put( "AMOXOR.D", new RFormat( amoOpcode, amoDoubleWidth, 0b0010000, RFormatType.ZERO_DESTREG_OK,	// AMOXOR.D = 0101111
					"AMOXOR.D: Atomic load/sign extend double word at Reg1 address into RegD and store back XOR(Reg2, RegD)") );
				processOpCode.put( "AMOXOR.D.AQ", new RFormat( amoOpcode, amoDoubleWidth, 0b0010010, RFormatType.ZERO_DESTREG_OK,	// AMOXOR.D.AQ = 0101111
					"AMOXOR.AQ.D: Atomic load/sign extend double word at Reg1 address into RegD and store back XOR(Reg2, RegD) - Aquire") );
				processOpCode.put( "AMOXOR.D.RL", new RFormat( amoOpcode, amoDoubleWidth, 0b0010001, RFormatType.ZERO_DESTREG_OK,	// AMOXOR.D.RL = 0101111
					"AMOXOR.RL.D: Atomic load/sign extend double word at Reg1 address into RegD and store back XOR(Reg2, RegD) - Relase") );
				processOpCode.put( "AMOXOR.D.AQ.RL", new RFormat( amoOpcode, amoDoubleWidth, 0b0010011, RFormatType.ZERO_DESTREG_OK,	// AMOXOR.D.AQ.RL = 0101111
					"AMOXOR.AQ.RL.D: Atomic load/sign extend double word at Reg1 address into RegD and store back XOR(Reg2, RegD) - Aquire/Release") );
				processOpCode.put( "AMOAND.D", new RFormat( amoOpcode, amoDoubleWidth, 0b0110000, RFormatType.ZERO_DESTREG_OK,	// AMOAND.D = 0101111
					"AMOAND.D: Atomic load/sign extend double word at Reg1 address into RegD and store back AND(Reg2, RegD)") );
				processOpCode.put( "AMOAND.D.AQ", new RFormat( amoOpcode, amoDoubleWidth, 0b0110010, RFormatType.ZERO_DESTREG_OK,	// AMOAND.D.AQ = 0101111
					"AMOAND.AQ.D: Atomic load/sign extend double word at Reg1 address into RegD and store back AND(Reg2, RegD) - Aquire") );
				processOpCode.put( "AMOAND.D.RL", new RFormat( amoOpcode, amoDoubleWidth, 0b0110001, RFormatType.ZERO_DESTREG_OK,	// AMOAND.D.RL = 0101111
					"AMOAND.RL.D: Atomic load/sign extend double word at Reg1 address into RegD and store back AND(Reg2, RegD) - Relase") );
				processOpCode.put( "AMOAND.D.AQ.RL", new RFormat( amoOpcode, amoDoubleWidth, 0b0110011, RFormatType.ZERO_DESTREG_OK,	// AMOAND.D.AQ.RL = 0101111
					"AMOAND.AQ.RL.D: Atomic load/sign extend double word at Reg1 address into RegD and store back AND(Reg2, RegD) - Aquire/Release") );
				processOpCode.put( "AMOOR.D", new RFormat( amoOpcode, amoDoubleWidth, 0b0100000, RFormatType.ZERO_DESTREG_OK,	// AMOOR.D = 0101111
					"AMOOR.D: Atomic load/sign extend double word at Reg1 address into RegD and store back OR(Reg2, RegD)") );
				processOpCode.put( "AMOOR.D.AQ", new RFormat( amoOpcode, amoDoubleWidth, 0b0100010, RFormatType.ZERO_DESTREG_OK,	// AMOOR.D.AQ = 0101111
					"AMOOR.AQ.D: Atomic load/sign extend double word at Reg1 address into RegD and store back OR(Reg2, RegD) - Aquire") );
				processOpCode.put( "AMOOR.D.RL", new RFormat( amoOpcode, amoDoubleWidth, 0b0100001, RFormatType.ZERO_DESTREG_OK,	// AMOOR.D.RL = 0101111
					"AMOOR.RL.D: Atomic load/sign extend double word at Reg1 address into RegD and store back OR(Reg2, RegD) - Relase") );
				processOpCode.put( "AMOOR.D.AQ.RL", new RFormat( amoOpcode, amoDoubleWidth, 0b0100011, RFormatType.ZERO_DESTREG_OK,	// AMOOR.D.AQ.RL = 0101111
					"AMOOR.AQ.RL.D: Atomic load/sign extend double word at Reg1 address into RegD and store back OR(Reg2, RegD) - Aquire/Release") );
				processOpCode.put( "AMOMIN.D", new RFormat( amoOpcode, amoDoubleWidth, 0b1000000, RFormatType.ZERO_DESTREG_OK,	// AMOMIN.D = 0101111
					"AMOMIN.D: Atomic load/sign extend double word at Reg1 address into RegD and store back signed MIN(Reg2, RegD)") );
				processOpCode.put( "AMOMIN.D.AQ", new RFormat( amoOpcode, amoDoubleWidth, 0b1000010, RFormatType.ZERO_DESTREG_OK,	// AMOMIN.D.AQ = 0101111
					"AMOMIN.AQ.D: Atomic load/sign extend double word at Reg1 address into RegD and store back signed MIN(Reg2, RegD) - Aquire") );
				processOpCode.put( "AMOMIN.D.RL", new RFormat( amoOpcode, amoDoubleWidth, 0b1000001, RFormatType.ZERO_DESTREG_OK,	// AMOMIN.D.RL = 0101111
					"AMOMIN.RL.D: Atomic load/sign extend double word at Reg1 address into RegD and store back signed MIN(Reg2, RegD) - Relase") );
				processOpCode.put( "AMOMIN.D.AQ.RL", new RFormat( amoOpcode, amoDoubleWidth, 0b1000011, RFormatType.ZERO_DESTREG_OK,	// AMOMIN.D.AQ.RL = 0101111
					"AMOMIN.AQ.RL.D: Atomic load/sign extend double word at Reg1 address into RegD and store back signed MIN(Reg2, RegD) - Aquire/Release") );
				processOpCode.put( "AMOMAX.D", new RFormat( amoOpcode, amoDoubleWidth, 0b1010000, RFormatType.ZERO_DESTREG_OK,	// AMOMAX.D = 0101111
					"AMOMAX.D: Atomic load/sign extend double word at Reg1 address into RegD and store back signed MAX(Reg2, RegD)") );
				processOpCode.put( "AMOMAX.D.AQ", new RFormat( amoOpcode, amoDoubleWidth, 0b1010010, RFormatType.ZERO_DESTREG_OK,	// AMOMAX.D.AQ = 0101111
					"AMOMAX.AQ.D: Atomic load/sign extend double word at Reg1 address into RegD and store back signed MAX(Reg2, RegD) - Aquire") );
				processOpCode.put( "AMOMAX.D.RL", new RFormat( amoOpcode, amoDoubleWidth, 0b1010001, RFormatType.ZERO_DESTREG_OK,	// AMOMAX.D.RL = 0101111
					"AMOMAX.RL.D: Atomic load/sign extend double word at Reg1 address into RegD and store back signed MAX(Reg2, RegD) - Relase") );
				processOpCode.put( "AMOMAX.D.AQ.RL", new RFormat( amoOpcode, amoDoubleWidth, 0b1010011, RFormatType.ZERO_DESTREG_OK,	// AMOMAX.D.AQ.RL = 0101111
					"AMOMAX.AQ.RL.D: Atomic load/sign extend double word at Reg1 address into RegD and store back signed MAX(Reg2, RegD) - Aquire/Release") );
				processOpCode.put( "AMOMINU.D", new RFormat( amoOpcode, amoDoubleWidth, 0b1100000, RFormatType.ZERO_DESTREG_OK,	// AMOMINU.D = 0101111
					"AMOMINU.D: Atomic load/sign extend double word at Reg1 address into RegD and store back unsigned MIN(Reg2, RegD)") );
				processOpCode.put( "AMOMINU.D.AQ", new RFormat( amoOpcode, amoDoubleWidth, 0b1100010, RFormatType.ZERO_DESTREG_OK,	// AMOMINU.D.AQ = 0101111
					"AMOMINU.AQ.D: Atomic load/sign extend double word at Reg1 address into RegD and store back unsigned MIN(Reg2, RegD) - Aquire") );
				processOpCode.put( "AMOMINU.D.RL", new RFormat( amoOpcode, amoDoubleWidth, 0b1100001, RFormatType.ZERO_DESTREG_OK,	// AMOMINU.D.RL = 0101111
					"AMOMINU.RL.D: Atomic load/sign extend double word at Reg1 address into RegD and store back unsigned MIN(Reg2, RegD) - Relase") );
				processOpCode.put( "AMOMINU.D.AQ.RL", new RFormat( amoOpcode, amoDoubleWidth, 0b1100011, RFormatType.ZERO_DESTREG_OK,	// AMOMINU.D.AQ.RL = 0101111
					"AMOMINU.AQ.RL.D: Atomic load/sign extend double word at Reg1 address into RegD and store back unsigned MIN(Reg2, RegD) - Aquire/Release") );
				processOpCode.put( "AMOMAXU.D", new RFormat( amoOpcode, amoDoubleWidth, 0b1110000, RFormatType.ZERO_DESTREG_OK,	// AMOMAXU.D = 0101111
					"AMOMAXU.D: Atomic load/sign extend double word at Reg1 address into RegD and store back unsigned MAX(Reg2, RegD)") );
				processOpCode.put( "AMOMAXU.D.AQ", new RFormat( amoOpcode, amoDoubleWidth, 0b1110010, RFormatType.ZERO_DESTREG_OK,	// AMOMAXU.D.AQ = 0101111
					"AMOMAXU.AQ.D: Atomic load/sign extend double word at Reg1 address into RegD and store back unsigned MAX(Reg2, RegD) - Aquire") );				
				processOpCode.put( "AMOMAXU.D.RL", new RFormat( amoOpcode, amoDoubleWidth, 0b1110001, RFormatType.ZERO_DESTREG_OK,	// AMOMAXU.D.RL = 0101111
					"AMOMAXU.RL.D: Atomic load/sign extend double word at Reg1 address into RegD and store back unsigned MAX(Reg2, RegD) - Relase") );
				processOpCode.put( "AMOMAXU.D.AQ.RL", new RFormat( amoOpcode, amoDoubleWidth, 0b1110011, RFormatType.ZERO_DESTREG_OK,	// AMOMAXU.D.AQ.RL = 0101111
					"AMOMAX.AQ.RL.D: Atomic load/sign extend double word at Reg1 address into RegD and store back unsigned MAX(Reg2, RegD) - Aquire/Release") );				
			}
		}
		
		// !!!!!!!!!!!!! 'D' extension for double precision Floating Point instruction processing !!!!!!!!!!!!! 

		if( dExt ) {
			// FLOAT_REG makes the update flag index 32 plus the register, so COND and the flag set
			// refer to the float registers.
			processOpCode.put( "FLD", new IFormat(0b0000111, 0b011,	// FLD = 0000111 
					immIntExtBaseDsp,
					EnumSet.of(IFormatType.CONDITIONAL, IFormatType.FLOAT_REG),
					"FLD: Load 64 bit float into RegD from Reg1 relative sign extended Immediate memory location" ) );
			processOpCode.put( "FSD", new SFormat(0b0100111, 0b011,	// FSD = 0100111
						immIntExtBaseDsp,
						EnumSet.of(SFormatType.CONDITIONAL, SFormatType.FLOAT_REG),	
						"SLD Store 64 bit float in Reg2 at Reg1 relative sign extended Immediate memory location" ) );
			// R4Format masks for D carry bit 25, giving 0x02000043 here; the F forms are the bare
			// opcode and the Q forms set bits 26 and 25.
			processOpCode.put( "FMADD.D", new R4Format(0b10000000000000000001000011,true,	// FMADD.D = 1000011 
					"FMADD.D Compute 64 bit float [ (Reg1 x Reg2) + Reg3 ] and store 64 bit result into float RegD" ) );
			processOpCode.put( "FMSUB.D", new R4Format(0b10000000000000000001000111,true,	// FMSUB.D = 1000111 
						"FMSUB.D Compute 64 bit float [ (Reg1 x Reg2) - Reg3 ] and store 64 bit result into float RegD" ) );
			processOpCode.put( "FNMSUB.D", new R4Format(0b10000000000000000001001011,true,	// FNMSUB.D = 1001011
					"FNMSUB.D Compute 64 bit float [ - (Reg1 x Reg2) + Reg3 ] and store 64 bit result into float RegD" ) );
			processOpCode.put( "FNMADD.D", new R4Format(0b10000000000000000001001111,true,	// FNMADD.D = 1001111 
					"FNMADD.D Compute 64 bit float [ - (Reg1 x Reg2) - Reg3 ] and store 64 bit result into float RegD" ) );
			// The four-argument constructor leaves funct3 empty and uses type RM, so the RM
			// keyword supplies bits 14..12.
			processOpCode.put( "FADD.D", new RFormat(0b1010011, 0b0000001,true,	// FADD.D = 1010011 
					"FADD.D Compute 64 bit float [ Reg1 + Reg2 ] and store 64 bit result into float RegD" ) );
			processOpCode.put( "FSUB.D", new RFormat(0b1010011, 0b0000101,true,	// FSUB.D = 1010011 
					"FSUB.D Compute 64 bit float [ Reg1 - Reg2 ] and store 64 bit result into float RegD" ) );
			processOpCode.put( "FMUL.D", new RFormat(0b1010011, 0b0001001,true,	// FMUL.D = 1010011 
					"FMUL.D Compute 64 bit float [ Reg1 * Reg2 ] and store 64 bit result into float RegD" ) );
			processOpCode.put( "FDIV.D", new RFormat(0b1010011, 0b0001101,true,	// FDIV.D = 1010011
					"FDIV.D Compute 64 bit float [ Reg1 / Reg2 ] and store 64 bit result into float RegD" ) );
			// For CONST_SRC2REG_RM the second argument is shifted to bit 20, the rs2 field,
			// instead of bit 12; FCVT.S.D below thus builds 0x40100053 and takes the rounding mode
			// from RM.
			processOpCode.put( "FSQRT.D", new RFormat(0b1010011, 0b000,0b0101101,true,	// FSQRT.D = 1010011 
					RFormatType.CONST_SRC2REG_RM,	// FSQRT has a constant 0 for Reg2 and uses round bits for the funct3 field
					"FSQRT.D Compute 64 bit float [ SQRT( Reg1 ) ] and store 64 bit result into float RegD" ) );
			// Sign-injection, min and max carry their funct3 in the mask, take no RM keyword and
			// write a float destination.
			processOpCode.put( "FSGNJ.D", new RFormat(0b1010011, 0b000,0b0010001,true,	// FSGNJ.D = 1010011
					"FSGNJ.D Inject 64 bit float Reg2 sign into 64 bit float Reg1 and store 64 bit result into float RegD" ) );
			processOpCode.put( "FSGNJN.D", new RFormat(0b1010011, 0b001,0b0010001,true,	// FSGNJN.D = 1010011
					"FSGNJN.D Inject 64 bit float Reg2 negated sign into 64 bit float Reg1 and store 64 bit result into float RegD" ) );
			processOpCode.put( "FSGNJX.D", new RFormat(0b1010011, 0b010,0b0010001,true,	// FSGNJX.D = 1010011 
					"FSGNJX.D Inject 64 bit float Reg2 and Reg1 signs XORed together into 64 bit float Reg1 and store 64 bit result into float RegD" ) );
			processOpCode.put( "FMIN.D", new RFormat(0b1010011, 0b000,0b0010101,true,	// FMIN.D = 1010011 
					"FMIN.D Compute 64 bit float [ MIN( Reg1 + Reg2 ) ] and store 64 bit result into float RegD" ) );
			processOpCode.put( "FMAX.D", new RFormat(0b1010011, 0b001,0b0010101,true,	// FMAX.D = 1010011 
					"FMAX.D Compute 64 bit float [ MAX( Reg1 + Reg2 ) ] and store 64 bit result into float RegD" ) );
			processOpCode.put( "FCVT.S.D", new RFormat(0b1010011, 0b001,0b0100000,true, // FCVT.S.D = 1010011
					RFormatType.CONST_SRC2REG_RM,
					"FCVT.S.D Convert 64 bit float Reg1 to 32 bit float and store result into 32 bit float RegD" ) );
			processOpCode.put( "FCVT.D.S", new RFormat(0b1010011, 0b000,0b0100001,true,	// FCVT.D.S = 1010011
					RFormatType.CONST_SRC2REG_RM,
					"FCVT.D.S Convert 32 bit float Reg1 to 64 bit float and store result into 64 bit float RegD" ) );
			// floatDR is false, so the comparison result goes to an integer register and register
			// 0 is refused as destination.
			processOpCode.put( "FEQ.D", new RFormat(0b1010011, 0b010,0b1010001,	// FEQ.D = 1010011 
					"FEQ.D Compute 64 bit float [ ( Reg1 == Reg2 ) ] and store boolean 0 or 1 result in xLen integer RegD" ) );
			processOpCode.put( "FLT.D", new RFormat(0b1010011, 0b001,0b1010001,	// FLT.D = 1010011
					"FLT.D Compute 64 bit float [ ( Reg1 < Reg2 ) ] and store boolean 0 or 1 result in xLen integer RegD" ) );
			processOpCode.put( "FLE.D", new RFormat(0b1010011, 0b000,0b1010001,	// FLE.D = 1010011 
					"FLE.D Compute 64 bit float [ ( Reg1 <= Reg2 ) ] and store boolean 0 or 1 result in xLen integer RegD" ) );
			// Five longs with a String pick the CONST_SRC2REG constructor: funct3 1, fixed rs2 0,
			// funct7 0b1110001, two operands.
			processOpCode.put( "FCLASS.D", new RFormat(0b1010011, 0b001,0b0000000,0b1110001,	// FCLASS.D = 1010011
					"FCLASS.D Compute 64 bit float Reg2 class and store it to low 10 bits of integer RegD zero extended" ) );
			// Conversions to integers use CONST_SRC2REG_RM without floatDR, so the destination is
			// integer and register 0 is refused.
			processOpCode.put( "FCVT.W.D", new RFormat(0b1010011, 0b000,0b1100001,	// FCVT.W.D = 1010011
					RFormatType.CONST_SRC2REG_RM,
					"FCVT.W.D Convert 64 bit float Reg1 to 32 bit signed integer and store 32 bit result into RegD sign extended" ) );
			processOpCode.put( "FCVT.WU.D", new RFormat(0b1010011, 0b001,0b1100001,	// FCVT.WU.D = 1010011
					RFormatType.CONST_SRC2REG_RM,
					"FCVT.WU.D Convert 64 bit float Reg1 to 32 bit unsigned integer and store 32 bit result into RegD zero extended" ) );
			processOpCode.put( "FCVT.D.W", new RFormat(0b1010011, 0b000,0b1101001,true,	// FCVT.D.W = 1010011 
					RFormatType.CONST_SRC2REG_RM,
					"FCVT.D.W Convert 32 bit signed integer Reg1 to 64 bit float and store result into 64 bit float RegD" ) );
			processOpCode.put( "FCVT.D.WU", new RFormat(0b1010011, 0b001,0b1101001,true,	// FCVT.D.WU = 1010011
					RFormatType.CONST_SRC2REG_RM,
					"FCVT.D.WU Convert 32 bit unsigned integer Reg1 to 64 bit float and store result into 64 bit float RegD" ) );
			
			if( xLen > 32 ) {	// extensions valid for 64 and 128 bit mode only
				processOpCode.put( "FCVT.L.D", new RFormat(0b1010011, 0b010,0b1100001,	// FCVT.L.D = 1010011 
						RFormatType.CONST_SRC2REG_RM,
						"FCVT.L.D Convert 64 bit float Reg1 to 64 bit signed integer and store 64 bit result into integer RegD sign extended" ) );
				processOpCode.put( "FCVT.LU.D", new RFormat(0b1010011, 0b011,0b1100001,	// FCVT.LU.D = 1010011
						RFormatType.CONST_SRC2REG_RM,
						"FCVT.LU.D Convert 64 bit float Reg1 to 64 bit unsigned integer and store 64 bit result into integer RegD zero extended" ) );
				processOpCode.put( "FMV.X.D", new RFormat(0b1010011, 0b000,0b0000000,0b1110001,	// FMV.X.D = 1010011
						"FMV.X.D Copy 64 bit float Reg2 bit pattern to low 64 bits of integer RegD sign extended" ) );
				processOpCode.put( "FCVT.D.L", new RFormat(0b1010011, 0b010,0b1101001,true,	// FCVT.D.L = 1010011 
						RFormatType.CONST_SRC2REG_RM,
						"FCVT.D.L Convert 64 bit signed integer Reg1 to 64 bit float and store result into 64 bit float RegD" ) );
				processOpCode.put( "FCVT.D.LU", new RFormat(0b1010011, 0b011,0b1101001,true,	// FCVT.D.LU = 1010011 
						RFormatType.CONST_SRC2REG_RM,
						"FCVT.D.LU Convert 64 bit unsigned integer Reg1 to 64 bit float and store result into 64 bit float RegD" ) );
				// In this six-argument constructor rs2 comes before funct3; both are zero here and
				// the destination is a float register.
				processOpCode.put( "FMV.D.X", new RFormat(0b1010011, 0b000,0b0000000,0b1111001,true,	// FMV.D.X = 1010011
						"FMV.D.X Copy low 64 bit integer Reg2 bit pattern to 64 bit float RegD" ) );
			}
		}
			
		// !!!!!!!!!!!!! 'F' extension for standard Floating Point instruction processing !!!!!!!!!!!!! 

		if( fExt ) {
			// Registered whenever fExt is set, which D and Q also imply.
			processOpCode.put( "FLW", new IFormat(0b0000111, 0b010,	// FLW = 0000111 
					immIntExtBaseDsp,
					EnumSet.of(IFormatType.CONDITIONAL, IFormatType.FLOAT_REG),
					"FLW: Load 32 bit float into RegD from Reg1 relative sign extended Immediate memory location" ) );
			processOpCode.put( "FSW", new SFormat(0b0100111, 0b010,	// FSW = 0100111
						immIntExtBaseDsp,
						EnumSet.of(SFormatType.CONDITIONAL, SFormatType.FLOAT_REG),	
						"SLW Store 32 bit float in Reg2 at Reg1 relative sign extended Immediate memory location" ) );
			// The F forms of R4Format use the bare opcode as mask, leaving the fmt bits 26..25
			// zero.
			processOpCode.put( "FMADD.S", new R4Format(0b1000011,true,		// FMADD.S = 1000011 
						"FMADD.S Compute 32 bit float [ (Reg1 x Reg2) + Reg3 ] and store 32 bit result into float RegD" ) );
			processOpCode.put( "FMSUB.S", new R4Format(0b1000111,true,	// FMSUB.S = 1000111  
						"FMSUB.S Compute 32 bit float [ (Reg1 x Reg2) - Reg3 ] and store 32 bit result into float RegD" ) );
			processOpCode.put( "FNMSUB.S", new R4Format(0b1001011,true,	// FNMSUB.S = 1001011
						"FNMSUB.S Compute 32 bit float [ - (Reg1 x Reg2) + Reg3 ] and store 32 bit result into float RegD" ) );
			processOpCode.put( "FNMADD.S", new R4Format(0b1001111,true,	// FNMADD.S = 1001111 
						"FNMADD.S Compute 32 bit float [ - (Reg1 x Reg2) - Reg3 ] and store 32 bit result into float RegD" ) );
			// Same RM-keyword constructor as the D forms, with fmt 00 in the funct7 value.
			processOpCode.put( "FADD.S", new RFormat(0b1010011, 0b0000000,true,	// FADD.S = 1010011
						"FADD.S Compute 32 bit float [ Reg1 + Reg2 ] and store 32 bit result into RegD" ) );
			processOpCode.put( "FSUB.S", new RFormat(0b1010011, 0b0000100,true,	// FSUB.S = 1010011
						"FSUB.S Compute 32 bit float [ Reg1 - Reg2 ] and store 32 bit result into RegD" ) );
			processOpCode.put( "FMUL.S", new RFormat(0b1010011, 0b0001000,true,	// FMUL.S = 1010011
						"FMUL.S Compute 32 bit float [ Reg1 * Reg2 ] and store 32 bit result into RegD" ) );
			processOpCode.put( "FDIV.S", new RFormat(0b1010011, 0b0001100,true,	// FDIV.S = 1010011
						"FDIV.S Compute 32 bit float [ Reg1 / Reg2 ] and store 32 bit result into RegD" ) );
			processOpCode.put( "FSQRT.S", new RFormat(0b1010011, 0b000,0b0101100,true,		// FSQRT.S = 1010011
						RFormatType.CONST_SRC2REG_RM,	// FSQRT has a constant 0 for Reg2 and uses round bits for the funct3 field
						"FSQRT.S Compute 32 bit float [ SQRT( Reg1 ) ] and store 32 bit result into float RegD" ) );
			processOpCode.put( "FSGNJ.S", new RFormat(0b1010011, 0b000,0b0010000,true,	// FSGNJ.S = 1010011
						"FSGNJ.S Inject 32 bit float Reg2 sign into 32 bit float Reg1 and store 32 bit result into float RegD" ) );
			processOpCode.put( "FSGNJN.S", new RFormat(0b1010011, 0b001,0b0010000,true,	// FSGNJN.S = 1010011
						"FSGNJN.S Inject 32 bit float Reg2 negated sign into 32 bit float Reg1 and store 32 bit result into float RegD" ) );
			processOpCode.put( "FSGNJX.S", new RFormat(0b1010011, 0b010,0b0010000,true,	// FSGNJX.S = 1010011
						"FSGNJX.S Inject 32 bit float Reg2 and Reg1 signs XORed together into 32 bit float Reg1 and store 32 bit result into RegD" ) );
			processOpCode.put( "FMIN.S", new RFormat(0b1010011, 0b000,0b0010100,true,	// FMIN.S = 1010011 
						"FMIN.S Compute 32 bit float [ MIN( Reg1 , Reg2 ) ] and store 32 bit result into float RegD" ) );
			processOpCode.put( "FMAX.S", new RFormat(0b1010011, 0b001,0b0010100,true,	// FMAX.S = 1010011
						"FMAX.S Compute 32 bit float [ MAX( Reg1 , Reg2 ) ] and store 32 bit result into float RegD" ) );
			processOpCode.put( "FCVT.W.S", new RFormat(0b1010011, 0b000,0b1100000,	// FCVT.W.S = 1010011 
						RFormatType.CONST_SRC2REG_RM,
						"FCVT.W.S Convert 32 bit float Reg1 to 32 bit signed integer and store 32 bit result into integer RegD sign extended" ) );
			processOpCode.put( "FCVT.WU.S", new RFormat(0b1010011, 0b001,0b1100000,	// FCVT.WU.S = 1010011
						RFormatType.CONST_SRC2REG_RM,
						"FCVT.WU.S Convert 32 bit float Reg1 to 32 bit unsigned integer and store 32 bit result into integer RegD zero extended" ) );
			// Two-operand form with funct3 0 and fixed rs2 0; the integer destination excludes
			// register 0.
			processOpCode.put( "FMV.X.W", new RFormat(0b1010011, 0b000,0b0000000,0b1110000,	// FMV.X.W = 1010011 
						"FMV.X.W Copy 32 bit float Reg2 bit pattern to low 32 bits of RegD sign extended" ) );
			processOpCode.put( "FEQ.S", new RFormat(0b1010011, 0b010,0b1010000,	// FEQ.S = 1010011 
						"FEQ.S Compute 32 bit float [ ( Reg1 == Reg2 ) ] and store boolean 0 or 1 result in xLen integer RegD" ) );
			processOpCode.put( "FLT.S", new RFormat(0b1010011, 0b001,0b1010000,	// FLT.S = 1010011
					"FLT.S Compute 32 bit float [ ( Reg1 < Reg2 ) ] and store boolean 0 or 1 result in xLen integer RegD" ) );
			processOpCode.put( "FLE.S", new RFormat(0b1010011, 0b000,0b1010000,	// FLE.S = 1010011
						"FLE.S Compute 32 bit float [ ( Reg1 <= Reg2 ) ] and store boolean 0 or 1 result in xLen integer RegD" ) );
			processOpCode.put( "FCLASS.S", new RFormat(0b1010011, 0b001,0b0000000,0b1110000,	// FCLASS.S = 1010011 
						"FCLASS.S Compute 32 bit float Reg2 class and store it to low 10 bits of integer RegD zero extended" ) );
			processOpCode.put( "FCVT.S.W", new RFormat(0b1010011, 0b000,0b1101000,true,	// FCVT.S.W = 1010011 
						RFormatType.CONST_SRC2REG_RM, // Ignore Reg2, 
						"FCVT.S.W Convert 32 bit signed integer Reg1 to 32 bit float and store result into 32 bit float RegD" ) );
			processOpCode.put( "FCVT.S.WU", new RFormat(0b1010011, 0b001,0b1101000,true,	// FCVT.S.WU = 1010011
						RFormatType.CONST_SRC2REG_RM, // Ignore Reg2, 
						"FCVT.S.WU Convert 32 bit unsigned integer Reg1 to 32 bit float and store result into 32 bit float RegD" ) );
			processOpCode.put( "FMV.W.X", new RFormat(0b1010011, 0b000,0b0000000,0b1111000,true,	// FMV.W.X = 1010011 
						"FMV.W.X Copy low 32 bit integer Reg2 bit pattern to 32 bit float RegD" ) );

			if( xLen > 32 ) {	// extensions valid for 64 and 128 bit mode only
				processOpCode.put( "FCVT.L.S", new RFormat(0b1010011, 0b010,0b1100000,	// FCVT.L.S = 1010011 
							RFormatType.CONST_SRC2REG_RM,
							"FCVT.L.S Convert 32 bit float Reg1 to 64 bit signed integer and store 32 bit result into integer RegD sign extended" ) );
				processOpCode.put( "FCVT.LU.S", new RFormat(0b1010011, 0b011,0b1100000,	// FCVT.LU.S = 1010011
							RFormatType.CONST_SRC2REG_RM,
							"FCVT.LU.S Convert 32 bit float Reg1 to 64 bit unsigned integer and store 32 bit result into integer RegD zero extended" ) );
				processOpCode.put( "FCVT.S.L", new RFormat(0b1010011, 0b010,0b1101000,true,	// FCVT.S.L = 1010011 
							RFormatType.CONST_SRC2REG_RM, // Ignore Reg2, 
							"FCVT.S.L Convert 64 bit signed integer Reg1 to 32 bit float and store result into 32 bit float RegD" ) );
				processOpCode.put( "FCVT.S.LU", new RFormat(0b1010011, 0b011,0b1101000,true,	// FCVT.S.LU = 1010011
							RFormatType.CONST_SRC2REG_RM, // Ignore Reg2, 
							"FCVT.S.LU Convert 64 bit unsigned integer Reg1 to 32 bit float and store result into 32 bit float RegD" ) );
			}
		}
		
		// !!!!!!!!!!!!! 'M' extension for Integer Multiply/Divide support !!!!!!!!!!!!! 

		if( mExt ) {
			// The M instructions differ from the base R instructions only in funct7 0000001.
			processOpCode.put( "MUL", new RFormat(0b0110011, 0b000, 0b0000001,	// MUL = 0110011
					"MUL Multiply xLen values in Reg1 and Reg2 and store low xLen "
					+ "result in RegD" ) );	
			processOpCode.put( "MULH", new RFormat(0b0110011, 0b001, 0b0000001,	// MULH = 0110011 
					"MULH Multiply signed xLen values in Reg1 and Reg2 and store high xLen result in RegD" ) );	
			processOpCode.put( "MULHSU", new RFormat(0b0110011, 0b010, 0b0000001,	// MULHSU = 0110011
					"MULHSU Multiply signed xLen value in Reg1 and unsigned xLen value in Reg2"
					+ "and store high xLen result in RegD" ) );	
			processOpCode.put( "MULHU", new RFormat( 0b0110011, 0b011, 0b0000001,	// MULHU = 0110011
					"MULHU Multiply unsigned xLen values in Reg1 and Reg2 and store high xLen result in RegD" ) );	
			processOpCode.put( "DIV", new RFormat( 0b0110011, 0b100, 0b0000001,		// DIV = 0110011 (M)
					"DIV Divide signed xLen value in Reg1 by signed xLen value in Reg2 and store result in RegD" ) );	
			processOpCode.put( "DIVU", new RFormat( 0b0110011, 0b101, 0b0000001,	// DIVU = 0110011 
					"DIVU Divide unsigned xLen value in Reg1 by unsigned xLen value in Reg2 and store result in RegD" ) );	
			processOpCode.put( "REM", new RFormat( 0b0110011, 0b110, 0b0000001,	// REM = 0110011
					"REM Divide signed xLen value in Reg1 by signed xLen value in Reg2 and store reminder in RegD" ) );	
			processOpCode.put( "REMU", new RFormat( 0b0110011, 0b111, 0b0000001,	// REMU = 0110011
					"REMU Divide usigned xLen value in Reg1 by usigned xLen value in Reg2 and store reminder in RegD" ) );	
		
			// XLEN = 64 specific instruction processing 
		
			if( xLen >= 64 ) {
				// Word forms of the M instructions use opcode 0111011 and exist only for 64-bit
				// bases.
				processOpCode.put( "MULW", new RFormat( 0b0111011, 0b000, 0b0000001,	// MULW = 0111011
					"MULW Multiply low 32 bit signed values in Reg1 and Reg2 and store low 32 bit signed "
					+ "result in RegD" ) );	
				processOpCode.put( "DIVW", new RFormat( 0b0111011, 0b100, 0b0000001,		// DIVW = 0111011
					"DIVW Divide low 32 bit signed values in Reg1 and Reg2 and store 32 bit result signed "
					+ "extended to 64 bits in RegD" ) );	
				processOpCode.put( "DIVUW", new RFormat( 0b0111011, 0b101, 0b0000001,	// DIVUW = 0111011
					"DIVW Divide low 32 bits unsigned values in Reg1 and Reg2 and store 32 bit result signed "
					+ "extended to 64 bits in RegD" ) );	
				processOpCode.put( "REMW", new RFormat( 0b0111011, 0b110, 0b0000001,	// REMW = 0111011
					"REMW Divide low 32 bit signed values in Reg1 and Reg2 and store 32 bit reminder signed "
					+ "extended to 64 bits in RegD" ) );	
				processOpCode.put( "REMUW", new RFormat( 0b0111011, 0b111, 0b0000001,	// REMUW = 0111011 
					"REMUW Divide low 32 bit unsigned values in Reg1 and Reg2 and store 32 bit reminder "
					+ "signed extended to 64 bits in RegD" ) );	
			}	
		}
		
		// !!!!!!!!!!!!! 'N' extension for User level interrupts !!!!!!!!!!!!! 

		if( nExt ) {
			// Privileged returns have no operands, so the NPFormat word is the full instruction.
			processOpCode.put( "URET", new NPFormat( 0b1000000000000001110011L,		// URET = 1110011 
					"URET: Return from user level interrupt" ) );
		}

		// !!!!!!!!!!!!! 'Q' extension for quad precision Floating Point instruction processing !!!!!!!!!!!!! 

		if( qExt ) {
			processOpCode.put( "FLQ", new IFormat(0b0000111, 0b100,	// FLQ = 0000111 
					immIntExtBaseDsp,
					EnumSet.of(IFormatType.CONDITIONAL, IFormatType.FLOAT_REG),
					"FLQ: Load 128 bit float into RegD from Reg1 relative sign extended Immediate memory location" ) );
			processOpCode.put( "FSQ", new SFormat(0b0100111, 0b100,	// FSQ = 0100111
						immIntExtBaseDsp,
						EnumSet.of(SFormatType.CONDITIONAL, SFormatType.FLOAT_REG),	
						"FSQ Store 128 bit float in Reg2 at Reg1 relative sign extended Immediate memory location" ) );
			// Q masks set bits 26 and 25 (fmt 11), giving 0x06000043 for FMADD.Q.
			processOpCode.put( "FMADD.Q", new R4Format(0b110000000000000000001000011,true,		// FMADD.Q = 1000011 
					"FMADD.Q Compute 128 bit float [ (Reg1 x Reg2) + Reg3 ] and store 128 bit result into float RegD" ) );
			processOpCode.put( "FMSUB.Q", new R4Format(0b110000000000000000001000111,true,	// FMSUB.Q = 1000111 
					"FMSUB.Q Compute 128 bit float [ (Reg1 x Reg2) - Reg3 ] and store 128 bit result into float RegD" ) );
			processOpCode.put( "FNMSUB.Q", new R4Format(0b110000000000000000001001011,true,	// FNMSUB.Q = 1001011
					"FNMSUB.Q Compute 128 bit float [ - (Reg1 x Reg2) + Reg3 ] and store 128 bit result into float RegD" ) );
			processOpCode.put( "FNMADD.Q", new R4Format(0b110000000000000000001001111,true,	// FNMADD.Q = 1001111 
					"FNMADD.Q Compute 128 bit float [ - (Reg1 x Reg2) - Reg3 ] and store 128 bit result into float RegD" ) );
			processOpCode.put( "FADD.Q", new RFormat(0b1010011, 0b0000011,true,	// FADD.Q = 1010011 
					"FADD.Q Compute 128 bit float [ Reg1 + Reg2 ] and store 128 bit result into float RegD" ) );	
			processOpCode.put( "FSUB.Q", new RFormat(0b1010011, 0b0000111,true,	// FSUB.Q = 1010011 
					"FSUB.Q Compute 128 bit float [ Reg1 - Reg2 ] and store 128 bit result into float RegD" ) );
			processOpCode.put( "FMUL.Q", new RFormat(0b1010011, 0b0001011,true,	// FMUL.Q = 1010011 
					"FMUL.Q Compute 128 bit float [ Reg1 * Reg2 ] and store 128 bit result into float RegD" ) );
			processOpCode.put( "FDIV.Q", new RFormat(0b1010011, 0b0001111,true,	// FDIV.Q = 1010011
					"FDIV.Q Compute 128 bit float [ Reg1 / Reg2 ] and store 128 bit result into float RegD" ) );
			processOpCode.put( "FSQRT.Q", new RFormat(0b1010011, 0b000, 0b0101111,true,	// FSQRT.Q = 1010011 
					RFormatType.CONST_SRC2REG_RM,	// FSQRT has a constant 0 for Reg2 and uses round bits for the funct3 field
					"FSQRT.Q Compute 128 bit float [ SQRT( Reg1 ) ] and store 128 bit result into float RegD" ) );
			processOpCode.put( "FSGNJ.Q", new RFormat(0b1010011, 0b000, 0b0010011,true,	// FSGNJ.Q = 1010011
					"FSGNJ.Q Inject 128 bit float Reg2 sign into 128 bit float Reg1 and store 128 bit result into float RegD" ) );
			processOpCode.put( "FSGNJN.Q", new RFormat(0b1010011, 0b001, 0b0010011,true,	// FSGNJN.Q = 1010011
					"FSGNJN.Q Inject 128 bit float Reg2 negated sign into 128 bit float Reg1 and store 128 bit result into  floatRegD" ) );
			processOpCode.put( "FSGNJX.Q", new RFormat(0b1010011, 0b010, 0b0010011,true,	// FSGNJX.Q = 1010011 
					"FSGNJX.Q Inject 128 bit float Reg2 and Reg1 signs XORed together into 128 bit float Reg1 and store 128 bit result into RegD" ) );
			processOpCode.put( "FMIN.Q", new RFormat(0b1010011, 0b000, 0b0010111,true,	// FMIN.Q = 1010011 
					"FMIN.Q Compute 128 bit float [ MIN( Reg1 + Reg2 ) ] and store 128 bit result into RegD" ) );
			processOpCode.put( "FMAX.Q", new RFormat(0b1010011, 0b001, 0b0010111,true,	// FMAX.Q = 1010011 
					"FMAX.Q Compute 128 bit float [ MAX( Reg1 + Reg2 ) ] and store 128 bit result into RegD" ) );
			processOpCode.put( "FCVT.S.Q", new RFormat(0b1010011, 0b011,0b0100000,	true,	// FCVT.S.Q = 1010011 
					RFormatType.CONST_SRC2REG_RM,
					"FCVT.S.Q Convert 128 bit float Reg1 to 32 bit float and store result into 32 bit float RegD" ) );
			processOpCode.put( "FCVT.Q.S", new RFormat(0b1010011, 0b000, 0b0100011,true,	// FCVT.Q.S = 1010011 
					RFormatType.CONST_SRC2REG_RM,
					"FCVT.Q.S Convert 32 bit float Reg1 to 128 bit float and store result into 128 bit float RegD" ) );
			processOpCode.put( "FCVT.D.Q", new RFormat(0b1010011, 0b011,0b0100001,true,	// FCVT.D.Q = 1010011 
					RFormatType.CONST_SRC2REG_RM,
					"FCVT.D.Q Convert 128 bit float Reg1 to 64 bit float and store result into 64 bit float RegD" ) );
			processOpCode.put( "FCVT.Q.D", new RFormat(0b1010011, 0b001, 0b0100011,true,	// FCVT.Q.D = 1010011
					RFormatType.CONST_SRC2REG_RM,
					"FCVT.Q.D Convert 64 bit float Reg1 to 128 bit float and store result into 128 bit float RegD" ) );	
			processOpCode.put( "FEQ.Q", new RFormat(0b1010011, 0b010, 0b1010011,	// FEQ.Q = 1010011 
					"FEQ.Q Compute 128 bit float [ ( Reg1 == Reg2 ) ] and store boolean 0 or 1 result in xLen integer RegD" ) );
			processOpCode.put( "FLT.Q", new RFormat(0b1010011, 0b001, 0b1010011,	// FLT.Q = 1010011 
					"FLT.Q Compute 128 bit float [ ( Reg1 < Reg2 ) ] and store boolean 0 or 1 result in xLen integer RegD" ) );
			processOpCode.put( "FLE.Q", new RFormat(0b1010011, 0b000, 0b1010011,	// FLE.Q = 1010011 
					"FLE.Q Compute 128 bit float [ ( Reg1 <= Reg2 ) ] and store boolean 0 or 1 result in xLen integer RegD" ) );
			processOpCode.put( "FCLASS.Q", new RFormat(0b1010011, 0b001, 0b0000000,0b1110011,	// FCLASS.Q = 1010011
					"FCLASS.Q Compute 128 bit float Reg2 class and store it to low 10 bits of integer RegD zero extended" ) );		
			processOpCode.put( "FCVT.W.Q", new RFormat(0b1010011, 0b000,0b1100011,	// FCVT.W.Q = 1010011 
					RFormatType.CONST_SRC2REG_RM,
					"FCVT.W.Q Convert 128 bit float Reg1 to 32 bit signed integer and store 32 bit result into integer RegD sign extended" ) );
			processOpCode.put( "FCVT.WU.Q", new RFormat(0b1010011, 0b001,0b1100011,	// FCVT.WU.Q = 1010011
					RFormatType.CONST_SRC2REG_RM,
					"FCVT.WU.Q Convert 128 bit float Reg1 to 32 bit unsigned integer and store 32 bit result into integer RegD zero extended" ) );
			processOpCode.put( "FCVT.Q.W", new RFormat(0b1010011, 0b000,0b1101011,true,	// FCVT.Q.W = 1010011 
					RFormatType.CONST_SRC2REG_RM,
					"FCVT.Q.W Convert 32 bit signed integer Reg1 to 128 bit float and store result into 128 bit float RegD" ) );
			processOpCode.put( "FCVT.Q.WU", new RFormat(0b1010011, 0b001,0b1101011,true,	// FCVT.Q.WU = 1010011
					RFormatType.CONST_SRC2REG_RM,
					"FCVT.Q.WU Convert 32 bit unsigned integer Reg1 to 128 bit float and store result into 128 bit float RegD" ) );
			
			if( xLen > 32 ) {	// extensions valid for 64 and 128 bit mode only		
				processOpCode.put( "FCVT.L.Q", new RFormat(0b1010011, 0b010, 0b1100011,	// FCVT.L.Q = 1010011 
						RFormatType.CONST_SRC2REG_RM,
						"FCVT.L.Q Convert 128 bit float Reg1 to 64 bit signed integer and store 64 bit result into integer RegD sign extended" ) );
				processOpCode.put( "FCVT.LU.Q", new RFormat(0b1010011, 0b011,0b1100011,	// FCVT.LU.Q = 1010011 
						RFormatType.CONST_SRC2REG_RM,
						"FCVT.LU.Q Convert 128 bit float Reg1 to 64 bit unsigned integer and store 64 bit result into integer RegD zero extended" ) );
				processOpCode.put( "FCVT.Q.L", new RFormat(0b1010011, 0b010, 0b1101011,true,	// FCVT.Q.L = 1010011 
						RFormatType.CONST_SRC2REG_RM,
						"FCVT.Q.L Convert 64 bit signed integer Reg1 to 128 bit float and store result into 128 bit float RegD" ) );
				processOpCode.put( "FCVT.Q.LU", new RFormat(0b1010011, 0b011, 0b1101011,true,	// FCVT.Q.LU = 1010011 
						RFormatType.CONST_SRC2REG_RM,
						"FCVT.Q.LU Convert 64 bit unsigned integer Reg1 to 128 bit float and store result into 128 bit float RegD" ) );
			}
		}
		
		// !!!!!!!!!!!!! 'S' S extension for privileged (supervisor level) instructions !!!!!!!!!!!!!
		
		if( sExt ) {
			processOpCode.put( "SRET", new NPFormat( 0b00010000001000000000000001110011L,		// SRET = 1110011 
					"SRET: Return from supervisor level interrupt" ) );
			processOpCode.put( "MRET", new NPFormat( 0b00110000001000000000000001110011L,		// MRET = 1110011 
					"MRET: Return from machine level interrupt" ) );
			// ZERO_DESTREG encodes rd as 0 and reads rs1 and rs2 from operands 0 and 1; a third
			// operand is refused.
			processOpCode.put( "SFENCE.VMA", new RFormat(0b1110011, 0b000, 0b0001001, 	// SFENCE.VMA = 1110011 
					RFormatType.ZERO_DESTREG,
							"SFENCE.VMA Clear VM TLB for address in Reg1 (all addresses if R0) and ASID in Reg2 (all ASIDs if R0)" ) );		
			processOpCode.put( "WFI", new NPFormat( 0b00010000010100000000000001110011L,		// WFI = 1110011 
					"WFI: Wait for interrupt" ) );
		}
		
		// !!!!!!!!!!!!! 'zicsr' Control and Status register instructions !!!!!!!!!!!!!
		
		if( zicsrExt ) {
			// The CSR number is the 12-bit immediate operand 1, with rs1 given as its
			// sub-parameter or defaulted to the destination register.
			processOpCode.put( "CSRRW", new IFormat(0b1110011, 0b001,	// CSRRW = 1110011
					immInt,
					"CSRRW: Atomically store CSR, specified by immediate value, into RegD "
					+ "and store Reg1 content into CSR" ) );
			processOpCode.put( "CSRRS", new IFormat(0b1110011, 0b010,	// CSRRS = 1110011
					immInt,
					"CSRRS: Atomically store CSR, specified by immediate value, into RegD "
					+ "and mask CSR bits using Reg1 content as a sign extended mask (Reg1 OR CSR)" ) );
			processOpCode.put( "CSRRC", new IFormat(0b1110011, 0b011,	// CSRRC = 1110011
					immInt,
					"CSRRC: Atomically store CSR, specified by immediate value, into RegD "
					+ "and clear CSR bits using Reg1 content as a sign extended mask (~ Reg1 AND CSR)" ) );
			// IIFormat takes the destination, the CSR number and a 5-bit immediate that fills the
			// rs1 field.
			processOpCode.put( "CSRRWI", new IIFormat(0b1110011, 0b101,	// CSRRWI = 1110011
					"CSRRWI: Atomically store CSR, specified by Imm1, into RegD "
					+ "and store Imm2 into CSR" ) );
			processOpCode.put( "CSRRSI", new IIFormat(0b1110011, 0b110,	// CSRRSI = 1110011
					"CSRRSI: Atomically store CSR, specified in Imm1, into RegD"
					+ " and mask CSR bits using Imm2 "
					+ "\nas a sign extended mask (Reg1 VALUE OR CSR)" ) );
			processOpCode.put( "CSRRCI", new IIFormat(0b1110011, 0b111,	// CSRRCI = 1110011
					"CSRRCI: Atomically store CSR, specified in Imm1, into RegD"
					+ " and clear CSR bits using Imm2 "
					+ "\nas a sign extended mask (~ Reg1 VALUE AND CSR)" ) );
		}

		// !!!!!!!!!!!!! 'zifencei' FENCE.I !!!!!!!!!!!!!
		
		if( zifenceiExt ) {
			// FENCE.I is emitted as a fixed word with no operands.
			processOpCode.put( "FENCE.I", new NPFormat( 0b0000000000000001000000001111,		// FENCE.I = 0001111
				"FENCE.I: Synchronize data and instruction cache for the current hart" ) );
		}

	}

//	----  ---- OpCodeProcessor Choice -------------------------------------------------
	
	public DVOpCodeProcessor getOpCodeProcessor(DVStatements.Statement stmt, Token token) {
	    
	    // Lookup is case-insensitive; null comes back for any unknown mnemonic and for one whose
	    // extension or base width was not configured, e.g. LD on RV32I.
	    return(processOpCode.get(token.image.toUpperCase()));
	}
	
//  ---- OpCodeProcessor for Align ----------------------------------------------------
	
    public class OpCodeAlign extends DVOpCodeProcessor {
        
        /**
         * Text placed first in the ALIGN listing.
         */
        private final String description;
        
        public OpCodeAlign(String desc) {
            
            description = desc;
        }
        
        public DVCode generateCode(DVStatements.Statement stmt) {
            
            // The boundary is positional operand 0, read as a plain integer with width argument 9.
            DVImmediateOperand align = DVUtil.getImmediate(stmt,0,"Align",9,false,immInt);
            
            if (align == null) return(null);
            
            // Exactly one set bit means a power of two: 8 passes, 12 is refused.
            if (align.integer.bitCount() != 1) return(stmt.putErrorNoCode("Align [%s] is not power of two",align.integer.toString()));
            
            long    al   = align.integer.longValue();
            int     offs = stmt.getOffset().intValue();
            
            // cExt, not useCExtension, decides here, so after C.SUSPEND an offset that is only
            // 2-byte aligned is still accepted when C was configured.
            if (!cExt && (offs & 0x03) != 0) 
                return(stmt.putErrorNoCode("Current offset is not 4 byte aligned and C extension is not available"));
 
            if ((offs & 0x01) != 0) return(stmt.putErrorNoCode("Current offset is not 2 byte aligned"));
            
            // An empty byte array means nothing is emitted but the statement still produces code.
            if (offs % al == 0)
                return(new DVCode(new byte[0],null,String.format("Already aligned - No alignemnt NOOP instructions needed")));
            
            stmt.guaranteeAlignment(align.integer);
            
            // For offset 22 and boundary 16, 22 % 16 is 6 so bL is 10, bH is 2 and isC is 1: one
            // two-byte C.NOP plus two four-byte NOPs fill 10 bytes. Shift binds before &, so isC
            // is bit 1 of bL.
            int bL = (int)al - offs % (int)al;  // number of NOOP bytes required to reach required alignment
            int bH = bL >> 2;
            int isC = bL >> 1 & 1;
            
            // bL is even because the offset is, so bH * 4 plus isC * 2 always equals bL.
            byte[] code = new byte[(bH<<2) + (isC<<1)];
            int idx = 0;
            
         // if a C extension instruction is required to reach the required alignment, add it to the code array
            
            if (isC > 0) {
                
                // The compressed NOP goes first so the four-byte NOPs that follow start on a
                // 4-byte boundary.
                convertLongToShortCode(code,idx,noopCodeC); // C.NOP instruction
                idx += 2;
            }
            
         // add NOP instructions to reach the alignment 
            
            while (idx < bL) {
                
                convertLongToCode(code,idx,noopCode); // NOP instruction
                idx += 4;
            }
            
         // if a nonzero BRCOND value is specified and the padding reaches that number of instructions,
         // the first padding instruction is replaced by a jump past the padding
            
            Long brcond = DVUtil.getAbsoluteKeyWordValue(stmt, 0, "BRCOND", 0L, 127l, 0L);
            if (brcond == null) return(null);
            
            // + binds before >>, so (bL + 2) >> 2 counts the padding instructions; bL 10 gives 3.
            // When that count reaches BRCOND, the first padding instruction becomes a jump of bL
            // bytes, landing just past the padding.
            if (brcond != 0 && bL+2 >> 2 >= brcond) {
                
                // The first slot is two bytes when isC is set, so a C.J is written; with bL 10 it
                // is 0xA029.
                if (isC > 0) {
 
                 // generate a C.J instruction
                    
                    convertLongToShortCode(code,0,0xa001 | (bL & 0x20) >> 3 | (bL & 0x0e) << 2 | (bL & 0x80) >> 1 |
                                           (bL & 0x40) << 1 | (bL & 0x400) >> 2 | (bL & 0x300) << 1 | (bL & 0x10) << 7 | 
                                           (bL & 0x800) << 1);
                }
                else {
                    
                 // generate a JAL instruction
                    
                    convertLongToCode(code,0,0x0000006f | (bL & 0x000ff000) << 0 | (bL & 0x00000800) << 9 | 
                                      (bL & 0x000007fe) << 20 | (bL & 0x00100000) << 11);
                }
            }
            
            int  idx2  = 0;
            String s1  = "";
            String s2  = "";
            
            if (isC > 0) {
                
                // Bytes are listed in memory order, low byte first.
                s1 += String.format(" %02X%02X    ",code[0],code[1]);
                s2 += String.format(" %02X%02X",  code[0],code[1]);
                
                idx2 += 2; // 16 bits (ie 4 hex digits)
            }
            
            while (idx2 < bL) {
                
                // The short listing stops after the first instruction that starts before byte 6,
                // while the full list in s2 covers every padding instruction.
                if (idx2 < 6) s1 += String.format(" %02X%02X%02X%02X",code[idx2],  code[idx2+1],  code[idx2+2],  code[idx2+3]);
                            s2 += String.format(" %02X%02X%02X%02X",code[idx2],  code[idx2+1],  code[idx2+2],  code[idx2+3]);

                idx2 += 4;
            }
            
            // Both strings start with a space, which is removed here.
            s1 = s1.substring(1);
            s2 = s2.substring(1);
            
            return(new DVCode(code,s1,
                              String.format("%s\n Align Code............. %s\n Length of Code......... %04X",description,s2,bL)));
        }
        
        /**
         * A zero length estimate is returned because the padding size depends on the offset found
         * at generation time.
         */
        public BigInteger  getLength() {return(BigInteger.ZERO);}
        public BigInteger  getAlign()  {return(cExt ? BI_2 : BI_4);}
        
        public int[]  getPosParmMinMax() {
            
            return(new int[] {1,1});
        }
        
        public String[]  getKeyWordList() {
            
            return(new String[] {"BRCOND"});
        }
        
    }
	
//	---- OpCodeProcessor for register save area ---------------------------------------
	
	public class RegSaveArea extends DVOpCodeProcessor {
	    
	    private final String description;
	    
        public RegSaveArea(String desc) {
            
            description = desc;
        }
        
        public DVCode generateCode(DVStatements.Statement stmt) {
            
            Long reg;
            
            // Operand 0 is the register number; register 0 is refused through the exclusion list.
            if ((reg = DVUtil.getRegister(stmt,regFileNoBits,destRegExclList,0)) == null) return(null);
            
            // An unwritten register gets no save slot and only a listing note.
            if (!regUpdateFlags[reg.intValue()]) 
                return(new DVCode(null,null,
                                  String.format(description + "\n Register Save Area skipped for register [%d] " +
                                                "due to register not being updated",reg)));
            
            // Emits xLen / 8 zero bytes, 4 on 32-bit bases and 8 on 64-bit; the hex text is one
            // zero group for 4 bytes and two groups otherwise.
            return(new DVCode(new byte[xLen>>3],
                              (xLen >> 3 == 4) ? "00000000" : "00000000 00000000",
                              String.format(description + "\n Register Save Area for register [%d] " +
                                            "due to register being updated",reg)));
        }
        
        public BigInteger  getLength() {return(BigInteger.ZERO);}
        /**
         * The slot is aligned to the register width.
         */
        public BigInteger  getAlign()  {return(BigInteger.valueOf(xLen>>3));}
        
        public int[]  getPosParmMinMax() {
            
            return(new int[] {1,1});
        }
	    
	}
	
//	---- OpCodeProcessor for float register save area ---------------------------------------
	
	public class FloatRegSaveArea extends DVOpCodeProcessor {
	    
	    private final String description;
	    
        public FloatRegSaveArea(String desc) {
            
            description = desc;
        }
        
        public DVCode generateCode(DVStatements.Statement stmt) {
            
            Long reg;
            
            // No exclusion list is passed here, so register 0 is accepted.
            if ((reg = DVUtil.getRegister(stmt,regFileNoBits,0)) == null) return(null);
            
            // Float registers use the second half of the update flags, index 32 plus the register
            // number.
            if (!regUpdateFlags[32+reg.intValue()]) 
                return(new DVCode(null,null,
                                  String.format("Float Register Save Area skipped for register [%d] due to register not being updated",reg)));
            
            // The slot is abiFLen / 8 bytes: 4, 8 or 16 depending on the ABI, and an empty array
            // when the ABI has no float width.
            return(new DVCode(new byte[abiFLen>>3],
                    (abiFLen >> 3 == 4) ? "00000000" : "00000000 00000000",
                            String.format(description + "\n Float Register Save Area for register [%d] due to register being updated",reg)));
        }
        
        public BigInteger  getLength() {return(BigInteger.ZERO);}
        /**
         * Alignment follows the float width of the ABI.
         */
        public BigInteger  getAlign()  {return(BigInteger.valueOf(abiFLen>>3));}
        
        public int[]  getPosParmMinMax() {
            
            return(new int[] {1,1});
        }
	    
	}
	
	
//	---- No Parm Format -----------------------------------------------------------------
	
	public class NPFormat extends DVOpCodeProcessor {
	    
	    private final long      mask;
	    private final String    description;

	    private final Long      maskC;
	    private final String    descriptionC;
	    
        /**
         * Without a compressed word maskC stays null, so generateCode always emits the 32-bit
         * word.
         */
        public NPFormat(long mask, String desc) {
            
            this.mask        = mask;
            this.description = desc;
            this.maskC       = null;
            this.descriptionC= null;
        }
        
        public NPFormat(long mask, String desc, Long maskC, String descC) {
            
            this.mask        = mask;
            this.description = desc;
            this.maskC       = maskC;
            this.descriptionC= descC;
        }
        
        public DVCode generateCode(DVStatements.Statement stmt) {
            
           // The compressed word is used only while useCExtension is on and one was given; the
           // listing then names the instruction as "OP -> C.OP".
           if (useCExtension && maskC != null)
               return(new DVCode(convertLongToShortCode(maskC),
                                 String.format("%02X%02X",(maskC)&0xff,maskC>>8&0xff),
                                 String.format("%s\n Machine Instruction.... %04X [BIG ENDIAN]",
                                               stmt.getOpCode() + " -> C." + stmt.getOpCode() + " " + descriptionC,maskC)));
            
          // The hex text lists bytes low first, while the description prints the word most
          // significant byte first.
          return(new DVCode(convertLongToCode(mask),
                            String.format("%02X%02X%02X%02X",(mask)&0xff,mask>>8&0xff,mask>>16&0xff,mask>>24&0xff),
                            String.format("%s\n Machine Instruction.... %08X [BIG ENDIAN]",
                                           stmt.getOpCode() + " " + description,mask)));
        }
	    
        /**
         * Length is always 4 even when the compressed form may be emitted.
         */
        public BigInteger  getLength() {return(BI_4);}
        public BigInteger  getAlign()  {return(cExt ? BI_2 : BI_4);}
	}

//	---- R-Format ---------------------------------------------------------------------
	
	public class RFormat extends DVOpCodeProcessor {
	    
	    /**
	     * Fixed opcode, funct3 and funct7 bits, plus a fixed rs2 for the constant types.
	     */
	    private final long       mask;
	    private final RFormatType formatType;
	    private final boolean    floatDestReg;
        private final String     description;  

        /**
         * Plain three-operand integer instruction with destination register 0 refused.
         */
        public RFormat(long op, long f3, long f7, String desc) {
            
            this.mask         = f7<<25 | f3<<12 | op;
            this.formatType   = RFormatType.NORMAL;
            this.floatDestReg = false;
            this.description  = desc;
        }
        
        public RFormat(long op, long f3, long f7, boolean floatDR, String desc) {
            
            this.mask         = f7<<25 | f3<<12 | op;
            this.formatType   = RFormatType.NORMAL;
            this.floatDestReg = floatDR;
            this.description  = desc;
        }
        
        /**
         * funct3 is left zero because the RM keyword fills bits 14..12 at generation time.
         */
        public RFormat(long op, long f7, boolean floatDR, String desc) {
            
            this.mask         = f7<<25 | op;
            this.formatType   = RFormatType.RM;
            this.floatDestReg = floatDR;
            this.description  = desc;
        }
        
        /**
         * With CONST_SRC2REG_RM the f3 argument is the fixed rs2 value and goes to bit 20; every
         * other type places it at bit 12 as funct3.
         */
        public RFormat(long op, long f3, long f7, RFormatType ft, String desc) {
            
           if (ft == RFormatType.CONST_SRC2REG_RM) 
               this.mask     = f7<<25 | f3<<20  | op;
           else
               this.mask     = f7<<25 | f3<<12 | op;
               
           this.formatType   = ft;
           this.floatDestReg = false;
           this.description  = desc;
        }
        
        
        public RFormat(long op, long f3, long f7, boolean floatDR, RFormatType ft, String desc) {
            
           if (ft == RFormatType.CONST_SRC2REG_RM) 
               this.mask     = f7<<25 | f3<<20  | op;
           else
               this.mask     = f7<<25 | f3<<12 | op;
               
           this.formatType   = ft;
           this.floatDestReg = floatDR;
           this.description  = desc;
        }
        
        public RFormat(long op, long f3, long r2, long f7, String desc) {
            
            // Here f3 lands in bits 12..14 and r2 in bits 20..24, as in the constructor below,
            // which takes r2 before f3.
            this.mask         = f7<<25 | r2<<20 | f3<<12 | op;
            this.formatType   = RFormatType.CONST_SRC2REG;
            this.floatDestReg = false;
            this.description  = desc;
        }
        
         /**
          * This constructor takes the fixed rs2 before funct3 and also sets whether the
          * destination is a float register.
          */
         public RFormat(long op, long r2, long f3, long f7, boolean floatDR, String desc) {
            
            this.mask         = f7<<25 | r2<<20 | f3<<12 | op;
            this.formatType   = RFormatType.CONST_SRC2REG;
            this.floatDestReg = floatDR;
            this.description  = desc;
        }
        
	    public DVCode generateCode(DVStatements.Statement stmt) {
	        
	        Long d,s ;
	        Long s2  = 0l;
            
            // The destination is read three ways: any register for ZERO_DESTREG_OK, none (rd 0)
            // for ZERO_DESTREG, otherwise operand 0 with register 0 refused unless the destination
            // is a float register.
            if (formatType == RFormatType.ZERO_DESTREG_OK) {
            	
            	if ((d = DVUtil.getRegister(stmt,regFileNoBits,0)) == null) return(null);
            }
            else if (formatType == RFormatType.ZERO_DESTREG) 
                d = 0l;
            else 
                if ((d = DVUtil.getRegister(stmt,regFileNoBits,floatDestReg ? null : destRegExclList,0)) == null) return(null);

            // The destination is marked before any later operand check, so a statement that fails
            // afterwards still leaves its register marked.
            if (regUpdateFlags != null) regUpdateFlags[d.intValue() + (floatDestReg ? 32 : 0)] = true;
	        
	        // Three operands mean rd, rs1, rs2. Types whose rs2 or rd is fixed by the opcode
	        // refuse the third operand.
	        if (stmt.getOpCodeParm().getPositionalParmListSize() > 2) {
	              if (formatType == RFormatType.CONST_SRC2REG || 
	            		  formatType == RFormatType.CONST_SRC2REG_RM)
	                return(stmt.putErrorNoCode("Reg2 is used as opCode extension for this opCode - only two positional parameters are allowed"));
	              else if (formatType == RFormatType.ZERO_DESTREG)
	                  return(stmt.putErrorNoCode("RegD is used as opCode extension for this opCode - only two positional parameters are allowed"));
 	        	if ((s = DVUtil.getRegister(stmt, regFileNoBits, 1)) == null) return(null);
	            if ((s2 = DVUtil.getRegister(stmt, regFileNoBits, 2)) == null) return(null);
	        }
	        else {
	        	// With two operands, the constant-rs2 types take rs1 from operand 1, ZERO_DESTREG
	        	// takes rs1 and rs2 from operands 0 and 1, and the rest treat the destination as
	        	// rs1: "ADD 10, 11" builds ADD x10, x10, x11.
	        	if (formatType == RFormatType.FBOOLEAN)
	        	       return(stmt.putErrorNoCode("For floating boolean opCodes three register parameters are required"));
	        	else if (formatType == RFormatType.CONST_SRC2REG ||
	                     formatType == RFormatType.CONST_SRC2REG_RM) {
	        	    if ((s = DVUtil.getRegister(stmt, regFileNoBits, 1)) == null) return(null);
	            }
	            else if (formatType == RFormatType.ZERO_DESTREG) {
	            	if ((s = DVUtil.getRegister(stmt, regFileNoBits, 0)) == null) return(null);
	            	if ((s2 = DVUtil.getRegister(stmt, regFileNoBits, 1)) == null) return(null);
	            }
	        	else {
	        		s = d;
	                if ((s2 = DVUtil.getRegister(stmt, regFileNoBits, 1)) == null) return(null);
	            }
	        }
	        
	        Long r = null;
	        
	        if (formatType == RFormatType.RM ||
	        	formatType == RFormatType.CONST_SRC2REG_RM) {
	        	
	          // Only the rounding-mode types read RM; validRM lists the accepted values and a
	          // failure ends generation with null.
	          if ((r=DVUtil.getAbsoluteKeyWordValue(stmt,0,"RM",validRM,7l)) == null)	
	            return(null);
	        }
	        	
	        // The compressed attempt comes after all operands are read, and falls through to the
	        // 32-bit word when cRFormat returns null.
	        if (useCExtension) {
	            
	            DVCode cCode = cRFormat(stmt,d,s,s2);
	            if (cCode != null) return(cCode);
	        }
	        
	        // Example ADD x10, x11, x12: 0x33 | 12 << 20 | 11 << 15 | 10 << 7 = 0x00C58533. For
	        // constant-rs2 types s2 stays 0 so the fixed rs2 in the mask is kept.
	        long instr = mask | (r!= null ? r.longValue()<<12 : 0) | s2 << 20 | s << 15 | d << 7;
	        
	        return(new DVCode(convertLongToCode(instr),
	                          String.format("%02X%02X%02X%02X",(instr)&0xff,instr>>8&0xff,instr>>16&0xff,instr>>24&0xff),
	                          String.format("%s\n Machine Instruction....... %08X [BIG ENDIAN]\n" + 
	                                        (formatType == RFormatType.ZERO_DESTREG ? "" : String.format(" Destination Register...... %2d\n",d)) +
	                                        ((formatType == RFormatType.CONST_SRC2REG || 
	                                        	formatType == RFormatType.CONST_SRC2REG_RM) ? "" : String.format(" Source 2    Register...... %2d\n",s2)) +
	                                        " Source 1    Register...... %2d\n" +
	                                        ((r!=null) ? String.format(" Round Mode................ %3s",Long.toString(r,2)) : ""),
	                                        description,instr,s)));
	    }
	    /**
	     * The length estimate is 2 whenever C was configured, even if a 32-bit word is emitted.
	     */
	    public BigInteger  getLength() {return(cExt ? BI_2 : BI_4);}
	    public BigInteger  getAlign()  {return(cExt ? BI_2 : BI_4);}
	    
	    public int[]  getPosParmMinMax() {
	        
	        return(new int[] {2,3});
	    }
	    
        public String[]  getKeyWordList() {
            
            return(new String[] {"RM"});
        }
        
        /**
         * Accepted values for the RM keyword: 0 to 4 and 7.
         */
        private final long[]     validRM={0,1,2,3,4,7};
        
	}

	
	
	//	R4 - type format processor
	
		public class R4Format extends DVOpCodeProcessor {
		
		private final long mask;
		private final boolean rmFlag;
		private final boolean floatDestReg;
		
		private final String description;
		
		/**
		 * rmFlag true means the RM keyword is read and placed at bits 14..12.
		 */
		public R4Format(long mask, String description) {
			this.mask = mask;
			rmFlag = true;
			floatDestReg = false;
			this.description = description;
		}
		
		public R4Format(long mask, boolean floatDestReg, String description) {
			this.mask = mask;
			rmFlag = true;
			this.floatDestReg = floatDestReg;
			this.description  = description;
		}
		
	

		/**
		 * This constructor fixes funct3 in the mask and skips the RM keyword.
		 */
		public R4Format(long opBits, long funct3, String description) {
			this.mask = opBits | funct3 << 12;
			rmFlag = false;
			floatDestReg = false;
			this.description = description;
		}
		
		public DVCode generateCode(DVStatements.Statement statement) {
			
			
			Long destReg, src2Reg, src3Reg, src1Reg;
			
			// Register 0 is refused as destination only when the destination is an integer
			// register.
			if ((destReg = DVUtil.getRegister(statement, regFileNoBits, floatDestReg ? null : destRegExclList, 0)) ==null) return null;
			if (regUpdateFlags!=null) regUpdateFlags[destReg.intValue() + (floatDestReg ? 32 : 0)] = true;
			
			
			// With three operands the destination doubles as rs1: "FMADD.S 1, 2, 3" builds rs1 1,
			// rs2 2, rs3 3.
			if (statement.getOpCodeParm().getPositionalParmListSize()<4) {
				
				src1Reg = destReg;
				
				if ((src2Reg = DVUtil.getRegister(statement, regFileNoBits, 1)) ==null) return null;
				if ((src3Reg = DVUtil.getRegister(statement, regFileNoBits, 2)) ==null) return null;
			} else {
				
				if ((src1Reg = DVUtil.getRegister(statement, regFileNoBits, 1)) ==null) return null;
				if ((src2Reg = DVUtil.getRegister(statement, regFileNoBits, 2)) ==null) return null;
				if ((src3Reg = DVUtil.getRegister(statement, regFileNoBits, 3)) ==null) return null;
			}
			
			
			
			
		
			Long roundMode = null;
			// A failed RM lookup ends generation with null.
			if (rmFlag && (roundMode = DVUtil.getAbsoluteKeyWordValue(statement, 0, "RM", validRM, 7L)) == null)
				return null;
			
		
			// without a round mode the funct3 bits come from the mask
			long word = mask | src3Reg << 27 | src2Reg << 20 | src1Reg << 15 | (roundMode == null ? 0L : roundMode) << 12 | destReg << 7;
			
			// Example FMADD.S f1, f2, f3, f4 with RM 7: 0x43 | 4 << 27 | 3 << 20 | 2 << 15 | 7 <<
			// 12 | 1 << 7 = 0x203170C3.
			return new DVCode (	convertLongToCode(word),
						String.format("%02X%02X%02X%02X", word & 0xff, (word >>  8) & 0xff, (word >> 16) & 0xff, (word >> 24) & 0xff),
						String.format("%s\n" +
								" Machine Instruction....... %08X [BIG ENDIAN]\n" +
								" Destination Register...... %2d\n" +
								" Source 3    Register...... %2d\n" +
								" Source 1    Register...... %2d\n" +
								" Source 2    Register...... %2d" +
								(roundMode == null ? "" : 
									"\n Round Mode................ " +
												String.format("%3s", Long.toString(roundMode, 2)).replace(' ', '0')),
								description,
								word,
								destReg, src3Reg, src1Reg, src2Reg, roundMode
								));	
		
		}
		
		/**
		 * The length estimate follows cExt like the other 32-bit formats.
		 */
		public BigInteger getLength() {
			return cExt ? BI_2 : BI_4;
		}
		
		public BigInteger getAlign() {
			return cExt ? BI_2 : BI_4;
		}
		
		public int [] getPosParmMinMax() {return new int [] {3,4};}
		public String [] getKeyWordList() {return new String [] {"RM"};}
		
		private final long [] validRM = {0, 1, 2, 3, 4, 7};
	}
	
	

	//	I - type format processor
	
	
	
	public class IFormat extends DVOpCodeProcessor {

		
		/**
		 * Opcode plus funct3 at bits 14..12.
		 */
		private final long mask;
		private final boolean conditional;
		private final EnumSet<DVUtil.ImmType> immType;
		/**
		 * The immediate kinds allowed once a base register is given explicitly: the full set minus
		 * base-plus-displacement.
		 */
		private final EnumSet<DVUtil.ImmType> immTypeNoBase;
		private final boolean immNZ;
		private final boolean floatReg;
		private final String description;
		
		public IFormat(long opBits, long funct3, EnumSet<DVUtil.ImmType> immType, String description) {
			
			// funct3 is shifted to bits 14..12; for LB that leaves mask 0x003.
			this.mask  = opBits | funct3 << 12;
			this.immType = immType;
			EnumSet <DVUtil.ImmType> tmpImmTypeNoBase = immType.clone();
			tmpImmTypeNoBase.remove(DVUtil.ImmType.BASEDSP);
			this.immTypeNoBase = tmpImmTypeNoBase;
			this.conditional = false;
			this.immNZ = false;
			this.floatReg = false;
			this.description = description;
		}
		
		public IFormat(long opBits, long funct3, EnumSet<DVUtil.ImmType> immType, 	EnumSet<IFormatType>formatTypes, String description) {
			
			this.mask  = opBits | funct3 << 12;
			
			this.immType = immType; 
			EnumSet <DVUtil.ImmType> tmpImmTypeNoBase = immType.clone();
			tmpImmTypeNoBase.remove(DVUtil.ImmType.BASEDSP);
			this.immTypeNoBase = tmpImmTypeNoBase;
			this.conditional = formatTypes.contains(IFormatType.CONDITIONAL);
			this.immNZ = formatTypes.contains(IFormatType.IMM_NOT_ZERO);
			this.floatReg = formatTypes.contains(IFormatType.FLOAT_REG);
			
			this.description = description;
		}
		
		
		public DVCode generateCode(DVStatements.Statement statement) {
			
			Long destReg, src1Reg = null;
			Long cond=0L;
		
			// Any keyword is treated as COND; non-conditional opcodes refuse it, and the value is
			// read as a 0 or 1 flag.
			if (statement.getOpCodeParm().getKeyWordParmListSize()>0) {
				if (!conditional)
					return statement.putErrorNoCode("Key-word parameter [COND] specified but not allowed for this opCode");
						
				if ((cond=DVUtil.getBooleanKeyWordValue(statement, 0, "COND", 0L)) == null) return null;
			}
			
		
			if ((destReg = DVUtil.getRegister(statement, regFileNoBits, 0)) == null) return null;
		
			// An unconditional load marks its destination. A conditional one does not; it emits
			// nothing when its destination has not already been written in this pass.
			if (cond == 0) regUpdateFlags [destReg.intValue() + (floatReg ? 32 : 0)] = true;
			
			if (cond == 1 && !regUpdateFlags [destReg.intValue() + (floatReg ? 32 : 0)]) return 
						new DVCode (null, null, 
							String.format("OpCode [%s] skipped due to destination register not having been updated", statement.getOpCode()));							
		
			DVImmediateOperand immediate;
			
			// A sub-parameter on operand 1 is the explicit rs1, and the immediate may then not be
			// base-plus-displacement.
			if (statement.getOpCodeParm().getSubParmListSize(1)>0) {
				if ((src1Reg = DVUtil.getRegister(statement, regFileNoBits, 1, 0)) == null) return null;		    
				if ((immediate = DVUtil.getImmediate(statement, 1, 12, true, immTypeNoBase)) == null) return null;
			} else {
				if ((immediate = DVUtil.getImmediate(statement, 1, 12, true, immType)) == null) return null;
			}
		
			
			if (immediate.immType == DVUtil.ImmType.BASEDSP) {
				
				// Masking keeps the 12-bit two's complement form: -4 becomes 0xFFC.
				long imm = maskImmediate(immediate.integer.longValue(), 12);
				Long baseReg = immediate.baseReg;
				
				// The compressed attempt comes before the FENCE checks.
				if (useCExtension) {
					DVCode cCode;
					if ((cCode = cIFormat(statement, destReg, baseReg, immediate.integer)) != null) return cCode;
				}
				
				// For FENCE a zero immediate is refused and both registers must be 0.
				if (immNZ && immediate.integer.equals(BigInteger.ZERO))
					return statement.putErrorNoCode("Immediate for this opCode cannot be zero");

				if (immNZ && (destReg != 0 || baseReg != 0))
					return statement.putErrorNoCode("Registers for this opCode must be zero");
			
				
				// Example LW x10, 8(x2): 0x2003 | 8 << 20 | 2 << 15 | 10 << 7 = 0x00812503.
				long word = mask | imm << 20 | baseReg << 15 | destReg << 7;
				
				return new DVCode (	convertLongToCode(word),
						String.format("%02X%02X%02X%02X", word & 0xff, (word >>  8) & 0xff, (word >> 16) & 0xff, (word >> 24) & 0xff),
						String.format("%s\n" +
									" Machine Instruction....... %08X [BIG ENDIAN]\n" +
									" Destination Register...... %2d\n" +
									" Src 1/Base  Register...... %2d\n" +
									" Immediate Displacement.... %s [HEX]\n" +
									"%s Immediate Encoded......... %s [BIN] Bits [11:0]",									
									description,
									word,
									destReg, baseReg,
									immediateToHex(immediate.integer, 3),
									(immediate.sectOffset!=null) ? String.format(" Immediate Offset.......... %s [HEX]\n",
													immediateToHex(immediate.sectOffset, 6)) : "",
									immediateToBinary(immediate.integer, bitSections)));
			}
			
			// Without an explicit rs1 the destination is used: "ADDI 10, 5" builds ADDI x10, x10,
			// 5.
			if (src1Reg == null) src1Reg = destReg;
			
			if (immediate.immType == DVUtil.ImmType.INTEGER) {

				long imm = maskImmediate(immediate.integer.longValue(), 12);					

				if (useCExtension) {
					DVCode cCode;
					if ((cCode = cIFormat(statement, destReg, src1Reg, immediate.integer)) != null) return cCode;
				}	
			
				if (immNZ && immediate.integer.equals(BigInteger.ZERO))
					return statement.putErrorNoCode("Immediate for this opCode cannot be zero");
			
				// Same layout as the base-register case, with the explicit or defaulted rs1.
				long word = mask | imm << 20 | src1Reg << 15 | destReg << 7;
				return new DVCode (	convertLongToCode(word),
								String.format("%02X%02X%02X%02X", word & 0xff, (word >>  8) & 0xff, (word >> 16) & 0xff, (word >> 24) & 0xff),
								String.format("%s\n" +
											" Machine Instruction....... %08X [BIG ENDIAN]\n" +
											" Destination Register...... %2d\n" +
											" Source 1    Register...... %2d\n" +
											" Immediate................. %s [HEX]\n" +
											" Immediate Encoded......... %s [BIN] Bits [11:0]",
											description, word,
											destReg, src1Reg,
											immediateToHex(immediate.integer, 3),
											immediateToBinary(immediate.integer, bitSections)));
			}
		
			// external symbol: immediate is left zero and resolved through relocations
		
			DVAbi.RelocationID [] relocationIDs;

			// Reaching here means the immediate is an external symbol; the immediate field stays 0
			// and relocations fill it.
			String symbolization = "";
		
			// A missing or unsupported qualifier reports an error and returns null with no
			// relocation added.
			if ((relocationIDs = abi.getRelocationID(statement, immediate.externalToken.getQualifier(), "I")) == null) return null;
		
			// Every relocation in the chain is attached to the statement with the symbol and its
			// constant addend.
			for (int rel=0; rel<relocationIDs.length; rel++) {
				symbolization += " : " + relocationIDs[rel].nameID;
				statement.addRelocation(immediate.externalToken.getSymbol(),
										immediate.externalToken.getIntConstant(),
										relocationIDs[rel]);
			}
		
			// Removes the leading " : " from the joined relocation names.
			symbolization = symbolization.substring(3);
		
			long word = mask | src1Reg << 15 | destReg << 7;
		
			return new DVCode (	convertLongToCode(word),
							String.format("%02X%02X%02X%02X", word & 0xff, (word >>  8) & 0xff, (word >> 16) & 0xff, (word >> 24) & 0xff),
							String.format("%s\n" +
										" Machine Instruction....... %08X [BIG ENDIAN]\n" +
										" Destination Register...... %2d\n" +
										" Source      Register...... %2d\n" +
										" External Symbol........... %s\n" +
										" Relocation Add-on......... %s [HEX]\n" +
										" Relocation ID(s).......... %s",
										description,								// #00
										word,										// #01
										destReg, src1Reg,						// #02	#03
										immediate.externalToken.getSymbol().getName(),	// #04
										immediateToHex(immediate.integer, 3),	// #05
										symbolization));						// #06
		}



		public BigInteger getLength() {
			// A conditional opcode may emit nothing, so its estimate is 0; otherwise 2 or 4
			// depending on cExt.
			return conditional ? BigInteger.ZERO : cExt ? BI_2 : BI_4;
		}
		public BigInteger getAlign() {
			return cExt ? BI_2 : BI_4;
		}
		public int [] getPosParmMinMax() {return new int [] {2,2};}
		public int [][] getSubParmMinMax() {
			// Operand 0 takes no sub-parameters; operand 1 may carry one, the base or source
			// register.
			return new int [][] {{0,0},{0, 1}};
		}
		public String [] getKeyWordList() {return new String [] {"COND"};}

		/**
		 * The encoded immediate is shown as one 12-bit group.
		 */
		private final int [] bitSections = {12};
			
	}
	
	public class IIFormat extends DVOpCodeProcessor {
		
		private final long mask;
		private final String description;
		
		public IIFormat(long opBits, long funct3, String description) {
			this.mask  = opBits | funct3 << 12;
			this.description = description;
		}
		
		public DVCode generateCode(DVStatements.Statement statement) {
			
			Long destReg;
			if ((destReg = DVUtil.getRegister(statement, regFileNoBits, 0)) == null) return null;
			// CSR reads always write the destination, so it is marked unconditionally.
			if (regUpdateFlags!=null) regUpdateFlags[destReg.intValue()] = true;
			
			DVImmediateOperand imm1, imm2;
			Long maskedImm1, maskedImm2;
			
			// The CSR number is read as a 12-bit value and the second immediate as 5 bits, both
			// with the signed flag off.
			if ((imm1 = DVUtil.getImmediate(statement, 1, 12, false, immInt)) == null) return null;
			maskedImm1 = maskImmediate(imm1.integer.longValue(), 12);
			
			if ((imm2 = DVUtil.getImmediate(statement, 2, 5, false, immInt)) == null) return null;
			maskedImm2 = maskImmediate(imm2.integer.longValue(), 5);
			
			// The first immediate (the CSR number) occupies bits 31:20 and the second the 5-bit
			// rs1 field at 19:15; both are range-checked as unsigned before masking.
			long word = mask | maskedImm1 << 20 | maskedImm2 << 15 | destReg << 7;
			
			// Example CSRRWI x5, 0x300, 3: 0x5073 | 0x300 << 20 | 3 << 15 | 5 << 7 = 0x3001D2F3.
			return new DVCode (	convertLongToCode(word),
					String.format("%02X%02X%02X%02X", word & 0xff, (word >>  8) & 0xff, (word >> 16) & 0xff, (word >> 24) & 0xff),
					String.format("%s\n" +
								" Machine Instruction....... %08X [BIG ENDIAN]\n" +
								" Destination Register...... %2d\n" +
								" Immediate 1st operand..... %s [HEX]\n" +
								" Immediate 1st encoded..... %s [BIN] Bits [11:0]\n" +
								" Immediate 2nd operand..... %s [HEX]\n" +
								" Immediate 2nd encoded..... %s [BIN] Bits [4:0]\n",
								description,
								word,
								destReg,
								immediateToHex (imm1.integer,3),
								immediateToBinary(imm1.integer, bitSections1),
								immediateToHex (imm2.integer,2),
								immediateToBinary(imm2.integer, bitSections2)));
		
		}


		public BigInteger getLength() {
			// Length is always 4: no compressed form is tried.
			return BI_4;
		}
		public BigInteger getAlign() {
			return cExt ? BI_2 : BI_4;
		}
		public int [] getPosParmMinMax() {return new int [] {3,3};}
		private final int [] bitSections1 = {12};
		private final int [] bitSections2 = {5};
	}
	

	// 	SH - type format processor
	
	
	public class SHFormat extends DVOpCodeProcessor {
		
		private final long mask;
		private final String description;
		/**
		 * Width of the shift amount: xLenNoBits for the full-width shifts and 5 for the word
		 * shifts.
		 */
		private final int noBits;
		
		public SHFormat(long opBits, long funct3, int noBits, String description) {
			this.mask  = opBits | funct3 << 12;
			this.noBits = noBits;
			this.description = description;
		}
		
		public DVCode generateCode(DVStatements.Statement statement) {
			
			Long destReg, sourceReg;

			if ((destReg = DVUtil.getRegister(statement, regFileNoBits, 0)) == null) return null;

			// Shifts always mark the integer destination.
			if (regUpdateFlags!=null) regUpdateFlags[destReg.intValue()] = true;

			// A sub-parameter on operand 1 is the source register; without one the destination is
			// shifted in place.
			if (statement.getOpCodeParm().getSubParmListSize(1)>0) {
				if ((sourceReg = DVUtil.getRegister(statement, regFileNoBits, 1, 0)) == null) return null;
			} else sourceReg = destReg;
		
			// The amount is range-checked to noBits bits, unsigned, then masked.
			DVImmediateOperand shiftAmount = DVUtil.getImmediate(statement, 1, "Shift Amount", noBits, false, immInt);
			if (shiftAmount == null) return null;
			long imm = maskImmediate(shiftAmount.integer.longValue(), noBits);

			if (useCExtension) {
				DVCode cCode;
				if ((cCode = cIFormat(statement, destReg, sourceReg, shiftAmount.integer)) != null) return cCode;
			}
			
			// Example SLLI x10, x10, 3: 0x1013 | 3 << 20 | 10 << 15 | 10 << 7 = 0x00351513; SRAI's
			// mask adds bit 30.
			long word = mask | imm << 20 | sourceReg << 15 | destReg << 7;

			// The listing shows the amount as one group of noBits bits.
			int [] bitSpan = new int [1];

			// The displayed bit span is the shift amount width, noBits.
			bitSpan[0] = noBits;
		
			return new DVCode (	convertLongToCode(word),
							String.format("%02X%02X%02X%02X", word & 0xff, (word >>  8) & 0xff, (word >> 16) & 0xff, (word >> 24) & 0xff),
							String.format("%s\n" +
									" Machine Instruction....... %08X [BIG ENDIAN]\n" +
									" Destination Register...... %2d\n" +
									" Source 1    Register...... %2d\n" +
									" Shift Amount.............. %s [HEX]\n" +
									" Shift Amount Encoded...... %s [BIN] Bits ["+String.format("%d", bitSpan[0] - 1) +":0]\n",
									description,
									word,
									destReg, sourceReg,
									immediateToHex (shiftAmount.integer,2),
									immediateToBinary(shiftAmount.integer, bitSpan)));
		}

		public BigInteger getLength() {
			return cExt ? BI_2 : BI_4;
		}
		public BigInteger getAlign() {
			return cExt ? BI_2 : BI_4;
		}
		public int [] getPosParmMinMax() {
			return new int [] {2,2};
		}
		public int [][] getSubParmMinMax() {
			return new int [][] {{0,0},{0, 1}};
		}
	}


    /*
     * Layout of the 'S' type instruction format:
     *
     *               31          25 24    20 19    15 14 12 11          7 6       0
     *
     *              +--------------+--------+--------+-----+-------------+---------+
     *              |  imm[11:5]   |  rs2   |  rs1   |func3|  imm[4:0]   | opCode  |
     *              +--------------+--------+--------+-----+-------------+---------+
     */


    public class SFormat extends DVOpCodeProcessor{
    	
        private final long           mask;
        private final String         description;
        private final EnumSet<DVUtil.ImmType>    immType;
        private final EnumSet<DVUtil.ImmType>    immTypeNoBase;
        private final boolean           conditional;
        private final boolean           floatReg;

        
        public SFormat(long opBits, long funct3, EnumSet<DVUtil.ImmType> immType, EnumSet<SFormatType> formatType, String description){
            // funct3 is placed at bits 14:12 by shifting it left 12; opBits supplies the remaining
            // fixed bits, such as the opcode.
            this.mask              = (funct3 << 12) | opBits;
            this.immType           = immType;
            // The clone is taken before removing BASEDSP, so the shared immIntExtBaseDsp set keeps
            // all its members.
            this.immTypeNoBase     = immType.clone(); 
                                     immTypeNoBase.remove(DVUtil.ImmType.BASEDSP);
            this.conditional       = formatType.contains(SFormatType.CONDITIONAL);
            this.floatReg          = formatType.contains(SFormatType.FLOAT_REG);
            this.description       = description;
        }

        
        public SFormat(long opBits, long funct3, EnumSet<DVUtil.ImmType> immType, String description){
            this.mask              = (funct3 << 12) | opBits;
            this.immType           = immType; 
            this.immTypeNoBase     = immType.clone(); 
                                     immTypeNoBase.remove(DVUtil.ImmType.BASEDSP);
            this.conditional       = false;
            this.floatReg          = false;
            this.description       = description;
        }

        
        @Override
        public DVCode generateCode(final DVStatements.Statement statement){

            Long                baseReg;
            final Long          register;
            final DVImmediateOperand immediate;
            Long                cond = 0L;
            long instruction;

            // As in IFormat, any keyword means COND and is allowed only for conditional opcodes.
            if(statement.getOpCodeParm().getKeyWordParmListSize() > 0){
                if(!conditional){
                    return(statement.putErrorNoCode("Key-word parameter [COND] specified but not allowed for this opCode"));
                }
                if((cond = DVUtil.getBooleanKeyWordValue(statement, 0, "COND", 0L)) == null){
                    return(null);
                }
            }

            baseReg = null;
            // Operand 0 is the register whose value is stored (rs2); stores mark no update flag.
            if((register = DVUtil.getRegister(statement, regFileNoBits, 0)) == null){
                return(null);
            }

            // A conditional store is skipped while its source register has not been updated
            if((cond == 1) && ((regUpdateFlags == null) || !regUpdateFlags[register.intValue() + (floatReg ? 32 : 0)])){
                return(new DVCode(null, null, String.format("OpCode [%s] skipped due to source register not having been updated", statement.getOpCode())));
            }
            
            // A sub-parameter on operand 1 is the explicit base register.
            if(statement.getOpCodeParm().getSubParmListSize(1) > 0){
                if((baseReg = DVUtil.getRegister(statement, regFileNoBits, 1, 0)) == null){
                    return(null);
                }
                if((immediate = DVUtil.getImmediate(statement, 1, 12, true, immTypeNoBase)) == null){
                    return(null);
                }
            } else {
                // Without an explicit base the operand must be base-plus-displacement; a bare
                // integer or external symbol is refused.
                if((immediate = DVUtil.getImmediate(statement, 1, 12, true, immType)) == null){
                    return(null);
                }
                if(immediate.immType != DVUtil.ImmType.BASEDSP){
                    return(statement.putErrorNoCode("Base register not specified but immediate resolve to type [%s]", immediate.immType.name()));
                } 
            }
            
            if((immediate.immType == DVUtil.ImmType.INTEGER) || (immediate.immType == DVUtil.ImmType.BASEDSP)){
                long imm = maskImmediate(immediate.integer.longValue(), 12);

                // The base comes from the sub-parameter when given, otherwise from the parsed
                // displacement.
                if(baseReg == null){
                    baseReg = immediate.baseReg;
                }
                if(baseReg == null){
                    return(statement.putErrorNoCode("Explicit base register required when using a displacement"));
                }
             
                // cSFormat takes the base before the stored register.
                if(useCExtension){
                    DVCode cCode;
                    if((cCode = cSFormat(statement, baseReg, register, immediate.integer)) != null){
                        return(cCode);
                    }
                }

                // imm[11:5] goes to bits 31..25 and imm[4:0] to bits 11..7. Example SW x11,
                // 8(x10): 0x2023 | 8 << 7 | 11 << 20 | 10 << 15 = 0x00B52423.
                instruction = mask | ((((imm & 0x0fe0L) << 20) | ((imm & 0x001fL) << 7)) | (register << 20)) | (baseReg << 15);
                return(new DVCode(convertLongToCode(instruction),
                                  String.format("%02X%02X%02X%02X", 
                                  instruction & 0xffL, (instruction >> 8) & 0xffL, (instruction >> 16) & 0xffL, (instruction >> 24) & 0xffL),
                                  String.format("%s\n Machine Instruction....... %08X [BIG ENDIAN]\n Source 2    Register...... %2d\n Src. 1/Base Register...... %2d\n Immediate Displacement.... %s [HEX]\n%s Immediate Encoded......... %s [BIN] Bits [11:0]",
                                         description, instruction, register, baseReg, 
                                         immediateToHex(immediate.integer, 3),
                                         (immediate.sectOffset != null) ? String.format(" Immediate Offset.......... %s [HEX]\n", immediateToHex(immediate.sectOffset, 6)) : "",
                                         immediateToBinary(immediate.integer, bitSections)
                                        )
                                  ));
            }
            
            // Only external symbols reach here, and only when a base sub-parameter was given; the
            // relocations are attached before the type check below.
            String mappings = "";
            final DVAbi.RelocationID[] relocationIDs = abi.getRelocationID(statement, immediate.externalToken.getQualifier(), "S");
            if(relocationIDs == null){
                return(null);
            }
            for(int index = 0; index < relocationIDs.length; index++){
                mappings += " : " + relocationIDs[index].nameID;
                statement.addRelocation(immediate.externalToken.getSymbol(), immediate.externalToken.getIntConstant(), relocationIDs[index]);
            }

            if(immediate.immType != DVUtil.ImmType.EXTERNAL){
                return(statement.putErrorNoCode("Immediate type [%s] is invalid", immediate.immType));
            }
            // The base is read again from the sub-parameter of operand 1.
            baseReg = DVUtil.getRegister(statement, regFileNoBits, 1, 0);
            if(baseReg == null){
                return(statement.putErrorNoCode("Explicit base register required when using a relocated symbol"));
            }

            // Both immediate fields are left zero for the relocation to fill.
            instruction = mask | (register << 20) | (baseReg << 15);
            return(new DVCode(convertLongToCode(instruction),
                    String.format("%02X%02X%02X%02X", 
                            instruction & 0xffL, (instruction >> 8) & 0xffL, (instruction >> 16) & 0xffL, (instruction >> 24) & 0xffL),
                    String.format("%s\n Machine Instruction....... %08X [BIG ENDIAN]\n Source 2    Register...... %2d\n Src. 1/Base Register...... %2d\n External Symbol........... %s\n Relocation Add-on......... %s [HEX]\n Relocation ID(s).......... %s",
                            description, instruction, register, baseReg, immediate.externalToken.getSymbol().getName(), 
                              immediateToHex(immediate.integer, 3), mappings.substring(3)))
            );
        }
        
        
        @Override
        public BigInteger getLength() {
            // Conditional stores may emit nothing, so their estimate is 0.
            return((conditional) ? BigInteger.ZERO : ((cExt) ? BI_2 : BI_4));
        }

        
        @Override
        public BigInteger getAlign() {
            return((cExt) ? BI_2 : BI_4);
        }

        
        @Override
        public int[] getPosParmMinMax(){
            return(new int[]{2, 2});
        }
        
        
        @Override
        public int[][] getSubParmMinMax(){
            return(new int[][]{{0,0}, {0,1}});
        }
        
        
        @Override
        public String[] getKeyWordList(){
            return(new String[]{"COND"});
        }
        
        /**
         * Immediate shown as bits 11..5 and 4..0, matching the two fields of the word.
         */
        private final int[] bitSections = {7,5};
    }
    
    
    
    
    /*
     * The following  class is a processor class for instruction sub-formats B/SB.
     */

    public class BFormat extends DVOpCodeProcessor {
    	
        private final long   mask;
        private final String description;

        public BFormat(long opBits, long funct3, String description) {
            // For BEQ the mask is 0x063.
            this.mask        = (funct3 << 12) | opBits;
            this.description = description;
        }

        
        @Override
        public DVCode generateCode(final DVStatements.Statement statement) {
            
            final Long          register1, register2;
            final DVImmediateOperand immediate;
            long instruction;

            if((register1 = DVUtil.getRegister(statement, regFileNoBits, 0)) == null){
                return(null);
            }
            if((register2 = DVUtil.getRegister(statement, regFileNoBits, 1)) == null){
                return(null);
            }
            // The target is a 13-bit signed PC-relative integer; external symbols are not
            // accepted.
            if((immediate = DVUtil.getImmediate(statement, 2, 13, true, immIntPCRel)) == null){
                return(null);
            }

            // Masked to 13 bits, -8 becomes 0x1FF8; an odd displacement is refused because bit 0
            // is not encoded.
            long imm = maskImmediate(immediate.integer.longValue(), 13);
            if((imm & 1) != 0){
                return(statement.putErrorNoCode("Immediate PC relative displacement low bit is not zero"));
            }

            // The branch is recorded before the compressed attempt, so postProcess sees it in
            // either encoding.
            LinkedList<BranchStmt> stmtList = branchStmtList.get(statement.getOffset());
            if(stmtList == null) {
                stmtList = new LinkedList<BranchStmt>();
                branchStmtList.put(statement.getOffset(), stmtList);
            }
            // The stored target is the statement offset plus the displacement.
            stmtList.add(new BranchStmt(statement, immediate.integer.add(statement.getOffset()), true));

            if(useCExtension){
                DVCode cCode;
                if((cCode = cBFormat(statement, register1, register2, immediate.integer)) != null){
                    return(cCode);
                }
            }

            // imm[12] goes to bit 31, imm[11] to bit 7, imm[10:5] to bits 30..25, imm[4:1] to bits
            // 11..8. Example BEQ x10, x11, +16: 0x63 | 0x800 | 11 << 20 | 10 << 15 = 0x00B50863.
            instruction = mask | ((((imm & 0x1000L) << 19) | ((imm & 0x800L) >> 4)) |
                                  ((imm & 0x07e0L) << 20)| ((imm & 0x001eL) << 7)) |
                          (register2 << 20) | (register1 << 15);
            return(new DVCode(convertLongToCode(instruction),
                              String.format("%02X%02X%02X%02X",
                                      instruction & 0xffL, (instruction >> 8) & 0xffL, (instruction >> 16) & 0xffL, (instruction >> 24) & 0xffL),
                              String.format("%s\n Machine Instruction....... %08X [BIG ENDIAN]\n Source 1    Register...... %2d\n Source 2    Register...... %2d\n Immediate PCRel........... %03X [HEX]\n Immediate Sect. Offset.... %08X [HEX]\n Immediate Bits [12:1]..... %s [BIN] bits [12:1]\n",
                                      description, instruction, register1, register2, 
                                      immediate.integer, immediate.integer.add(statement.getOffset()),
                                      immediateToBinary(immediate.integer.shiftRight(1), bitSections)) 
                              ));
        }
        
        
        @Override
        public BigInteger getLength(){
            return(cExt ? BI_2 : BI_4);
        }
        
        @Override
        public BigInteger getAlign(){
            return(cExt ? BI_2 : BI_4);
        }

        
        @Override
        public int[] getPosParmMinMax(){
            return(new int[]{3, 3});
        }
        
        
        /**
         * Displacement bits 12..1 are shown in the same groups as their fields: 12, 11, 10..5,
         * 4..1.
         */
        private final int[] bitSections = {1,1,6,4};
    }

    
    /*
     * The following class is a processor class for instruction sub-formats U.
     */


    public class UFormat extends DVOpCodeProcessor {
    	
        private final long           mask;
        private final UFormatType       formatType;
        private final String         description;

        public UFormat(long mask, UFormatType formatType, String description) {
            this.mask        = mask;
            this.formatType  = formatType;
            this.description = description;
        }

        public UFormat(long mask, String description) {
            this.mask        = mask;
            this.formatType  = UFormatType.NORMAL;
            this.description = description;
        }

        @Override
        public DVCode generateCode(final DVStatements.Statement statement) {
            
            final Long          register;
            int                 iParm;
            final DVImmediateOperand immediate;
            
            long instruction;

            // A normal U instruction reads rd from operand 0 (register 0 refused) and marks it;
            // the immediate then comes from operand 1.
            if(formatType == UFormatType.NORMAL){
                if((register = DVUtil.getRegister(statement, regFileNoBits, destRegExclList, 0)) == null){
                    return(null);
                }
                if(regUpdateFlags != null){
                    regUpdateFlags[register.intValue()] = true;
                }
                iParm = 1;
            } else {
                register = 0L;
                iParm = 0;
            }
            // The immediate is a 32-bit signed value: integer, PC-relative or an external symbol.
            if((immediate = DVUtil.getImmediate(statement, iParm, 32, true, immIntExtPCRel)) == null){
                return(null);
            }

            // For a symbol the upper field stays 0 and the U-format relocations fill it.
            if(immediate.immType == DVUtil.ImmType.EXTERNAL){
                String mappings = "";
                final DVAbi.RelocationID[] mappingIDs = abi.getRelocationID(statement, immediate.externalToken.getQualifier(), "U");
                if(mappingIDs == null){
                    return(null);
                }
                for(int index = 0; index < mappingIDs.length; index++){
                    mappings += " : " + mappingIDs[index].nameID;
                    statement.addRelocation(immediate.externalToken.getSymbol(), immediate.externalToken.getIntConstant(), mappingIDs[index]);
                }

                instruction = mask | (register << 7);
                return(new DVCode(convertLongToCode(instruction),
                        String.format("%02X%02X%02X%02X",
                                instruction & 0xffL, (instruction >> 8) & 0xffL, (instruction >> 16) & 0xffL, (instruction >> 24) & 0xffL),
                        String.format("%s\n Machine Instruction....... %08X [BIG ENDIAN]\n Destination Register...... %2d\n External Symbol........... %s\n Relocation Add-on......... %s [HEX]\n Relocation ID............. %s",
                                description, instruction, register, immediate.externalToken.getSymbol().getName(), 
                                  immediateToHex(immediate.externalToken.getIntConstant(), 5), mappings.substring(3))
                      ));
            }

            // The operand is the full value, not the upper 20 bits: 0x12345000 is accepted,
            // 0x12345 is refused.
            if((immediate.integer.longValue() & 0x0fffL) != 0){
                return(statement.putErrorNoCode("Immediate [%05X] 12 low bits are not zero", immediate.integer.longValue()));
            }
            long imm = immediate.integer.longValue();
            // Masking to 32 bits turns -4096 into 0xFFFFF000, which is ORed in without a shift.
            imm = maskImmediate(imm, 32);

            if(useCExtension){
                DVCode cCode;
                if((cCode = cUFormat(statement, register, imm)) != null){
                    return(cCode);
                }
            }

            // Example LUI x10, 0x12345000: 0x37 | 10 << 7 | 0x12345000 = 0x12345537.
            instruction = mask | (register << 7) | imm;
            return(new DVCode(convertLongToCode(instruction),
                              String.format("%02X%02X%02X%02X",
                                  instruction & 0xffL, (instruction >> 8) & 0xffL, (instruction >> 16) & 0xffL, (instruction >> 24) & 0xffL),
                              String.format("%s\n Machine Instruction....... %08X [BIG ENDIAN]\n Destination Register...... %2d\n Immediate PCRel........... %06X [HEX]\n Immediate Sect. Offset.... %s [HEX]\n Immediate Encoded......... %s [BIN] Bits [31:12]",
                                      description, instruction, register, immediate.integer, immediateToHex(immediate.integer.add(statement.getOffset()), 5),
                                      immediateToBinary(immediate.integer.shiftRight(12), bitSections)) 
                              ));
        }
        
        
        @Override
        public BigInteger getLength() {
            return(BI_4);
        }

        
        @Override
        public BigInteger getAlign(){
            return(cExt ? BI_2 : BI_4);
        }

        
        @Override
        public int[] getPosParmMinMax(){
            // A normal U instruction needs both operands; the ZERO_DESTREG form needs only the
            // immediate.
            return(new int[]{(formatType == UFormatType.NORMAL) ? 2 : 1, 2});
        }
        
        
        private final int[] bitSections = {20};
    }

	

	
	/**
	 * The ordinals of these enums index the parallel tables in the getCi*, getCss*, getCls* and
	 * getCb* helpers, so constants must stay in the order those tables assume.
	 */
	enum CiImm {
		I,
		I16,
		L32,
		L64,
		L128
	}
	
	enum CssImm {
		L32,
		L64,
		L128
	}
	
	enum ClsImm {
		L32,
		L64,
		L128
	}
	
	enum CbImm {
		B,
		I,
		S
	}

	public class JFormat extends DVOpCodeProcessor {
		private final long mask;
		private final String description;
		
		public JFormat(long mask, String description) {
			this.mask = mask;
			this.description = description;
		}
		
		@Override
		public DVCode generateCode(DVStatements.Statement statement) { 
			
			Long rd = null;

			// With one operand there is no destination: rd is encoded as 0 and no flag is marked,
			// so "JAL label" is a plain jump.
			if (statement.getOpCodeParm().getPositionalParmListSize() > 1) {
				if ((rd = DVUtil.getRegister(statement, regFileNoBits, 0)) == null)
					return null;
				if (regUpdateFlags != null)
					regUpdateFlags[rd.intValue()] = true;
			}
			
			// The target is read from operand 0 or 1 as a 21-bit signed value.
			DVImmediateOperand immediate = DVUtil.getImmediate(statement, (rd == null) ? 0 : 1, 21, true, immIntExtPCRel);
			
			if (immediate == null)
				return null;
			
			if (rd == null)
				rd = 0L;
			
			// For a symbol the offset fields stay 0 and J-format relocations fill them; no branch
			// is recorded.
			if (immediate.immType == DVUtil.ImmType.EXTERNAL) {
				String relocations = "";
				DVAbi.RelocationID relocationID[] = abi.getRelocationID(statement, immediate.externalToken.getQualifier(), "J");
				if (relocationID == null)
					return null;
				for (int i = 0; i < relocationID.length; i++) {
					relocations += " : " + relocationID[i].nameID;
					statement.addRelocation(immediate.externalToken.getSymbol(), immediate.externalToken.getIntConstant(), relocationID[i]);
				}
				
				long word = mask | (rd << 7);
				return new DVCode(
						convertLongToCode(word),
						String.format("%02X%02X%02X%02X", 
								word & 0xFF, (word >> 8) & 0xFF, (word >> 16) & 0xFF, (word >> 24) & 0xFF),
						String.format("%s\n" 
								+ " Machine Instruction....... %08X [BIG ENDIAN]\n"
								+ " Destination Register...... %2d\n"
								+ " External Symbol........... %s\n"
								+ " Relocation Add-on......... %s [HEX]\n"
								+ " Relocation ID............. %s",
							description,
							word,
							rd,
							immediate.externalToken.getSymbol().getName(),
							immediateToHex(immediate.externalToken.getIntConstant(), 6),
							relocations.substring(3) // Skip over the inital " : "
							)
						);
			}
			
			// Masked to 21 bits; bit 0 must be zero because it is not encoded.
			long immValue = maskImmediate(immediate.integer.longValue(), 21);
			if ((immValue & 1) != 0)
				return statement.putErrorNoCode("Immediate low bit [%05X] low bit is on", immValue);
			
			LinkedList<BranchStmt> stmtList = branchStmtList.get(statement.getOffset());
			
			if (stmtList == null) {
				stmtList = new LinkedList<>();
				branchStmtList.put(statement.getOffset(), stmtList);
			}
			// Recorded as unconditional, which makes this jump a branch-to-branch target for
			// postProcess.
			stmtList.add(new BranchStmt(statement, immediate.integer.add(statement.getOffset()), false));
			
			if (useCExtension) {
				DVCode dvCode;
				if ((dvCode = cJFormat(statement, rd, immediate.integer)) != null)
					return dvCode;
			}
			
			// imm[20] goes to bit 31, imm[10:1] to bits 30..21, imm[11] to bit 20 and imm[19:12]
			// stays in place. Example JAL x1, +2048: 0x6F | 1 << 7 | 0x800 << 9 = 0x001000EF.
			long word = mask | (rd << 7)| ((immValue & 0x00100000L) << 11) |
					((immValue & 0x000007FEL) << 20) | ((immValue & 0x00000800L) << 9) |
					(immValue & 0x000FF000L) ;
			return new DVCode(
					convertLongToCode(word), 
					String.format("%02X%02X%02X%02X",
							word & 0xFF, (word >> 8) & 0xFF, (word >> 16) & 0xFF, (word >> 24) & 0xFF
							),
					String.format("%s\n" 
							+ " Machine Instruction....... %08X [BIG ENDIAN]\n"
							+ " Destination Register...... %2d\n"
							+ " Immediate PCRel........... %s [HEX]\n"
							+ " Immediate Sect. Offset.... %08X [HEX]\n"
							+ " Immediate Encoded......... %s [BIN] Bits [20:1]",
						description,
						word,
						rd,
						immediateToHex(immediate.integer, 6),
						immediate.integer.add(statement.getOffset()),
						immediateToBinary(immediate.integer.shiftRight(1), bitSections)
					) 
					);
			};
		
			
		
		@Override
		public BigInteger getLength() {
			return BI_4;
		}
		
		@Override
		public BigInteger getAlign() {
			if (cExt)
				return BI_2;
			return BI_4;
		}
		
		@Override
		public int[] getPosParmMinMax() {
			return new int[] {1, 2};
		}
		
		/**
		 * Shown in the order of the encoded fields: 20, 10..1, 11, 19..12.
		 */
		private final int bitSections[] = {1, 8, 1, 10};
	}
	
	
	// Any destination/source1 that is not X0
	// Any source2 that is not X0
	
	
	private DVCode cRFormat(DVStatements.Statement statement, long rd, long rs1, long rs2) {
		
		String opCode = statement.getOpCode();
		
		// ADD needs a nonzero destination. A zero source turns it into C.MV of the other source; a
		// destination equal to one source turns it into C.ADD of the other. ADD x10, x0, x11 gives
		// 0x8002 | 10 << 7 | 11 << 2 = 0x852E.
		if (opCode.contentEquals("ADD")) {
			if (rd == 0)
				return null;
			if (rs1 == 0 && rs2 != 0)
				return crEncode(statement, 0x8002, rd, rs2, statement.getOpCode() + " -> C.MV: copy value from source register to destination register");
			if (rs1 != 0 && rs2 == 0)
				return crEncode(statement, 0x8002, rd, rs1, statement.getOpCode() + " -> C.MV: copy value from source register to destination register");
			if (rd == rs1)
				return crEncode(statement, 0x9002, rd, rs2, statement.getOpCode() + " -> C.ADD: add value from source register to destination register");
			if (rd == rs2)
				return crEncode(statement, 0x9002, rd, rs1, statement.getOpCode() + " -> C.ADD: add value from source register to destination register");
			return null;
		}
	
		// The remaining compressed arithmetic forms need all three registers in 8..15 and the
		// destination equal to one source.
		if (rd < 8 || rd > 15 || rs1 < 8 || rs1 > 15 || rs2 < 8 || rs2 > 15 || (rd != rs1 && rd != rs2))
			return null;
		
		// rs is the source other than the destination, so AND x9, x8, x9 becomes C.AND x9, x8; the
		// commutative operations accept either order.
		long rs = rd == rs1 ? rs2 : rs1;
		
		switch (opCode) {
			case "AND":
				return caEncode(statement, 0x8C61, rd, rs, "AND -> C.AND: and value from source register with destination register");
			case "OR":
				return caEncode(statement, 0x8C41, rd, rs, "OR -> C.OR: or value from source register with destination register");
			case "XOR":
				return caEncode(statement, 0x8C21, rd, rs, "XOR -> C.XOR: xor value from source register with destination register");
			// Subtraction is not commutative, so only rd == rs1 is compressed.
			case "SUB":
				if (rd == rs1)
					return caEncode(statement, 0x8C01, rd, rs2, "SUB -> C.SUB: subtract value of source register from destination register");
				return null;
			case "ADDW":
				return caEncode(statement, 0x9C21, rd, rs, "ADDW -> C.ADDW: add value from source register with destination register and sign extend low 32 bits");
			case "SUBW":
				if (rd == rs1)
					return caEncode(statement, 0x9C01, rd, rs, "SUBW -> C.SUBW: subtract value of source register from destination register and sign extend low 32 bits");
				return null;
			default:
				return null;
		}
	}
	
	private DVCode cIFormat(DVStatements.Statement statement, long rd, long rs1, BigInteger imm) {
		
		// Callers pass rs1 as either the explicit source or the base register of a displacement.
		String opCode = statement.getOpCode();
		// bitLength excludes the sign bit, so a signed n-bit field holds the values whose bitLength
		// is below n. Example: -32 and 31 both have bitLength 5 and pass the "< 6" test for C.ADDI.
		int bitLen = imm.bitLength();
		int signum = imm.signum();
		
		switch (opCode) {
		case "ADDI":
			// C.ADDI4SPN needs rs1 x2, rd in 8..15, and a positive multiple of 4 below 1024.
			if (rs1 == 2 && validCReg(rd) && signum > 0 && bitLen < 11 && immLowBitsZero(imm, 2))
				return ciwEncode(statement, 0x0000, rd, imm, "ADDI -> C.ADDI4SPN: add immediate value multiplied by 4 to register 2 and store result to destination register");
			// All other ADDI forms need rd == rs1, rd not 0 and a nonzero immediate.
			if (rd != rs1 || rd == 0 || signum == 0)
				return null;
			if (bitLen < 6) {
				return ciEncode(statement, 0x0001, rd, imm, CiImm.I, "ADDI -> C.ADDI: add immediate value to destination register");
			}
			if (rd == 2) {
				// C.ADDI16SP takes x2 with a multiple of 16 whose bit length is below 10, i.e.
				// -512..496.
				if (bitLen < 10 && immLowBitsZero(imm, 4)) {
					return ciEncode(statement, 0x6001, rd, imm, CiImm.I16, "ADDI -> C.ADDI16SP: add immediate value multiplied by 16 to register 2");
				}
			}
			return null;
		
		case "ADDIW":
			if (rd != rs1 || rd == 0 || bitLen >= 6)
				return null;
			return ciEncode(statement, 0x2001, rd, imm, CiImm.I, "ADDIW -> C.ADDIW: add value from source register to destination register and sign extend low 32 bits");
			
			
		case "SLLI":
			if (rd != rs1 || signum <= 0)
				return null;
			// On bases wider than 64 a shift of 64 is encoded with the value 64, masked to zero in
			// the 6-bit field.
			if (xLen > 64 && imm.equals(BigInteger.valueOf(64))) {
				return ciEncode(statement, 0x0002, rd, BigInteger.valueOf(64), CiImm.I, "C.SLLI -> SLLI: left logical shift value of 64 in destination register encoded as zero");
			}
			// Shift amounts must fit in 5 bits, or in 6 bits when xLen is 64 or more.
			if (bitLen < 6 || ((xLen > 32) && (bitLen < 7))) {
				return ciEncode(statement, 0x0002, rd, imm, CiImm.I, "C.SLLI -> SLLI: left logical shift value in destination register by immediate");
			}
			return null;
		
		case "SRLI":
			// The logical and arithmetic right shifts need rd == rs1 in 8..15 and a positive
			// amount.
			if (!matchCRegPair(rd, rs1) || signum <= 0)
				return null;
			if (xLen > 64 && immAllBitsOne(imm, new int[] {6})) {
				return cbEncode(statement, 0x8001, rd, BigInteger.valueOf(64), CbImm.S, "C.SRLI -> SRLI: right logical shift value of 64 in destination register encoded as zero");
			}
			if (bitLen < 6 || (xLen == 64 && bitLen < 7) || (xLen > 64 && ((signum > 0 && bitLen < 6) ||
					(bitLen < 8 && immAllBitsOne(imm, new int[] {6, 5}))))) {
				return cbEncode(statement, 0x8001, rd, imm, CbImm.S, "C.SRLI -> SRLI: right logical shift value in destination register by immediate (sign extended to 7 bits)");
			}
			return null;
			
		case "SRAI":
			// Both SRAI and ANDI need rd == rs1, one of registers 8 to 15.
			if (!matchCRegPair(rd, rs1) || signum <= 0)
				return null;
			if (xLen > 64 && immAllBitsOne(imm, new int[] {6})) {
				return cbEncode(statement, 0x8401, rd, BigInteger.valueOf(64), CbImm.S, "C.SRAI -> SRAI: right arithmetic shift value in destination register by 64 encoded as zero");
			}
			if (bitLen < 6 || (xLen == 64 && bitLen < 7) || ((xLen > 64) &&  ((signum > 0 && bitLen < 6) ||
					(bitLen < 8 && immAllBitsOne(imm, new int[] {6, 5}))))) {
				return cbEncode(statement, 0x8401, rd, imm, CbImm.S, "C.SRAI -> SRAI: right arithmetic shift value in destination register by immediate (sign extended to 7 bits)");
			}
			return null;
			
		case "ANDI":
			// C.ANDI holds a 6-bit signed immediate.
			if (!matchCRegPair(rd, rs1) || bitLen >= 6)
				return null;
			return cbEncode(statement, 0x8801, rd, imm, CbImm.I, "C.ANDI -> SAND: and value in destination register by immediate (sign extended to 7 bits)");
			
		// A zero offset allows C.JR when rd is 0 and C.JALR when rd is 1, with rs1 placed in bits
		// 11..7.
		case "JALR":
			if (rd == 0 && rs1 != 0 && signum == 0)
				return crEncode(statement, 0x8002, rs1, rd, "C.J -> JALR: branch to source resgister address");
			if (rd == 1 && rs1 != 0 && signum == 0)
				return crEncode(statement, 0x9002, rs1, 0, "C.J -> JALR: branch to source resgister address and store return address in register 1");
			return null;
			
		case "LW":
			// Load offsets must be nonnegative multiples of 4; C.LWSP reaches 0..252 off x2 and
			// C.LW reaches 0..124 with both registers in 8..15.
			if (signum < 0 || bitLen >= 9 || !immLowBitsZero(imm, 2))
				return null;
			if (rs1 == 2 && rd != 0)
				return ciEncode(statement, 0x4002, rd, imm, CiImm.L32, "C.LWSP -> LW: load 32 bit value at offset Immediate[7:2] off register 2 into RegD");
			if (validCRegPair(rs1, rd) && bitLen < 8)
				return clEncode(statement, 0x4000, rd, rs1, imm, ClsImm.L32, "C.LW -> LW: load 32 bit value at offset Immediate[6:2] off Reg1 into RegD");
			return null;
			
		case "LD":
			// The 64-bit load uses multiples of 8: up to 504 off x2 and up to 248 with registers
			// 8..15.
			if (signum < 0 || bitLen >= 10 || !immLowBitsZero(imm, 3))
				return null;
			if (rs1 == 2 && rd != 0)
				return ciEncode(statement,  0x6002, rd, imm, CiImm.L64, "C.LDSP -> LD: load 64 bit value at offset Immediate[9:3] off register 2 into RegD");
			if (validCRegPair(rs1, rd) && bitLen < 9)
				return clEncode(statement, 0x6000, rd, rs1, imm, ClsImm.L64, "C.LD -> LD: load 64 bit value at offset Immediate[7:3] off Reg1 into RegD");
			return null;
			
		case "LQ":
			if (signum < 0 || bitLen >= 10 || !immLowBitsZero(imm, 4))
				return null;
			if (rs1 == 2 && rd != 0)
				return ciEncode(statement, 0x2002, rd, imm, CiImm.L128, "C.LQSP -> LQ: load 128 bit value at offset Immediate[10:4] off register 2 into RegD");
			if (validCRegPair(rs1, rd) && bitLen < 9)
				return clEncode(statement, 0x2000, rd, rs1, imm, ClsImm.L128, "C.LQ -> LQ: load 128 bit value at offset Immediate[8:4] off Reg1 into RegD");
			return null;

		case "FLW":
			if (signum < 0 || bitLen >= 9 || !immLowBitsZero(imm, 2))
				return null;
			// The float word loads are compressed only on a 32-bit base.
			if (xLen == 32 && rs1 == 2)
				return ciEncode(statement, 0x6002, rd, imm, CiImm.L32, "C.FLWSP -> FLW: load 32 bit value at offset Immediate[7:2] off register 2 into float RegD");
			if (xLen == 32 && validCRegPair(rs1, rd) && bitLen < 8)
				return clEncode(statement, 0x6000, rd, rs1, imm, ClsImm.L32, "C.FLW -> FLW: load 32 bit value at offset Immediate[6:2] off Reg1 into float RegD");
			return null;

		case "FLD":
			if (signum < 0 || bitLen >= 10 || !immLowBitsZero(imm, 3))
				return null;
			// The float double loads are compressed only when xLen is at most 64.
			if (xLen <= 64 && rs1 == 2 && rd != 0)
				return ciEncode(statement, 0x2002, rd, imm, CiImm.L64, "C.FLDSP -> FLD: load 64 bit value at offset Immediate[9:3] off register 2 into float RegD");
			if (xLen <= 64 && validCRegPair(rs1, rd) && bitLen < 9)
				return clEncode(statement, 0x2000, rd, rs1, imm, ClsImm.L64, "C.FLD -> FLD: load 64 bit value at offset Immediate[7:3] off Reg1 into float RegD");
			return null;

		default:
			return null;
		}
	}
	
	private DVCode cSFormat(DVStatements.Statement statement, long rs1, long rs2, BigInteger offset) {
		
		String opCode = statement.getOpCode();
		int signum = offset.signum();
		int bitLen = offset.bitLength();
		
		switch (opCode) {
		
		case "SW":
			// C.SWSP takes base x2 with an offset that is a multiple of 4 from 0 to 252; C.SW
			// takes both registers in 8..15 with 0 to 124.
			if (rs1 == 2 && signum >= 0 &&  bitLen < 9 && immLowBitsZero(offset, 2)) {
				return cssEncode(statement, 0xC002, rs2, offset, CssImm.L32, "C.SWSP -> SW: store 32 bit value in Reg2 (Source) at offset Immediate[7:2] off register 2 (Base)");
			}
			if (validCRegPair(rs1, rs2) && signum >= 0 && bitLen < 8 && immLowBitsZero(offset, 2))
				return csEncode(statement, 0xC000, rs2, rs1, offset, ClsImm.L32, "C.SW -> SW: store 32 bit value in Reg2 (Source) at offset Immediate[6:2] off Reg1 (Base)");
			return null;

		case "SD":
			// The 64-bit stores use multiples of 8, up to 504 off x2 and up to 248 otherwise.
			if (rs1 == 2 && signum >= 0 &&  bitLen < 10 && immLowBitsZero(offset, 3)) {
				return cssEncode(statement, 0xE002, rs2, offset, CssImm.L64, "C.SDSP -> SD: store 64 bit value in Reg2 (Source) at offset Immediate[9:3] off register 2 (Base)");
			}
			if (validCRegPair(rs1, rs2) && signum >= 0 &&  bitLen < 9 && immLowBitsZero(offset, 3)) {
				return csEncode(statement, 0xE000, rs2, rs1, offset, ClsImm.L64, "C.SD -> SD: store 64 bit value in Reg2 (Source) at offset Immediate[7:3] off Reg1 (Base)");
			}
			return null;

		case "SQ":
			if (rs1 == 2 && signum >= 0 &&  bitLen < 10 && immLowBitsZero(offset, 4)) {
				return cssEncode(statement, 0xA002, rs2, offset, CssImm.L128, "C.SQSP -> SQ: store 128 bit value in Reg2 (Source) at offset Immediate[10:4] off register 2 (Base)");
			}
			if (validCRegPair(rs1, rs2) && signum >= 0 &&  bitLen < 9 && immLowBitsZero(offset, 4)) {
				return csEncode(statement, 0xA000, rs2, rs1, offset, ClsImm.L128, "C.SQ -> SQ: store 128 bit value in Reg2 (Source) at offset Immediate[8:4] off Reg1 (Base)");
			}
			return null;

		case "FSW":
			// Float word stores are compressed only on a 32-bit base; float double stores only
			// when xLen is at most 64.
			if (xLen == 32 && rs1 == 2 && signum >= 0 &&  bitLen < 9 && immLowBitsZero(offset, 2))
				return cssEncode(statement, 0xE002, rs2, offset, CssImm.L32, "C.FSWSP -> FSW: store 32 bit value in float Reg2 (Source) at offset Immediate[7:2] off register 2 (Base)");
			if (xLen == 32 && validCRegPair(rs1, rs2) && signum >= 0 &&  bitLen < 8 && immLowBitsZero(offset, 2))
				return csEncode(statement, 0xE000, rs2, rs1, offset, ClsImm.L32, "C.FSW -> FSW: store 32 bit value in float Reg2 (Source) at offset Immediate[6:2] off Reg1 (Base)");
			return null;

		case "FSD":
			if (xLen <= 64 && rs1 == 2 && signum >= 0 &&  bitLen < 10 && immLowBitsZero(offset, 3))
				return cssEncode(statement, 0xA002, rs2, offset, CssImm.L64, "C.FSDSP -> FSD: store 64 bit value in float Reg2 (Source) at offset Immediate[9:3] off register 2 (Base)");
			if (xLen <= 64 && validCRegPair(rs1, rs2) && signum >= 0 &&  bitLen < 9 && immLowBitsZero(offset, 3))
				return csEncode(statement, 0xA000, rs2, rs1, offset, ClsImm.L64, "C.FSD -> FSD: store 64 bit value in float Reg2 (Source) at offset Immediate[7:3] off Reg1 (Base)");
			return null;

		default:
			return null;
		}
	}
	


  // --------------------------------------------------------------------------------------------
  // COMPRESSED ("C" EXTENSION) INSTRUCTION FORMATS
  // --------------------------------------------------------------------------------------------

  private DVCode cBFormat(Statement stmnt, long rs1, long rs2, BigInteger imm) { // opCode, rs1, rs2, imm
    String opCode = stmnt.getOpCode();
    int bits = imm.bitLength();
    switch (opCode) {
      case "BEQ": // BEQZ
        // A comparison against x0 with the other register in 8..15 and a displacement from -256 to
        // 255 becomes C.BEQZ or C.BNEZ, with either operand order.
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
    return null;
  }


  private DVCode cJFormat(Statement stmnt, long rd, BigInteger imm) { // opCode, rd, imm
    String opCode = stmnt.getOpCode();
    switch (opCode) {
      case "JAL":
        // A JAL with rd 0 and displacement -2048..2047 becomes C.J; with rd 1 it becomes C.JAL,
        // but only on a 32-bit base.
        if (rd == 0 && imm.bitLength() < 12) { // Format: C.J rimm12
          return cjEncode(stmnt, 0xA001, imm, "C.J -> JAL: branch to relative PC immediate without storing return address in any register");
        }
        if (xLen == 32 && rd == 1 && imm.bitLength() < 12) { // Format: C.JAL rimm12
          return cjEncode(stmnt, 0x2001, imm, "C.JAL -> JAL: branch to relative PC immediate and store return address in register 1");
        }
        break;
    }
    return null;
  }

  private static DVCode crEncode(Statement stmnt, long prefix, long rd, long rs2, String comment) {
    // rd or rs1 goes to bits 11..7 and rs2 to bits 6..2; no register offset is subtracted.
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
    // The immediate is masked to the format's high bit plus one, then scattered by getCiImm.
    // Example C.ADDI x10, -3: masked 0x3D, scattered 0x1074, word 0x0001 | 0x500 | 0x1074 =
    // 0x1575.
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

  private static int getCiShift(CiImm type) {
    // Lowest encoded immediate bit per CiImm ordinal (I, I16, L32, L64, L128); it only shapes the
    // listing.
    int[] shift = { 0, 4, 2, 3, 4 };
    return shift[type.ordinal()];
  }

  private static int getCiHighBit(CiImm type) {
    // Highest encoded immediate bit per ordinal; ciEncode also masks to this bit plus one.
    int[] highbit = { 5, 9, 7, 8, 9 };
    return highbit[type.ordinal()];
  }

  private static long getCiImm(CiImm type, long imm) {
    switch (type) {
      // For the 32-bit stack load imm[5] goes to bit 12, imm[4:2] to bits 6..4 and imm[7:6] to
      // bits 3..2.
      case L32: return ((imm & 0x20) << 7) | ((imm & 0x1C) << 2) | ((imm & 0xC0) >> 4);
      case L64: return ((imm & 0x20) << 7) | ((imm & 0x18) << 2) | ((imm & 0x1C0) >> 4);
      // imm[9] goes to bit 12, imm[8:7] to bits 4..3, imm[6] to bit 5, imm[5] to bit 2 and imm[4]
      // to bit 6.
      case I16: return ((imm & 0x200) << 3) | ((imm & 0x180) >> 4) | ((imm & 0x40) >> 1) | ((imm & 0x20) >> 3) | ((imm & 0x10) << 2);
      case L128: return ((imm & 0x20) << 7) | ((imm & 0x10) << 2) | ((imm & 0x3C0) >> 4);
      // I: imm[5] to bit 12 and imm[4:0] to bits 6..2.
      default: return ((imm & 0x20) << 7) | (imm & 31) << 2;
    }
  }

  private static int[] getCiBitSections(CiImm type) {
    // Listing groups per ordinal; each sums to high bit minus shift plus one.
    int[][] bitSections = { { 1, 5 }, { 1, 2, 1, 1, 1 }, { 2, 1, 3 }, { 3, 1, 2 }, { 4, 1, 1 } };
    return bitSections[type.ordinal()];
  }

  private static DVCode cssEncode(Statement stmnt, long prefix, long rs2, BigInteger imm, CssImm type, String comment) {
    // The offset is not masked; callers have already checked it is nonnegative and in range.
    // Example C.SWSP x11, 8: 0xC002 | 11 << 2 | 8 << 7 = 0xC42E.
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
    int[] shift = { 2, 3, 4 };
    return shift[type.ordinal()];
  }

  private static int getCssHighBit(CssImm type) {
    int[] highbit = { 7, 8, 9 };
    return highbit[type.ordinal()];
  }

  private static long getCssImm(CssImm type, long imm) {
    switch (type) {
      // For words imm[5:2] goes to bits 12..9 and imm[7:6] to bits 8..7; doublewords and quadwords
      // follow the same pattern with their own low bits.
      case L32: return ((imm & 0x3C) << 7) | ((imm & 0xC0) << 1);
      case L64: return ((imm & 0x38) << 7) | ((imm & 0x1C0) << 1);
      default: return ((imm & 0x30) << 7) | ((imm & 0x3C0) << 1);
    }
  }

  private static int[] getCssBitSections(CssImm type) {
    int[][] bitSections = { { 2, 4 }, { 3, 3 }, { 4, 2 } };
    return bitSections[type.ordinal()];
  }

  private static DVCode ciwEncode(Statement stmnt, long prefix, long rd, BigInteger imm, String comment) {
    // Immediate bits 5:4, 9:6, 2 and 3 go to bits 12:11, 10:7, 6 and 5. For example, imm 0x10
    // gives 0x0800. rd is one of registers 8 to 15, so subtracting 8 gives the 3-bit field.
    long uimm = imm.longValue();
    // Called only for C.ADDI4SPN, whose source is always x2, which is why the listing prints
    // source 2.
    long instr = prefix | ((rd - 8L) << 2) | ((uimm & 0x30) << 7) | ((uimm & 0x3C0) << 1) | ((uimm & 0x4) << 4) | ((uimm & 0x8) << 2);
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
    // is OR'ed in as it is.
    final long instr = prefix | ((rd - 8L) << 2) | ((rs1 - 8L) << 7) | getClsImm(type, imm.longValue());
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
    // The stored register takes the rd slot at bits 4..2 and the base takes bits 9..7, both less
    // 8, as in clEncode. Example C.SW x9, 4(x8): 0xC000 | 1 << 2 | 0x40 = 0xC044.
    final long instr = prefix | ((rs2 - 8L) << 2) | ((rs1 - 8L) << 7) | getClsImm(type, imm.longValue());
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
                                    immediateToBinary(imm.shiftRight(2 + type.ordinal()), getClsBitSections(type)),
                                    5 + type.ordinal(), type.ordinal()));
  }

  /**
   * Each case moves the immediate bits straight into the bits-12:10 and 6:5 slots; clEncode and
   * csEncode OR the result in unshifted.
   */
  private static long getClsImm(ClsImm type, long imm) {
    switch (type) {
      // For words imm[6] goes to bit 5, imm[5:3] to bits 12..10 and imm[2] to bit 6. Example
      // offset 4 yields 0x40.
      case L32: return ((imm & 0x40) >> 1) | ((imm & 0x38) << 7) | ((imm & 0x4) << 4);
      case L64: return ((imm & 0x38) << 7) | ((imm & 0xC0) >> 1);
      default:  return ((imm & 0xC0) >> 1) | ((imm & 0x30) << 7) | ((imm & 0x100) << 2);
    }
  }

  private static int[] getClsBitSections(ClsImm type) {
    int[][] bitSections = { { 1, 3, 1 }, { 2, 3 }, { 1, 2, 2 } };
    return bitSections[type.ordinal()];
  }

  private static DVCode caEncode(Statement stmnt, long prefix, long rd, long rs2, String comment) {
    // Both registers must be in 8..15; less 8 they fill bits 9..7 and 4..2. Example C.AND x8, x9:
    // 0x8C61 | 1 << 2 = 0x8C65.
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
    // rs1 must be one of registers 8 to 15; subtracting 8 gives the 3-bit field at bits 9:7.
    long instr = prefix | ((rs1 - 8L) << 7) | getCbImm(type, imm.longValue());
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
      // Branch: imm[8] goes to bit 12, imm[7:6] to bits 6..5, imm[5] to bit 2, imm[4:3] to bits
      // 11..10, imm[2:1] to bits 4..3. Each term picks single bits, so a negative value needs no
      // mask: -4 gives 0x1C74 and C.BEQZ x8, -4 is 0xDC75.
      case B: return ((imm & 0x100) << 4) | ((imm & 0x0C0) >> 1) | ((imm & 0x020) >> 3) | ((imm & 0x018) << 7) | ((imm & 0x006) << 2);
      // ANDI and shift immediates share one layout: imm[5] at bit 12 and imm[4:0] at bits 6..2.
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
    int[][] bitSections = { { 1, 2, 1, 2, 2 }, { 1, 5 }, { 1, 5 } };
    return bitSections[type.ordinal()];
  }

  private static String getCbImmType(CbImm type) {
    // Labels padded so the listing dots line up with the other fields.
    String[] result = { " PC Offset", " .........", " Shift...." };
    return result[type.ordinal()];
  }

  private static DVCode cjEncode(Statement stmnt, long prefix, BigInteger imm, String comment) {
    // Masked to 12 bits, then imm[11] goes to bit 12, imm[10] to 8, imm[9:8] to 10..9, imm[7] to
    // 6, imm[6] to 7, imm[5] to 2, imm[4] to 11 and imm[3:1] to 5..3. Example C.J +8 is 0xA021.
    final long masked = maskImmediate(imm.longValue(), 12);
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
    // Little-endian: the low byte comes first, matching the order of the hex text that each
    // processor builds.
    return new byte[] { (byte)(instr & 0xFF), (byte)((instr >> 8) & 0xFF), (byte)((instr >> 16) & 0xFF), (byte)((instr >> 24) & 0xFF) };
  }

  /**
   * Writes one four-byte word into an existing buffer at offset, as ALIGN does when laying down
   * padding.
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

  private byte[] convertLongToShortCode(byte[] code, int offset, long instr) {
     code[offset]   = (byte)(instr & 0xFF);
     code[offset+1] = (byte)((instr >> 8) & 0xFF);
     return code;
  }

  // --------------------------------------------------------------------------------------------

  // Return true if all the low bits of the immediate are zero
  private boolean immLowBitsZero(BigInteger imm, int bits) {
    // The mask is 2^bits - 1; with bits 2, 12 passes and 6 fails. A negative value is tested in
    // two's complement.
    return (imm.and(BigInteger.ONE.shiftLeft(bits).subtract(BigInteger.ONE))).signum() == 0;
  }

  // Return true if all the listed bits of the immediate are one
  private boolean immAllBitsOne(BigInteger imm, int[] bits) {
    boolean valid = true;
    for (int i=0; i<bits.length; i++) {
      // testBit works in two's complement, so a negative value reports its high bits as one.
      valid &= imm.testBit(bits[i]);
    }
    return valid;
  }

  // Mask the immediate field to its least significant bits
  public static long maskImmediate(long value, int bits) {
    // Keeps the low bits of the two's complement value: -4 with 12 bits gives 0xFFC.
    return value & ((1l << bits) - 1);
  }

  // Mask the immediate field to its least significant bits
  public static long maskImmediate(BigInteger value, int bits) {
    return value.longValue() & ((1l << bits) - 1);
  }

  public static String immediateToHex(BigInteger imm, int minWidth) {
    return immediateToHex(imm.toString(16).toUpperCase(), minWidth);
  }

  public static String immediateToHex(long imm, int minWidth) {
    return immediateToHex(Long.toString(imm, 16).toUpperCase(), minWidth);
  }

  private static String immediateToHex(String value, int minWidth) {
    String output;
    // The sign is printed separately and the magnitude is zero-padded: -0x1A with width 3 gives
    // "-01A", 5 gives "+005".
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
    // total starts as the number of bits shown and counts down from the most significant shown
    // bit.
    int total = 0;
    for (int i=0; i<bits.length; i++) {
      total += bits[i];
    }
    int bitlen = imm.bitLength();
    // Bits above the value's bitLength are filled with the sign, so negative values show leading
    // ones.
    String pad = (imm.signum() < 0) ? "1" : "0";
    String result = "";
    total--;
    // Each group starts with an underscore, removed from the front at the end. Example value 5
    // with groups {2, 2} gives "01_01".
    for (int i=0; i<bits.length; i++) {
      result += "_";
      for (int j=0; j<bits[i]; j++) {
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
    // Registers 8 to 15 are the only ones a 3-bit compressed register field can name.
    return reg > 7 && reg < 16;
  }

  // Tests if two register values can be used in a compressed register pair
  private boolean validCRegPair(long reg1, long reg2) {
    return reg1 > 7 && reg1 < 16 && reg2 > 7 && reg2 < 16;
  }

  // Tests if two register values match and can be used in a compressed register pair
  private boolean matchCRegPair(long reg1, long reg2) {
    // Same range, with both registers required to be equal, as when the destination is also the
    // source.
    return reg1 == reg2 && reg1 > 7 && reg1 < 16;
  }
}
