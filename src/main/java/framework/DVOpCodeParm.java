package framework;

import java.util.ArrayList;

/**
 * DVOpCodeParm Contains the parameter instance being defined for a statement
 */
public class DVOpCodeParm {

  /**
   * PositionalParm Contains an expression that calculates the parameter
   */
  public class PositionalParm {

    /**
     * Constructor for class PositionalParm builder Accessible to derived
     * classes only
     *
     * @param parm Parameter expression
     */
    protected PositionalParm(DVExpression parm) {
      this.parameter= parm;
      // Registration happens in the constructor, so each positional parameter built is counted
      // once, in creation order.
      posParmList.add(this);
    }

    /**
     * Initialize a SubParm instance in the sub-parameter list of the current
     * parameter
     *
     * @param subParm Sub-parameter value
     */
    protected void addSubParameter(DVExpression subParm) {
      this.subParmList.add(new SubParm(subParm));
    }

    /**
     * Get a sub-parameter for the current positional parameter
     *
     * @param index Sub-parameter index - 0 is first sub-parameter, 1 is next
     * ...
     * @return SubParm entry in sub-parameter list for the positional parameter
     */
    public SubParm getSubParm(int index) {
      // An index past the end returns null instead of throwing; a negative index still throws.
      if (subParmList.size() < index + 1) {
        return null;
      }
      return subParmList.get(index);
    }

    /**
     * Get size of sub-parameter list for positional parameter
     *
     * @return Size of sub-parameter list for positional parameter
     */
    public int getSubParmListSize() {
      return subParmList.size();
    }

    /**
     * Get sub-parameter list for positional parameter
     *
     * @return SubParm[] list of sub-parameter entries
     */
    public SubParm[] getSubParmList() {
      // A new array is returned, so changes to it do not alter the list.
      return subParmList.toArray(new SubParm[subParmList.size()]);
    }

    /**
     * Get expression for the current positional parameter
     *
     * @return DVExpression expression
     */
    public DVExpression getParameter() {
      return parameter;
    }

    /**
     * Get ExprToken value for positional parameter
     *
     * @return ExprToken value of parameter
     */
    public DVExpression.ExprToken getParameterValue() {
      return parameterValue;
    }

    protected final ArrayList<SubParm> subParmList= new ArrayList<SubParm>(4);
    protected final DVExpression parameter;
    /**
     * Stays null until a value is stored by code outside this class.
     */
    protected DVExpression.ExprToken parameterValue;
  }

  /**
   * SubParm Contains an expression that calculates the sub-parameter
   */
  public class SubParm {

    /**
     * Constructor for class SubParm builder Accessible to derived classes only
     *
     * @param subParm Sub-parameter expression
     */
    protected SubParm(DVExpression subParm) {
      this.subParm= subParm;
    }

    /**
     * Get expression for the sub-parameter
     *
     * @return DVExpression expression for this sub-parameter
     */
    public DVExpression getSubParm() {
      return subParm;
    }

    /**
     * Get ExprToken value for sub-parameter
     *
     * @return ExprToken value of sub-parameter
     */
    public DVExpression.ExprToken getSubParmValue() {
      return subParmValue;
    }

    protected final DVExpression subParm;
    /**
     * Stays null until a value is stored by code outside this class.
     */
    protected DVExpression.ExprToken subParmValue;
  }

  /**
   * KeyWordParm Contains a statement that calculates the parameter
   */
  public class KeyWordParm {

    /**
     * Constructor for class KeyWordParm builder Accessible to derived classes
     * only for a single keyword
     *
     * @param keyWrd KeyWord value
     */
    protected KeyWordParm(Token keyWrd) {
      this(keyWrd, null);
    }

    /**
     * Constructor for class KeyWordParm builder Accessible to derived classes
     * only for a keyword-parameter pair
     *
     * @param paramKeyword Keyword part of the keyword=parameter pair
     * @param parm Parameter part of the keyword=parameter pair
     */
    protected KeyWordParm(Token paramKeyword, DVExpression parm) {
      this.keyWord= paramKeyword;
      // A trailing "=", as in keyword=value, is dropped, and the rest is upper cased, so "len="
      // gives "LEN".
      this.keyValue= (paramKeyword.image.endsWith("=") ? paramKeyword.image.substring(0, paramKeyword.image.length() - 1) : paramKeyword.image).toUpperCase();
      this.parameter= parm;
      // Keyword parameters also add themselves to the list in creation order.
      keyWordParmList.add(this);
    }

    /**
     * Get Token for KeyWord
     *
     * @return Keyword Token
     */
    public Token getKeyWord() {
      return keyWord;
    }

    /**
     * Get keyword String
     *
     * @return Upper case keyword String
     */
    public String getKeyValue() {
      return keyValue;
    }

    /**
     * Get expression for keyword parameter
     *
     * @return Keyword parameter expression
     */
    public DVExpression getParameter() {
      return parameter;
    }

    /**
     * Get ExprToken value for keyword parameter
     *
     * @return ExprToken value of keyword parameter
     */
    public DVExpression.ExprToken getValue() {
      return value;
    }

    protected final Token keyWord;
    protected final String keyValue;
    protected final DVExpression parameter;
    protected DVExpression.ExprToken value;
  }

  /**
   * Get a positional parameter
   *
   * @param index Positional parameter index
   * @return PositionalParm value matching the passed index
   */
  public PositionalParm getPositionalParm(int index) {
    // An index past the end returns null; a negative index still throws.
    if (posParmList.size() < index + 1) {
      return null;
    }
    return posParmList.get(index);
  }

  /**
   * Get size of positional parameter list
   *
   * @return int size of positional parameter list
   */
  public int getPositionalParmListSize() {
    return posParmList.size();
  }

  /**
   * Get positional parameter list
   *
   * @return PositionalParm[] List of positional parameters
   */
  public PositionalParm[] getPositionalParmList() {
    return posParmList.toArray(new PositionalParm[posParmList.size()]);
  }

  /**
   * Get size of keyword parameter list
   *
   * @return int size of keyword parameter list
   */
  public int getKeyWordParmListSize() {
    return keyWordParmList.size();
  }

  /**
   * Get keyword parameter list
   *
   * @return KeyWordParm[] List of keyword parameters
   */
  public KeyWordParm[] getKeyWordParmList() {
    return keyWordParmList.toArray(new KeyWordParm[keyWordParmList.size()]);
  }

  /**
   * Get keyword parameters, index by keyword If the opcode definition includes
   * a generic keyword parameter list, the keyword parameters are indexed by the
   * order of the keywords, NOT by alphabetic order of the index. If the opcode
   * definition has enumerated the keywords, keywords are indexed by the
   * enumerated indexes.
   *
   * @return KeyWordParm[] List of keyword parameters in index order
   */
  public KeyWordParm[] getKeyWordParmIndex() {
    return keyWordParmIndex;
  }

  /**
   * Set value of private object for opcode. Should be called by
   * getOpCodeProcessor. DVAsmcma does not use this variable, but options may
   * find it useful.
   * @param prvtObj Private object to save for instruction
   */
  public void setPrivateObject(Object prvtObj) {
    this.privateObject= prvtObj;
  }

  /**
   * Get value of private object for opcode. Should be called by any method of
   * DVOpCodeProcessor.
   * @return Value of private object
   */
  public Object getPrivateObject() {
    return privateObject;
  }

  /**
   * Get a positional parameter's expression
   *
   * @param index Index of the parameter
   * @return DVExpression Expression or null if parameter not entered
   */
  public DVExpression getPositionalParameter(int index) {
    if (posParmList.size() > index) {
      return posParmList.get(index).parameter;
    }
    return null;
  }

  /**
   * Get a positional parameter' value
   *
   * @param index Index of the parameter
   * @return ExprToken Value of the parameter
   */
  public DVExpression.ExprToken getPositionalParameterValue(int index) {
    if (posParmList.size() > index) {
      return posParmList.get(index).parameterValue;
    }
    return null;
  }

  /**
   * Get the first token of a positional parameter's expression if it is the
   * only token of the expression
   *
   * @param index Index of the parameter
   * @return First ExprToken in the expression for the parameter
   */
  public DVExpression.ExprToken getPositionalFirstTokenIfSingle(int index) {
    if (posParmList.size() > index) {
      // Only the parameter count is checked, so a parameter with a null expression would throw
      // here.
      return posParmList.get(index).parameter.getFirstTokenIfSingle();
    }
    return null;
  }

  /**
   * Get size of sub parameter list for a positional parameter
   *
   * @param index Positional parameter index
   * @return int Size of the sub-parameter array
   */
  public int getSubParmListSize(int index) {
    if (posParmList.size() > index) {
      return posParmList.get(index).subParmList.size();
    }
    return 0;
  }

  /**
   * Get sub parameter list for a positional parameter
   *
   * @param index Positional parameter index
   * @return SubParm[] Array of sub-parameters in a positional parameter
   */
  public SubParm[] getSubParmList(int index) {
    if (posParmList.size() > index) {
      // A new array copy is returned each call.
      return posParmList.get(index).subParmList.toArray(new SubParm[posParmList.get(index).subParmList.size()]);
    }
    return null;
  }

  /**
   * Get keyword parameter by index
   *
   * @param index of the keyword parameter to return
   * @return KeyWordParm Keyword parameter matching the index value
   */
  public KeyWordParm getKeyWordParm(int index) {
    // Null until the index array is filled; a set array is not bounds checked, so an index past
    // its end throws.
    if (keyWordParmIndex == null) {
      return null;
    }
    return keyWordParmIndex[index];
  }

  /**
   * Get sub-parameter by index
   *
   * @param index of the positional parameter
   * @param subIndex index of the sub-parameter
   * @return SubParm Sub-parameter matching the index values
   */
  public SubParm getSubParm(int index, int subIndex) {
    // A missing positional parameter or sub-parameter gives null.
    SubParm[] subParmList= getSubParmList(index);
    if (subParmList == null || subParmList.length <= subIndex) {
      return null;
    }
    return subParmList[subIndex];
  }

  protected final ArrayList<PositionalParm> posParmList= new ArrayList<PositionalParm>(4);
  protected final ArrayList<KeyWordParm> keyWordParmList= new ArrayList<KeyWordParm>(4);
  protected KeyWordParm[] keyWordParmIndex= null;
  public Object privateObject= null;
}
