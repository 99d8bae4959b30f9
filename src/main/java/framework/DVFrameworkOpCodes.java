package framework;

public class DVFrameworkOpCodes {
  public DVOpCodeProcessor getOpCodeProcessor(DVStatements.Statement statement, Token token) {
    return null;
  }

  public void putHexCodeHeader(String header) {
  }
}
