/*
 * Abstract contract for an architecture's ABI. It supplies predicates that check ELF section
 * types, section attributes, symbol binds and symbol types, as well as the values for ELF header
 * fields and sizes. It also maps an instruction's operand or field to relocation IDs.
 */
package framework;

import java.math.BigInteger;

abstract public class DVAbi
{
  
  abstract public boolean verifySectionType(BigInteger sectionType);
  
  abstract public boolean verifySectionAttribute(BigInteger sectionAttribute);
  
  abstract public boolean verifyExternalSymbolBind(BigInteger bind);
  
  abstract public boolean verifyExportedSymbolBind(BigInteger bind);
  
  abstract public boolean verifySymbolType(BigInteger symbolType);
  
  abstract public String getEnv();
  
  abstract public String getDetails();
  
  /**
   * This overload returns one relocation for a mnemonic and symbol name; the one below returns an
   * array for a field description.
   */
  abstract public RelocationID getRelocationID(DVStatements.Statement s, String mnemonic, String name, boolean signed);
  
  abstract public RelocationID[] getRelocationID(DVStatements.Statement s, String name, String fields);

  abstract public boolean verifyBaseRegister(BigInteger register);
  
  abstract public int getElfBits();
  
  abstract public int getAddrBits();
  
  abstract public DVUtil.Endianness getElfEndianness();
  
  abstract public DVUtil.Endianness getDefaultEndianness();
  
  abstract public int getOsAbi();
  
  abstract public int getAbiVersion();
  
  abstract public int getType();
  
  abstract public int getMachine();
  
  abstract public int getVersion();
  
  abstract public int getProcessorFlags();
  
  abstract public long getRelocationSectionAttributes();
  

  /**
   * A non-static inner class, so each instance needs an enclosing DVAbi, as in abi.new
   * RelocationID(id, name).
   */
  public class RelocationID
  {
    public RelocationID(int id, String nameId)
    {
      this.ID = id;
      this.nameID = nameId;
    }
    public final int ID;
    public final String nameID;
  }



}
