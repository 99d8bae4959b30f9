/*
 * Hook that maps a statement and its opcode token to an opcode processor.
 */
package framework;

public abstract class DVExtOpCodes
{

  abstract public DVOpCodeProcessor getOpCodeProcessor(DVStatements.Statement  stmt,
                                                       Token                   opCode);

}
