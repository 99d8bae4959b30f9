/*
 * Byte input stream over a string, encoded with the platform default charset. It supports mark and
 * reset by saving and restoring the read index.
 */
package framework;

import java.io.InputStream;

public class DVInputString extends InputStream
{
  public DVInputString(String input)
  {
    this.inputBytes = input.getBytes();
  }
  
  public int read()
  {
    if (this.index >= inputBytes.length)
      return -1;
    else
    {
      // mask so bytes above 0x7F are not returned as negative values (-1 means end of stream)
      int retVal = inputBytes[index] & 0xFF;
      index++;
      return retVal;
    }
  }
  
  /**
   * Copies up to len bytes starting at b[offset] and returns how many were copied, or -1 if none
   * remain; with 3 bytes left and len 10 it returns 3.
   */
  public int read(byte[] b, int offset, int len)
  {
    if (this.index >= inputBytes.length)
      return -1;
    else
    {
      int retVal = offset;
      for(retVal = offset; retVal < offset + len && index < inputBytes.length; retVal++)
      {
        b[retVal] = inputBytes[index];
        index++;
      }
      return retVal - offset;
    }
    
  }
  
  
  public boolean markSupported()
  {
    return true;
  }
  
  /**
   * The read limit is ignored; a mark stays valid however much is read after it.
   */
  public void mark(int l)
  {
    markIndex = index;
  }
  
  public void reset()
  {
    index = markIndex;
  }

  
  private int index = 0;
  private int markIndex = -1;
  
  private byte[]        inputBytes;
}
