/*
 * Immutable value holding an immediate operand: its kind, integer value, base register, section
 * offset and external symbol token. Every field is final and is set once by the constructor.
 */
package framework;

import java.math.BigInteger;

public class DVImmediateOperand
{
  public DVImmediateOperand(DVUtil.ImmType immType, BigInteger integer, Long baseReg, BigInteger sectOffset, DVExpression.ExprToken externalToken)
  {
    this.immType = immType;
    this.integer = integer;
    this.baseReg = baseReg;
    this.sectOffset = sectOffset;
    this.externalToken = externalToken;
  }
  
  final public DVUtil.ImmType            immType;
  final public BigInteger                integer;
  /**
   * A boxed Long, so it can hold null.
   */
  final public Long                      baseReg;
  final public BigInteger                sectOffset;
  final public DVExpression.ExprToken    externalToken;
}
