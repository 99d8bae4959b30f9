package framework;

import java.math.BigInteger;

/**
 * DVOpCodeProcessor - Base class extended by opcode processors
 */
abstract public class DVOpCodeProcessor {

  /**
   * Pre process opcode value
   *
   * @param stmnt statement being processed
   * @return boolean result of pre processing
   */
  public boolean preProcessOpCode(DVStatements.Statement stmnt) {
    // The default accepts every statement.
    return true;
  }

  /**
   * Get opcode value
   *
   * @param stmnt statement being processed
   * @return DVExpression expression for opcode value
   */
  public DVExpression getValueExpression(DVStatements.Statement stmnt) {
    return null;
  }

  /**
   * Get replacement value
   *
   * @param opCodeParm opcode parameters
   * @param stmnt statement being processed
   * @return DVExpression expression for replacement value
   */
  public DVExpression getReplExpression(DVOpCodeParm opCodeParm, DVStatements.Statement stmnt) {
    return null;
  }

  /**
   * Generate code for opcode
   *
   * @param statement statement being processed
   * @return DVCode object containing generated statement
   */
  public DVCode generateCode(DVStatements.Statement statement) {
    return null;
  }

  /**
   * Generate code if value in parameter field? Override this method if the
   * opcode value is sepcified in the parameter field of the opcode. Examples
   * are REP, STR
   *
   * @return boolean indicating that the value is in the parameter field if true
   */
  public boolean getValueInParm() {
    return false;
  }

  /**
   * Get template length value
   *
   * @return BigInteger value is length of template
   */
  public BigInteger getLength() {
    // Zero length by default, so an opcode that emits nothing needs no override.
    return BigInteger.ZERO;
  }

  /**
   * Get repl value
   *
   * @return BigInteger value is the repl of the statement
   */
  public BigInteger getRepl() {
    // Repeat count and alignment default to one, meaning one copy and no alignment.
    return BigInteger.ONE;
  }

  /**
   * Get align value
   *
   * @return BigInteger value is alignment of the statement
   */
  public BigInteger getAlign() {
    return BigInteger.ONE;
  }

  /**
   * Indicate if a "section is needed Override this method if sections are
   * required. Examples: CSECT, DSECT, USE
   *
   * @return boolean Dertermines if a section is required
   */
  public boolean getNeedSection() {
    // A section is needed by default; opcodes that may appear outside one must return false.
    return true;
  }

  /**
   * Indicate if a "label" is needed Override this method if a label needs to be
   * on the statement. Example: EQU.
   *
   * @return boolean Dertermines if a label is required
   */
  public boolean getNeedLabel() {
    return false;
  }

  /**
   * Indicate if a "label" is not needed Override this method if a statement
   * with a label should throw an error. Example: alias
   *
   * @return boolean Dertermines if a label is missing
   */
  public boolean getNoLabel() {
    return false;
  }

  /**
   * Get min/max values array Override this method if the opcode requires
   * parameters.
   *
   * @return int[] Array of integer for positional parameter min/max values
   */
  public int[] getPosParmMinMax() {
    // Null means the opcode takes no positional parameters.
    return null;
  }

  /**
   * Get default for parameter bitmap Must be implemented if opcode has more
   * than one positional parameter.
   *
   * @return boolean[] Array of defaults in bitmap format
   */
  public boolean[] getPosParmDefault() {
    return null;
  }

  /**
   * Get min/max values array for sub parameters Override this method if the
   * opcode requires sub parameters.
   *
   * @return int[][] Array of arrays of integer for sub-parameter min/max values
   */
  public int[][] getSubParmMinMax() {
    return null;
  }

  /**
   * Get default for parameter bitmap Must be implemented if parameter has more
   * than one sub parameter.
   *
   * @return boolean[][] Array of defaults in bitmap format
   */
  public boolean[][] getSubParmDefault() {
    return null;
  }

  /**
   * Get key word list An array of key words should be supplied if the opcode
   * accepts keyword=parameter syntax. "*" indicates that any key wrd is
   * accepted. A list of keywords indicates that only those keywords are
   * accepted
   *
   * @return String[] Array of key words
   */
  public String[] getKeyWordList() {
    // Null means keyword=value parameters are not accepted; "*" accepts any keyword.
    return null;
  }

  /**
   * Constants used by plug-ins
   */
  public static final BigInteger BI_2= BigInteger.valueOf(2);
  public static final BigInteger BI_4= BigInteger.valueOf(4);
  public static final BigInteger BI_8= BigInteger.valueOf(8);
  public static final BigInteger BI_16= BigInteger.valueOf(16);
  public static final BigInteger BI_32= BigInteger.valueOf(32);
  public static final BigInteger BI_64= BigInteger.valueOf(64);
  public static final BigInteger BI_128= BigInteger.valueOf(128);
  public static final BigInteger BI_256= BigInteger.valueOf(256);
  public static final BigInteger BI_512= BigInteger.valueOf(512);
  public static final BigInteger BI_1K= BigInteger.valueOf(1024);
  public static final BigInteger BI_2K= BigInteger.valueOf(2048);
  public static final BigInteger BI_4K= BigInteger.valueOf(4096);
  public static final BigInteger BI_8K= BigInteger.valueOf(8192);
  public static final BigInteger BI_16K= BigInteger.valueOf(16384);
  public static final BigInteger BI_32K= BigInteger.valueOf(32768);
  public static final BigInteger BI_64K= BigInteger.valueOf(65536);

  enum RelocationType {
    NONE
  };
}
