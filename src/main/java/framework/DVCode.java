/*
 * Node in a singly linked chain of generated code. Each node carries the source text, the bytes,
 * their hex text, a details message and an offset. Constructors taking args pass details through
 * String.format, so a literal '%' there must be written as "%%".
 */
package framework;

import java.math.BigInteger;

public class DVCode
{
  public DVCode()
  {
    this.source = null;
    this.code = null;
    this.hexCode = null;
    this.details = null;
  }
  
  public DVCode(byte[] code, String hex, String details)
  {
    this.source = null;
    this.code = code;
    this.hexCode = hex;
    this.details = details;
  }
  
  public DVCode(String details, Object... args)
  {
    this.source = null;
    this.code = null;
    this.hexCode = null;
    this.details = String.format(details, args);
  }
  
  public DVCode(byte[] code, String hex, String details, Object... args)
  {
    this.source = null;
    this.code = code;
    this.hexCode = hex;
    this.details = String.format(details, args);
  }
  
  public DVCode(String source, byte[] code, String hex, String details, Object... args)
  {
    this.source = source;
    this.code = code;
    this.hexCode = hex;
    this.details = String.format(details, args);
  }

  
  public DVCode(String source, String details)
  {
    this.source = source;
    this.code = null;
    this.hexCode = null;
    this.details = details;
  }
  
  /**
   * Links the new node after the node passed in, not after this one, and replaces any node that
   * was already next.
   */
  public void add(DVCode code, String source, byte[] binary, String hex, String details, Object... args)
  {
    code.next = new DVCode(source, binary, hex, details, args);
  }

  
  public void add(DVCode code, String source, String details)
  {
    code.next = new DVCode(source, details);
  }
  
  public String source;
  /**
   * Starts null; no code in this class sets it.
   */
  public BigInteger offset = null;
  public byte[] code;
  public String hexCode;
  public String details;
  public DVCode next;
  
}
