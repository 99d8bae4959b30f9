package framework;

/**
 * DVOpCodes - base class for op code interface
 */
public abstract class DVOpCodes {

  /**
   * Verify that opcode tables matches assembler architecture
   *
   * @param stmnt statement converted to opcode tables
   * @param architecture architecture name
   * @return boolean that indicates if architecture is compatible
   */
  abstract public boolean verifyArchitecture(DVStatements.Statement stmnt, String architecture);

  /**
   * get the extension name for object (if present)
   */
  public abstract String getExtension();

  /**
   * Verify that opcode tables matches assembler architecture
   *
   * @param stmnt statement converted to opcode tables
   * @param extension extension name
   * @return boolean that indicates if architecture extension is compatible
   */
  abstract public boolean verifyExtension(DVStatements.Statement stmnt, String extension);

  /**
   * Get ABI name
   *
   * @return abi name
   */
  abstract public DVAbi getAbi();

  /**
   * Get header for output listing
   *
   * @return single line string
   */
  abstract public String getHexCodeHeader();

  /**
   * Get header for output for hexcode area
   *
   * @return hexcode area length (for blanks)
   */
  abstract public int getHexCodeLength();

  /**
   * Get opcode processor and process statement parms.
   *
   * @param statement Statement to process
   * @param token Token with opcode
   * @return opcode processor for opcode
   */
  abstract public DVOpCodeProcessor getOpCodeProcessor(DVStatements.Statement statement, Token token);

  /**
   * postProcess method Done after assembly completes in order to do delayed
   * actions.
   */
  public abstract void postProcess();

}
