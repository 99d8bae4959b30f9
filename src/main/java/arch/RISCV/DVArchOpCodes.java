package arch.RISCV;

import framework.DVAbi;
import framework.DVOpCodeProcessor;
import framework.DVOpCodes;
import framework.DVStatements;
import framework.DVUtil;

import java.math.BigInteger;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedList;

public class DVArchOpCodes extends DVOpCodes {

  public DVArchOpCodes(DVStatements.Statement statement, String archSpec, String abiSpec, String osId) {

    String param;

    // The whole spec is upper-cased first, so architecture, options and the trailing extension are
    // matched and stored in upper case. Format is ARCH[:OPT,OPT...[:EXTENSION]]; for example
    // "rv32i:m,c:x" gives architecture RV32I, options "M,C" and extension "X".
    archSpec = archSpec.toUpperCase();
    String architecture = new String();
    String option = new String();

    int separator = archSpec.indexOf(':');
    if (separator < 0) {
      architecture = archSpec;
    }
    else {
      architecture = archSpec.substring(0, separator);
      option = archSpec.substring(separator + 1);
    }

    // Only the first colon inside the option part splits off the extension; anything after it,
    // colons included, stays in the extension.
    separator = option.indexOf(':');
    if (separator >= 0) {
      extension = option.substring(separator + 1);
      option = option.substring(0, separator);
    }

    int abiFlags = 0;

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
        // Bit 8 of the processor flags marks the 16-register E variant.
        abiFlags = 8;
        break;
      case "RV64I":
        xLen = 64;
        xLenNoBits = 6;
        noRegs = 32;
        regFileNoBits = 5;
        break;
      default:
        statement.putError("Architecture specified [%s] is invalid", architecture);
        return;
    }

    String message = new String();
    boolean invalidOption = false;
    boolean specErrFp = false;

    // Options are comma separated and consumed left to right. An empty item, as in "M,,C", reaches
    // the default case and is reported as invalid.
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
          // Bit 1 of the processor flags marks the C option.
          abiFlags |= 1;
          break;
        case "D" :
          if (dExt) {
            message += "," + param;
          }
          // Once any of D, F or Q has set fLen, every later one of them sets specErrFp again, so
          // any two floating point options together are rejected. For example "F,D" fails even
          // though D would imply F.
          specErrFp = (fLen != 0);
          fLen = 64;
          fLenNoBits = 6;
          dExt = true;
          break;
        case "F" :
          if (fExt) {
            message += "," + param;
          }
          specErrFp = (fLen != 0);
          fLen = 32;
          fLenNoBits = 5;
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
          specErrFp = (fLen != 0);
          fLen = 128;
          fLenNoBits = 7;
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
          // Bit 16 of the processor flags marks ZTSO.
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
        default :
          statement.putError("Architectural option [%s] is invalid", param);
          invalidOption = true;
      }
    }

    // Wider floating point extensions imply the narrower ones
    if (qExt) {
      dExt = true;
    }
    if (dExt) {
      fExt = true;
    }
    if (fExt) {
      zicsrExt = true;
    }

    // Repeated options are reported first and stop construction. Invalid options have already been
    // reported inside the loop and stop it next, then conflicting floating point options.
    if (message.length() > 0) {
      statement.putError("These options [%s] have been specified multiple times", message.substring(1));
      return;
    }

    if (invalidOption) {
      return;
    }

    if (specErrFp) {
      statement.putError("Multiple floatig point options specified");
      return;
    }

    // The A option is recorded for reporting only here; C is also copied into useCExtension.
    useCExtension = cExt;

    abiSpec = abiSpec.toUpperCase();
    // A mismatch between the ABI and the hardware reports an error but does not return, so the Abi
    // is still built. Only an unknown ABI name stops construction before the Abi and opcode setup.
    switch(abiSpec) {
      case "ILP32":
        if ((noRegs != 32) || (xLen != 32)) {
          statement.putError("Harware configuration does not support abi [%s]", abiSpec);
        }
        break;
      case "ILP32F":
        // Bits 2 and 4 of the processor flags mark single and double floating point ABIs; LP64Q
        // sets both (6).
        abiFlags |= 2;
        abiFLen = 32;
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

    // The Abi reads xLen, fLen and the extension flags from this object when asked, so all
    // configuration has to be settled before this point.
    abi = this.new Abi(statement, abiSpec, abiFlags);
    if (abi == null) {
      return;
    }

    os = osId.toUpperCase();

    // Opcode processors are registered only after the architecture, options and ABI have all been
    // accepted.
    opCodeSetup(processOpCode);
  }

  @Override
  public boolean verifyArchitecture(DVStatements.Statement statement, String value) {
    if (value.equals("RISCV")) {
      return true;
    }
    else {
      // Only the exact upper-case string "RISCV" is accepted.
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
    return "--CODE-----------";
  }

  @Override
  public int getHexCodeLength() {
    // Always 17, the length of the header string.
    return getHexCodeHeader().length();
  }

  // Warn about branches whose target is an unconditional branch in the same section
  @Override
  public void postProcess() {
    // Each recorded branch looks up the entries stored under its target offset. A warning is
    // issued only when one of those is unconditional, sits exactly at that offset and is in the
    // same section as the branching statement.
    branchStmtList.forEach((k, l) -> {
      for (BranchStmt bs: l) {
        LinkedList<BranchStmt> flagList = branchStmtList.get(bs.toOffset);
        if (flagList != null) {
          for (BranchStmt flagStmt: flagList) {
            if (!flagStmt.conditional && bs.toOffset.equals(flagStmt.owner.getOffset()) && (bs.owner.getOwnerSection() == flagStmt.owner.getOwnerSection())) {
              bs.owner.putWarning("Branch To Branch detected\n" +
                                  "Branching to unconditional branch in statement [%s]",
                                  flagStmt.owner.getFirstLineNumber());
            }
          }
        }
      }
    });
  }

  private int xLen = 0;
  private int noRegs = 0;
  private int xLenNoBits = 0;
  private int regFileNoBits = 0;
  private int fLenNoBits = 0;
  private int fLen = 0;
  private int abiFLen = 0;
  private boolean mExt = false;
  private boolean aExt = false;
  private boolean cExt = false;
  private boolean dExt = false;
  private boolean fExt = false;
  private boolean nExt = false;
  private boolean qExt = false;
  private boolean zTsoExt = false;
  private boolean sExt = false;
  private boolean zicsrExt = false;
  private boolean zifenceiExt = false;
  private String extension = null;
  private DVAbi abi = null;
  private String os = null;
  private final HashMap<String, DVOpCodeProcessor> processOpCode = new HashMap<>();
  private boolean useCExtension;
  /**
   * Has room for 64 registers, which covers every register count configured here.
   */
  private boolean[] regUpdateFlags = new boolean[64];
  private HashMap<BigInteger, LinkedList<BranchStmt>> branchStmtList = new HashMap<>();

  /**
   * Records one branch statement, its target offset and whether it is conditional, for the
   * branch-to-branch check in postProcess.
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

  private static final BigInteger[] destRegExclList = {
      BigInteger.ZERO
  };

  private enum RFormatType {
    NORMAL,
    CONST_SRC2REG,
    ZERO_DESTREG,
    ZERO_DESTREG_OK,
    FBOOLEAN,
    RM,
    CONST_SRC2REG_RM
  }

  public enum IFormatType {
    NORMAL,
    CONDITIONAL,
    IMM_NOT_ZERO,
    FLOAT_REG
  }

  public enum SFormatType {
    NORMAL,
    CONDITIONAL,
    FLOAT_REG
  }

  private enum UFormatType {
    NORMAL,
    ZERO_DESTREG
  }

  private static final EnumSet<DVUtil.ImmType> immInt = EnumSet.of(DVUtil.ImmType.INTEGER);
  private static final EnumSet<DVUtil.ImmType> immIntExt = EnumSet.of(DVUtil.ImmType.INTEGER, DVUtil.ImmType.EXTERNAL);
  private static final EnumSet<DVUtil.ImmType> immIntBaseDsp = EnumSet.of(DVUtil.ImmType.INTEGER, DVUtil.ImmType.BASEDSP);
  private static final EnumSet<DVUtil.ImmType> immIntPCRel = EnumSet.of(DVUtil.ImmType.INTEGER, DVUtil.ImmType.PCREL);
  private static final EnumSet<DVUtil.ImmType> immIntExtBaseDsp = EnumSet.of(DVUtil.ImmType.INTEGER, DVUtil.ImmType.EXTERNAL, DVUtil.ImmType.BASEDSP);
  private static final EnumSet<DVUtil.ImmType> immIntExtPCRel = EnumSet.of(DVUtil.ImmType.INTEGER, DVUtil.ImmType.EXTERNAL, DVUtil.ImmType.PCREL);

  public class Abi extends DVAbi {

    /**
     * The statement is not used. abiFlags becomes the ELF processor flags value unchanged.
     */
    private Abi(DVStatements.Statement statement, String abiName, int abiFlags) {
      this.abiName = abiName;
      this.processorFlags = abiFlags;
    }

    @Override
    public String getEnv() {
      // Sizes are derived from the current configuration. abiWLen and abiFWLen are byte widths:
      // xLen 64 gives 8. abiNoFRegs is 32 when any floating point option is present and 0
      // otherwise. abiFWID is empty when the ABI has no floating point.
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
      // Fetching the details also discards all recorded branch statements, so any branch-to-branch
      // check has to run before this is called.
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
      // The register number must fit in regFileNoBits bits. With RV32E (4 bits) that allows 0 to
      // 15, and with the others (5 bits) 0 to 31.
      return (reg.compareTo(BigInteger.ZERO) >= 0) && (reg.bitLength() <= regFileNoBits);
    }

    @Override
    public RelocationID getRelocationID(DVStatements.Statement s, String name, String exception, boolean first) {
      s.putError("Software error - getRelocationID called with unsupported arguments");
      return null;
    }

    @Override
    public RelocationID[] getRelocationID(DVStatements.Statement statement, String reloc, String exceptions) {

      if (reloc == null) {
        statement.putError("No relocation type has been provided for external symbol");
        return null;
      }

      // Several relocations can be chained, as in "@_HI20.@_LO12_I". The list order follows the
      // text.
      if (!reloc.startsWith("@")) {
        statement.putError("Relocation type [%s] does not start with '@' character", reloc);
        return null;
      }
      // The split pattern is a regular expression, so any single character followed by '@'
      // separates two entries, not only ".@".
      String[] specs = reloc.substring(1).split(".@");
      RelocationID[] relocationList = new RelocationID[specs.length];

      for (int x = 0; x < specs.length; x++) {
        String spec = specs[x];
        // Keys include the leading underscore, so "@_HI20" looks up "_HI20". The lookup ignores
        // case, but the generated name keeps the case as written.
        RelocationEntry r = relocationMap.get(spec.toUpperCase());
        if (r != null) {
          // Every entry in a chain must match the same instruction format. One unknown or
          // mismatched entry rejects the whole list with null.
          if (r.format.equals(exceptions.toUpperCase())) {
            // The name is the prefix joined directly to the spec, so "_HI20" becomes
            // "R_RISCV_HI20".
            relocationList[x] = new RelocationID(r.id, "R_RISCV" + spec);
          }
          else {
            statement.putError("Relocation type [" + spec + "] is not supported for format [" + exceptions + "]");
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

    private HashMap<String, RelocationEntry> getRelocationMap() {
      // The WORD_ formats for _RELATIVE and _JUMP_SLOT follow the configured XLEN, for example
      // WORD_64 on RV64I.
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

    class RelocationEntry {
      protected String format;
      protected int id;

      protected RelocationEntry(String format, int id) {
        this.format = format;
        this.id = id;
      }
    }

    /**
     * Built when the Abi is constructed, using the xLen already set by the enclosing constructor.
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

    @Override
    public int getProcessorFlags() { return processorFlags; }

    @Override
    public long getRelocationSectionAttributes() { return 64; }

    private final int processorFlags;
  }

  private static final long noopCode = 0x7013;
  private static final long noopCodeC = 0x1;
}
