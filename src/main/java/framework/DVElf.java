/*
 * Holds the architecture and ABI names. The private opCodeProcessor is never assigned, so its
 * getter returns null.
 */
package framework;

public class DVElf
{
  
  protected DVElf(String architecture, String abi)
  {
    arch = architecture;
    this.abi = abi;
  }
  
  protected DVOpCodeProcessor getOpCodeProcessor() { return opCodeProcessor; }
  
  protected String getArchitecture() { return arch; }
  
  protected String getAbi() { return abi; }

  private DVOpCodeProcessor    opCodeProcessor = null;
  
  private final String arch;
  private final String abi;

  

}
