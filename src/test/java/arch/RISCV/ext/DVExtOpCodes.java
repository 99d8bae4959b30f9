/*
 * Supplies a test-only opcode extension: any architecture passes, only the extension name XNAME
 * matches, and only the token XNOP, in any letter case, gets a processor that reserves four bytes
 * and emits one fixed word. Every other token gets null, and the remaining getters return null or
 * zero.
 */
package arch.RISCV.ext;

import java.math.BigInteger;

import framework.DVAbi;
import framework.DVCode;
import framework.DVOpCodeProcessor;
import framework.DVOpCodes;
import framework.DVStatements;
import framework.Token;

/**
 * Extension XNAME used by DVASMTest through -x: its opCode XNOP gives the four bytes of a NOP.
 */
public class DVExtOpCodes extends DVOpCodes {

  public DVExtOpCodes(DVStatements.Statement statement) {
  }

  public boolean verifyArchitecture(DVStatements.Statement stmnt, String architecture) {
    return true;
  }

  public String getExtension() {
    return null;
  }

  public boolean verifyExtension(DVStatements.Statement stmnt, String extension) {
    // The match is case sensitive, unlike the XNOP lookup below, so "xname" returns false.
    return extension.equals("XNAME");
  }

  public DVAbi getAbi() {
    return null;
  }

  public String getHexCodeHeader() {
    return null;
  }

  public int getHexCodeLength() {
    return 0;
  }

  public DVOpCodeProcessor getOpCodeProcessor(DVStatements.Statement statement, Token token) {
    return !token.image.equalsIgnoreCase("XNOP") ? null : new DVOpCodeProcessor() {
      public BigInteger getLength() {
        return BigInteger.valueOf(4);
      }

      public DVCode generateCode(DVStatements.Statement stmnt) {
        // The array holds the word low byte first, the reverse of the hex text, which is why
        // DVASMTest expects "13000000" for each XNOP in the section.
        return new DVCode(new byte[] { 0x13, 0, 0, 0 }, "00000013", null);
      }
    };
  }

  public void postProcess() {
  }
}
