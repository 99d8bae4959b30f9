package framework;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.Set;

/**
 * This Expression class retains an expression provided in an instruction operand or
 * defined on a directive, kept as a postfix list of expression tokens.
 * <p>
 * Evaluation replaces each symbol with the requested component (VALUE, REPL, SIZE or LENGTH)
 * and checks the expression contents:
 * <ul>
 * <li>an EXTERNAL, COMMON, relocation qualified or other-section symbol is only allowed as the
 * first token of the expression and then only with the VALUE component</li>
 * <li>OFFSET values may only be combined with PLUS, MINUS, MAX or ALIGN</li>
 * <li>FLOAT values may only be combined with FLOAT or ABSOLUTE values</li>
 * </ul>
 */
public class DVExpression {

  private final DVStatements.Statement owner;                                   // Owner (used to escalate errors to statement)
  private final LinkedList<ExprToken> exprList  = new LinkedList<>(); // Expressions as ordered by input (postfix)
  private final LinkedList<ExprToken> exprStack = new LinkedList<>(); // Operator stack while parsing, value stack while evaluating
  private static final String escapeChar = "0btnvfr\"\'\\";                     // Replacement escape chars
  private static final short[] escapeCharCode = {0, 8, 9, 10, 11, 12, 13, 34, 39, 92};  // Codes of the escape chars


/* == Constructors === */


/**
 * This method establishes the owner statement for this expression. This is used for getting
 * symbols within this owners section and for adding error messages and warnings to this
 * statement.
 *
 * @param owner Owning statement for this expression
 */

  protected DVExpression(DVStatements.Statement owner) {
    this.owner = owner;
  }


/* == Overall Notes ==
 *
 *   The following methods are called while parsing the expression.
 *   They create a postfix list:
 *       addPostfixOperatorToken
 *       addOperatorToken
 *
 *       addBaseSymbolToken
 *       addQualifiedSymbolToken
 *       addSymbolToken
 *       addCounterToken
 *       addFloatToken
 *       addIntegerToken
 *       addHexToken
 *       addBinToken
 *       addCharToken
 *       addOffsetIntegerToken
 *       addStringToken
 *
 *       expressionEnd
 *
 *   The following methods are used around evaluation:
 *       setValueDependencies
 *       setReplDependencies
 *       setSymbolReferences
 *       evaluate
 *
 * == End-of-Notes ==
 */


/* === Parse methods = */


/**
 * This method creates an expression token to evaluate the given operator on the next one or two operands.
 *
 * @param  operType         Operator as determined by caller
 */

  protected void addPostfixOperatorToken(OperType operType) {

    ExprToken token = new ExprToken(TokenType.OPERATOR, null);
    token.operType = operType;
    token.operPriority = operPriority[token.operType.ordinal()];
    token.operLeftAssociation = operLeftAssociation[token.operType.ordinal()];

    exprList.add(token);
    return;
  }


/**
 * This method creates an expression token as an operator for further binding.  It is used in combination with the
 * addSymbolToken and addIntegerToken methods to convert an infix expression into postfix form.
 *
 * @param  infixToken       Parse token as provided
 * @param  operType         Operator as determined by caller
 */

  protected void addOperatorToken(Token infixToken, OperType operType) {

    ExprToken token = new ExprToken(TokenType.OPERATOR, infixToken);
    token.operType = operType;
    token.operPriority = operPriority[token.operType.ordinal()];
    token.operLeftAssociation = operLeftAssociation[token.operType.ordinal()];

    if (token.operType == OperType.RPAREN) {                                                                                    // Have ')'
      // Every ')' must have a matching '(' on the operator stack. If it does not, peekFirst
      // returns null and this loop throws.
      while (exprStack.peekFirst().operType != OperType.LPAREN) {                                                               // Loop until '('
        exprList.add(exprStack.pop());
      }                                                                                                                         // End while
      // The '(' is discarded and ')' is never pushed, so the postfix list never contains
      // parentheses.
      exprStack.pop();                                                                                                          // Discard '('
      return;
    }                                                                                                                           // End ')'
    // A '(' is pushed without popping anything. Its priority of 0 stops later operators from
    // popping past it, except ALIGN and MAX, which have priority -1.
    if (token.operType != OperType.LPAREN) {                                                                                    // Suppress if '('
      while (exprStack.peekFirst() != null) {                                                                                   // Loop while possible
        // Operators with higher priority, or equal priority when left associative, are output
        // first. For example, a-b-c becomes a b - c -.
        if ((token.operPriority < exprStack.peekFirst().operPriority) ||                                                        // Lower priority
                (token.operPriority == exprStack.peekFirst().operPriority && token.operLeftAssociation)) {                      // or equal and left associative
          exprList.add(exprStack.pop());
        }
        else break;                                                                                                             // Exit loop
      }                                                                                                                         // End while
    }                                                                                                                           // End not '('

    // An operator waits on the stack until a lower priority operator, a ')' or expressionEnd moves
    // it to the output.
    exprStack.push(token);                                                                                                      // Keep until end
    return;
  }


/**
 * This method creates an expression token for a base register based reference to a symbol,
 * using the referenced symbols VALUE as the displacement.
 *
 * @param  baseToken        Parse token provided - supplies both tag and symbol name
 */

  protected void addBaseSymbolToken(Token baseToken) {

    ExprToken token = new ExprToken(TokenType.BASE_SYMBOL, baseToken);                                        // Create token with token
    // The image has the form ID:SYMBOL. The text before the first ':' is the base ID and the text
    // after it is the symbol name.
    token.baseID  = baseToken.image.substring(0, baseToken.image.indexOf(':'));                       // Set base ID string value
    token.symbol  = owner.getSymbols().getSymbol(baseToken.image.substring(baseToken.image.indexOf(':')+1));  // Set symbol used in computation
    exprList.add(token);                                                                                      // Add to list
    return;
  }


/**
 * This method creates an expression token for a relocation qualified symbol reference.
 * The qualifier is the part of the image starting at '@'.
 *
 * @param symbolToken     Parse token
 */

  protected void addQualifiedSymbolToken(Token symbolToken) {

    ExprToken token = new ExprToken(TokenType.SYMBOL, symbolToken);
    // The qualifier keeps its leading '@', and the symbol name is the text before the first '@'.
    token.qualifier = symbolToken.image.substring(symbolToken.image.indexOf('@'));
    token.symbol = owner.getSymbols().getSymbol(symbolToken.image.substring(0, symbolToken.image.indexOf('@')));
    exprList.add(token);
    return;
  }


/**
 * This method creates an expression token with the given symbol and component.  A ".$" suffix
 * in the token image is stripped before the symbol is looked up.
 *
 * @param symbolToken     Parse token
 * @param symComponent    Component or null
 */

  protected void addSymbolToken(Token symbolToken, DVSymbols.SymbolComponent symComponent) {

    if (symbolToken != null) {                                          // If non-null token provided
      // The ".$" suffix and everything after it are cut off. An index of 0 is ignored, so a name
      // that starts with ".$" is kept whole.
      int i = symbolToken.image.indexOf(".$");                                      // See if need to revert name to external
      if (i > 0)
        symbolToken.image = symbolToken.image.substring(0,i);                         // Revert to external
    }                                                                               // end token provided
    // Here symbolToken must be non-null, because its image is read for the lookup.
    addSymbolToken(symbolToken, owner.getSymbols().getSymbol(symbolToken.image), symComponent);   // find symbol
    return;
  }


/**
 * This method creates an expression token with the given symbol and component.  It is an expression token suitable for
 * generating code or expressions that refers to the given symbol using the specified component.
 *
 * @param  symbol           Symbol to be added
 * @param  symComponent     Symbol component to be used
 */

  protected void addSymbolToken(DVSymbols.Symbol symbol, DVSymbols.SymbolComponent symComponent) {

    addSymbolToken(null,symbol,symComponent);                       // Delegate to real method
    return;

  }


/**
 * This method creates an expression token with the given symbol and component.  It is the internal symbol encoding
 * method for all other symbol methods.
 *
 * @param  symbolToken      Parse token provided           (always null for generated symbol token)
 * @param  symbol           Symbol to be added
 * @param  symComponent     Symbol component to be used
 */

  protected void addSymbolToken(Token symbolToken, DVSymbols.Symbol symbol, DVSymbols.SymbolComponent symComponent) {

    ExprToken token = new ExprToken(TokenType.SYMBOL, symbolToken);
    token.symbol          = symbol;                               // Set symbol
    token.symbolComponent = symComponent;                         // Set symbol component
    exprList.add(token);                                          // Add to list
    // Generated tokens that pass a null parse token do not register a reference with the owning
    // statement.
    if (symbolToken != null)                                        // Only parsed symbols count as references
      token.symbol.addReference(owner);
    return;
  }


/**
 * This method creates expression tokens depending on location. If the owning statement is
 * inside a section, it uses the VALUE component of the owning statements symbol.
 * Operands are parsed before the statement joins its section, so they take the other branch: the
 * end address (VALUE+REPL*LENGTH) of the most recent section statement, aligned as the owning
 * statement once it joins a section (its own location, as its VALUE is built); outside a
 * section the alignment stays one.
 *
 * @param  parseToken     Parser token
 */

  protected void addCounterToken(Token parseToken) {

    // Inside a section the counter is the owning statement's own VALUE.
    if (owner.ownerSection != null) {                                       // If Statement is in a section
      exprList.add(new ExprToken(owner.symbol, DVSymbols.SymbolComponent.VALUE));           //   symbol component is VALUE
    }                                                                       // End in section
    else {                                                                  // Not in section
      // The counter is the end of the most recent section statement, aligned as the owner:
      // VALUE+LENGTH*REPL. For example, VALUE 100, LENGTH 4 and REPL 3 give 112.
      DVStatements.Statement prevOwner = owner.getPrevSectStatement();                    // Get most recent active section statement
      // When no section statement precedes, an error is recorded and no token is added, which can
      // leave the expression unbalanced.
      if (prevOwner == null) owner.putError("Program Counter used in expression but no Section or MMap is active");
      else {                                                                    // Have previous owner - use it
        exprList.add(new ExprToken(prevOwner.symbol, DVSymbols.SymbolComponent.VALUE));
        exprList.add(new ExprToken(prevOwner.symbol, DVSymbols.SymbolComponent.LENGTH));
        exprList.add(new ExprToken(prevOwner.symbol, DVSymbols.SymbolComponent.REPL));
        // The tokens are appended already in postfix order and bypass the operator stack. This is
        // safe only because the counter is a single operand within the surrounding infix
        // conversion.
        exprList.add(new ExprToken(OperType.MULTIPLY));                                         // REPL*LENGTH
        exprList.add(new ExprToken(OperType.PLUS));                                             // VALUE+(REPL*LENGTH)
        // The alignment token is shared by the statement's counters and set when it joins a section
        if (owner.counterAlign == null) owner.counterAlign = getConstantExprToken(BigInteger.ONE, owner);
        exprList.add(owner.counterAlign);
        exprList.add(new ExprToken(OperType.ALIGN));                                            // (VALUE+(REPL*LENGTH)) ALIGN alignment
      }                                                                         // End have previous owner
    }                                                                       // End not in section
    return;
  }


/**
 * This method creates an expression token for a floating point constant.  A constant that
 * cannot be converted (exponent too large) is reported as an error.
 *
 * @param  numToken       Parse token provided
 */

  protected void addFloatToken(Token numToken) throws ParseException {

    ExprToken token = new ExprToken(TokenType.FLOAT, numToken);               // Create token with token
    boolean bigExponent = false;                                                    // Set no catch occurred
    try {                                                                           // Catch big exponents
      // BigDecimal throws a NumberFormatException for an exponent outside the int range. That case
      // is reported as an error, and no token is added.
      token.floatConstant = new BigDecimal(numToken.image);                           // Set value to big decimal
    } catch (Exception e) {
      bigExponent = true;                                                             // Set exception occurred
    }                                                                               // end catch big exponent
    if (bigExponent)                                                                // If error
      owner.putError(String.format("Exponent too large for floatig point constant on line %s column %d",
              owner.lines[numToken.beginLine - 1].lineNo,
              numToken.beginColumn));
    else
      exprList.add(token);                                                      // Add expression to list

    return;
  }


/**
 * This method creates an expression token for a decimal integer constant.
 *
 * @param  numToken       Parse token provided
 */

  protected void addIntegerToken(Token numToken) {

    ExprToken token = new ExprToken(TokenType.ABSOLUTE, numToken);            // Create token with token
    // A decimal literal goes straight to BigInteger, so it has no size limit. A sign in the image
    // is kept.
    token.intConstant = new BigInteger(numToken.image);                       // Set value to big integer (is signed)
    exprList.add(token);                                                      // Add expression to list
    return;
  }


/**
 * This method creates an expression token for an absolute value given as big integer.
 *
 * @param  bigValue       Big Integer constant to set
 */

  protected void addIntegerToken(BigInteger bigValue) {

    ExprToken token = new ExprToken(TokenType.ABSOLUTE, null);                // Create token without parse token
    token.intConstant = bigValue;                                             // Set value to big integer (is signed)
    exprList.add(token);                                                      // Add expression to list
    return;
  }


/**
 * This method creates an expression token for an absolute using hexadecimal.
 *
 * @param  numToken       Parse token
 */

  protected void addHexToken(Token numToken) {

    ExprToken token = new ExprToken(TokenType.ABSOLUTE, numToken);            // Create token with token
    // The two prefix characters are skipped and underscores are removed before the value is parsed
    // in base 16.
    token.intConstant = new BigInteger(numToken.image.substring(2).replace("_",""),16);   // Get hex value without prefix and underscores
    exprList.add(token);                                                      // Add expression to list
    return;
  }


/**
 * This method creates an expression token for an absolute using binary.
 *
 * @param  numToken  Parse token as provided
 */

  protected void addBinToken(Token numToken) {

    ExprToken token = new ExprToken(TokenType.ABSOLUTE, numToken);            // Create token with token
    // The two prefix characters are skipped and underscores are removed before the value is parsed
    // in base 2.
    token.intConstant = new BigInteger(numToken.image.substring(2).replace("_",""), 2);   // Get binary value without prefix and underscores
    exprList.add(token);                                                      // Add expression to list
    return;
  }


/**
 * This method creates an expression token for an absolute using character.
 *
 * @param  numToken       Parse token provided
 */

  protected void addCharToken(Token numToken) {

    int i;
    short s;
    // The image includes the opening quote, so the character itself is at index 1.
    char ch = numToken.image.charAt(1);                             // Get first character
    if (ch == '\\') {                                               // If escaped character
      char ch1 = numToken.image.charAt(2);                          // Get second character
      // A \x escape takes exactly two hex digits, from index 3 to index 4.
      if (ch1 == 'x')                                               // If hex
        s = Short.parseShort(numToken.image.substring(3,5), 16);    //   Get short
      else {                                                        // Character literal
        // The escape letter indexes escapeChar, and the same position in escapeCharCode gives its
        // code. The two tables must stay aligned. For example, 'n' is at index 3, which gives 10.
        i = escapeChar.indexOf(ch1);
        s = escapeCharCode[i];                                      // Convert to number
      }                                                             // End normal
    }                                                               // End escaped character
    else
      s = (short)ch;                                                // Convert character to number

    ExprToken token = new ExprToken(TokenType.ABSOLUTE, numToken);// Create token with token
    token.intConstant = BigInteger.valueOf(s);                    // Get value as integer and add expr
    exprList.add(token);                                          // Add expression to list
    return;
  }


/**
 * This method creates an expression token for an offset within the given section.
 *
 * @param  section        Section containing value
 * @param  bigOffset      Big integer to set
 */

  protected void addOffsetIntegerToken(DVSections.Section section, BigInteger bigOffset) {

    ExprToken token = new ExprToken(TokenType.OFFSET, null);          // Create token without token
    token.intConstant = bigOffset;                                    // Set value to big integer (is signed)
    token.offsetRecordList = new ArrayList<>();                       // Obtain offset record list
    // A new offset starts with its own section counted once. Arithmetic later adjusts this sign
    // count.
    token.offsetRecordList.add(new OffsetRecord(section,1));          // Add initial record
    exprList.add(token);                                              // Add expression to list
    return;
  }


/**
 * This method creates an expression component token with the string value encoded in the parse token.
 *
 * @param  stringToken    Parse token provided - must be non-null
 * @return                Error message or null if no error
 */

  protected String addStringToken(Token stringToken) {

    ExprToken token = new ExprToken(TokenType.STRING, stringToken); // Create token with token
    try {                                                           // Protect against exceptions
      // The first and last characters of the image are the quotes and are dropped before escapes
      // are resolved.
      token.stringConstant = DVUtil.unescapeString(stringToken.image.substring(1, stringToken.image.length() - 1));  // Strip quotes and revert to ordinary string
    }
    catch (Exception e) {
      // On failure the token is not added, and the message is returned for the caller to report.
      return e.getMessage();
    }
    exprList.add(token);                                            // Add expression
    return null;
  }


/**
 * This method is used to complete the expression.
 */

  protected void expressionEnd() {

    while (!exprStack.isEmpty()) exprList.add(exprStack.pop());
    return;
  }


/**
 * This method adds one expression to another.  If this expression was not empty, a PLUS
 * operator is appended.
 *
 * @param  sourceExpr       Expression to be added as second parm to addition
 * @return                  This expression
 */

  protected DVExpression addExpression(DVExpression sourceExpr) {

    // An empty source changes nothing. In particular, no PLUS is added with a missing operand.
    if (sourceExpr.exprList.isEmpty()) return this;               // Exit if source is empty
    boolean wasEmpty = isEmpty();                                 // See if was empty
    // Tokens are shared, not copied, so both expressions then refer to the same token objects.
    for (ExprToken token : sourceExpr.exprList)                   // Loop through all tokens
      exprList.add(token);
    // When this expression started empty, the source tokens alone make a complete postfix
    // expression, so no operator is needed.
    if (!wasEmpty) {                                              // If not empty
      addPostfixOperatorToken(OperType.PLUS);                     // Alter result to use PLUS
    }
    return this;
  }


/**
 * This method sets the MAX operator between two expressions.  If this expression was not
 * empty, a MAX operator is appended.
 *
 * @param  sourceExpr       Expression to be used as second parm to MAX
 * @return                  This expression
 */

  protected DVExpression maxExpression(DVExpression sourceExpr) {

    if (sourceExpr.exprList.isEmpty()) return this;               // Exit if source is empty
    boolean wasEmpty = isEmpty();                                 // See if was empty
    for (ExprToken token : sourceExpr.exprList)                   // Loop through all tokens
      exprList.add(token);
    // As with addExpression, MAX is appended only when both sides have content.
    if (!wasEmpty) {                                              // If not empty
      addPostfixOperatorToken(OperType.MAX);                      // Alter result to use MAX
    }
    return this;
  }


/**
 * This method determines whether or not there is any expression content.
 *
 * @return Flag true if expression contains no tokens, false otherwise
 */

  public boolean isEmpty() {

    return exprList.isEmpty();
  }


/**
 * This method returns the first token if the expression contains only that token.
 *
 * @return      Null if expression is empty or has more than one token. Otherwise, the contained token.
 */

  protected ExprToken getFirstTokenIfSingle() {

    if (isEmpty()) return null;                           // Return null if empty
    // A single token does not have to be a value. It can be an unresolved SYMBOL.
    if (exprList.size() > 1) return null;                 // Return null if multiple tokens
    return exprList.peekFirst();                          // Return only token
  }


/**
 * This method processes all operands of an expression and sets, for every symbol that is not
 * EXTERNAL or COMMON, a dependency relationship between the symbol and a passed in symbol:
 * a value dependency for the VALUE component, a repl dependency for REPL or SIZE.
 * The given 'fromSymbol' is the dependent.
 *
 * @param  fromSymbol       Symbol of operation for this expression
 */

  protected void setValueDependencies(DVSymbols.Symbol fromSymbol) {

    owner.logTrace("--- Set value dependencies - Symbol: " + fromSymbol.name);
    for (ExprToken token : exprList) {                                      // Process all tokens
      if (token.type != TokenType.SYMBOL) continue;                                     // Skip if not a symbol reference
      // EXTERNAL and COMMON symbols are resolved outside this program, so no value dependency is
      // recorded on them.
      if (token.symbol.isExternal || token.symbol.isCommon) continue;                   // Skip if an EXTERNAL or COMMON symbol
      if (token.symbolComponent == DVSymbols.SymbolComponent.VALUE) {                             // If value component
        token.symbol.setValueValueDependency(fromSymbol);                                     // Set value dependency
        owner.logTrace("---                    Value Symbol: " + token.symbol.name);
      }                                                                             // End if value component
      else if (token.symbolComponent == DVSymbols.SymbolComponent.REPL
           ||  token.symbolComponent == DVSymbols.SymbolComponent.SIZE) {                          // If repl or size
        token.symbol.setReplValueDependency(fromSymbol);
        owner.logTrace("---                    Repl  Symbol: " + token.symbol.name);
      }
    }                                                                       // End process all tokens
    return;
  }


/**
 * This method processes all operands of an expression and sets, for every symbol, a dependency
 * relationship between the symbol and a passed in symbol for the REPL of that symbol.
 * The given 'fromSymbol' is the dependent.
 *
 * @param  fromSymbol       Symbol of operation for this expression
 */

  protected void setReplDependencies(DVSymbols.Symbol fromSymbol) {

    for (ExprToken token : exprList) {                                      // Process all tokens
      if (token.type != TokenType.SYMBOL) continue;                                     // Skip if not a symbol reference
      // Unlike setValueDependencies, external and common symbols are not skipped here.
      if (token.symbolComponent == DVSymbols.SymbolComponent.VALUE) {                             // If value component
        token.symbol.setValueReplDependency(fromSymbol);
      }                                                                             // End if value component
      else if (token.symbolComponent == DVSymbols.SymbolComponent.REPL ||
               token.symbolComponent == DVSymbols.SymbolComponent.SIZE) {                                  // If repl or size
        token.symbol.setReplReplDependency(fromSymbol);
      }
    }                                                                       // End process all tokens
    return;
  }


/**
 * This builds an expression for the address following the source symbol: VALUE+LENGTH*REPL of
 * the source symbol, aligned to the target symbols alignment if it has one. The target symbol
 * also supplies the owner of the expression.
 *
 * @param  sourceSymbol     Symbol from which value is obtained
 * @param  targetSymbol     Symbol into which the expression results is stored
 * @return expression       Newly created expression
 */

  protected static DVExpression getNewSymbolValueExpression(DVSymbols.Symbol sourceSymbol,DVSymbols.Symbol targetSymbol) {

    // The expression is owned by the target symbol's statement, so errors and section checks refer
    // to the target.
    DVExpression expression = new DVExpression(targetSymbol.owner);               // Create expression under target symbols owner

    expression.addSymbolToken(sourceSymbol, DVSymbols.SymbolComponent.VALUE);               // Get input symbol value value
    expression.addSymbolToken(sourceSymbol, DVSymbols.SymbolComponent.LENGTH);              // Get input symbol value length
    expression.addSymbolToken(sourceSymbol, DVSymbols.SymbolComponent.REPL);                // Get input symbol value repl
    expression.addPostfixOperatorToken(OperType.MULTIPLY);                            // MULTIPLY replicates and length
    expression.addPostfixOperatorToken(OperType.PLUS);                                // PLUS the replicated length to the address
    // When the target has an alignment, the end address is rounded up to it. For example, 13
    // aligned to 8 gives 16.
    if (targetSymbol.align != null) {
      // ALIGN has the lowest priority, and the postfix order here applies it to the whole sum.
      expression.addIntegerToken(targetSymbol.align);
      expression.addPostfixOperatorToken(OperType.ALIGN);
    }
    return expression;
  }


/**
 * This implements an expression for getting the end value of an address.
 *
 * @param  symbolStatement  Symbol from the statement
 * @return expression       Newly created expression
 */

  protected static DVExpression getEndValueExpression(DVStatements.Statement symbolStatement) {

    DVExpression expression = new DVExpression(symbolStatement);                                                            // Create expression
    DVSymbols.Symbol symbol = symbolStatement.symbol;                                                               // Get symbol associated with statement
    // The tokens are appended directly in postfix order, giving VALUE + (LENGTH*REPL).
    expression.addSymbolToken(symbol, DVSymbols.SymbolComponent.VALUE);                                                     // Add symbol with VALUE
    expression.addSymbolToken(symbol, DVSymbols.SymbolComponent.LENGTH);                                                    // Add symbol with LENGTH
    expression.addSymbolToken(symbol, DVSymbols.SymbolComponent.REPL);                                                      // Add symbol with REPL
    expression.addPostfixOperatorToken(OperType.MULTIPLY);                                                              // Multiply LENGTH and REPL
    expression.addPostfixOperatorToken(OperType.PLUS);                                                                  // Add VALUE
    return expression;                                                                                                    // Return expression
  }


/**
 * This implements an expression of the form <constant>.
 *
 * @param  constValue       Constant value to keep
 * @param  symbolStatement  Symbol from the statement
 * @return expression       Newly created expression
 */

  protected static DVExpression getConstantExpression(BigInteger constValue, DVStatements.Statement symbolStatement) {

    DVExpression expression = new DVExpression(symbolStatement);                                                            // Create expression
    expression.addIntegerToken(constValue);                                                                               // Add value
    return expression;                                                                                                    // Return expression
  }


/**
 * This builds a constant expression and returns its first token.
 * <p>
 * This is externally available.
 *
 * @param  constValue       Constant value to keep
 * @param  symbolStatement  Symbol from the statement
 * @return expression       First Expression token
 */

  public static ExprToken getConstantExprToken(BigInteger constValue, DVStatements.Statement symbolStatement) {

    // The returned token is the first of the expression's tokens. The tokens are in list order, so
    // this is the constant passed to getConstantExpression.
    DVExpression expression = getConstantExpression(constValue,symbolStatement);                            // Get expression
    expression.addIntegerToken(constValue);                                                                               // Add value
    return expression.getFirstExprToken();                                                                                      // Return first token
  }


/**
 * This implements an expression of the form <offset> within the given section.
 *
 * @param  symbolStatement  Symbol from the statement
 * @param  symbolSection    Section owning symbol
 * @param  constValue       Constant value to keep
 * @return expression       Newly created expression
 */

  protected static DVExpression getOffsetConstantExpression(DVStatements.Statement symbolStatement, DVSections.Section symbolSection, BigInteger constValue) {

    DVExpression expression = new DVExpression(symbolStatement);                          // Create expression
    expression.addOffsetIntegerToken(symbolSection, constValue);                          // Add value
    return expression;
  }


/**
 * This method returns the first token within this expression.
 *
 * @return    First token or null if empty
 */

  protected ExprToken getFirstExprToken() {

    // peek returns null for an empty list and does not throw.
    return exprList.peek();
  }


/**
 * This method adds the given statement as a reference to every symbol mentioned
 * in the expression.
 *
 * @param  symbolStatement  Referencing statement
 */

  protected void setSymbolReferences(DVStatements.Statement symbolStatement) {

    for (ExprToken token : exprList) {
      // References are added whatever the component or qualifier.
      if (token.type == TokenType.SYMBOL) token.symbol.addReference(symbolStatement);
    }
    return;
  }


/* === Run Methods === */


/**
 * This method lists the expression tokens currently in the expression using the given title.
 *
 * @param  title     Title for output
 */

  protected void list(String title) {
    System.out.println("--- Start expression dump:  " + title);
    for (ExprToken token : exprList) {
      if (token.type == TokenType.SYMBOL) {
        DVSymbols.Symbol sym = token.symbol;
        System.out.format("    Token type: SYMBOL  %s  - Comp: %s -> ",sym.name, token.symbolComponent.name());
        // The VALUE, REPL and LENGTH components show the resolved value or "N/A". Any other
        // component shows VALUE times REPL.
        if (token.symbolComponent == DVSymbols.SymbolComponent.VALUE) System.out.format("%s\n",sym.resultValue!=null && sym.resultValue.intConstant!=null ? sym.resultValue.intConstant : "N/A");
        else if (token.symbolComponent == DVSymbols.SymbolComponent.REPL) System.out.format("%s\n",sym.resultRepl!=null && sym.resultRepl.intConstant!=null ? sym.resultRepl.intConstant : "N/A");
        else if (token.symbolComponent == DVSymbols.SymbolComponent.LENGTH) System.out.format("%s\n",sym.length != null ? sym.length : "N/A");
        else System.out.format("%s\n",sym.resultValue!=null && sym.resultValue.intConstant!=null && sym.resultRepl!=null && sym.resultRepl.intConstant!=null ? sym.resultValue.intConstant.multiply(sym.resultRepl.intConstant).toString() : "N/A");
      }
      else if (token.type == TokenType.OPERATOR) {System.out.format("    Token type: OPERATOR  %s\n",token.operType.name());}
      else System.out.format("    Token type: %s   %s\n",token.type.name(),token.intConstant==null ? "N/A" : token.intConstant.toString());
    }
    return;
  }


/**
 * This method logs the current expression.
 */

  protected void dump() {

    owner.logMsg("--- Start expression dump");
    for (ExprToken token : exprList) {
      if (token.type == TokenType.SYMBOL)
        owner.logMsg(String.format("    Token type: SYMBOL  %s  %s  %s  %s\n"
            ,token.symbol.name
            ,token.symbol.resultValue!=null && token.symbol.resultValue.intConstant!=null ? token.symbol.resultValue.intConstant.toString() : "N/A"
            ,token.symbol.resultRepl!=null && token.symbol.resultRepl.intConstant!=null ? token.symbol.resultRepl.intConstant.toString() : "N/A"
            ,token.symbol.length!=null ? token.symbol.length.toString() : "N/A"));
      else if (token.type == TokenType.OPERATOR)
        owner.logMsg(String.format("    Token type: OPERATOR  %s\n",token.operType.name()));
      else
        owner.logMsg(String.format("    Token type: %s   %s\n",token.type.name(),token.intConstant==null ? "N/A" : token.intConstant.toString()));
    }
    owner.logMsg(" -  End Expression Dump");
    return;
  }


/**
 * This method evaluates the expression to a single value token or to an error.
 * For symbols the requested component is used.
 *
 * @param isRepl - true if need evaluation of a repl address
 * @return  - token containing the result value or null if error
 */

  protected ExprToken evaluate(boolean isRepl) {

    ExprToken token;
    ExprToken opToken              = null;      // Operator
    ExprToken leftAddend           = null;      // First value operand
    ExprToken rightAddend          = null;      // Second value operand
    ExprToken extToken             = null;      // External symbol VALUE token
    Exception excptn               = null;      // Save for error handler
    Method operation               = null;      // Operator method

    if (exprList.size() == 0) return null;                                              // Return null if evaluation not possible
    // Evaluation consumes the working copy, so the same expression can be evaluated again after
    // its symbols change. exprList stays intact for dumps and dependency scans.
    LinkedList<ExprToken> exprListCopy = new LinkedList<>(exprList);                              // Working copy; the original list stays intact for dumps

    // exprStack serves as the operator stack during parsing and as the value stack here. Any
    // values left from an earlier failed evaluation must be cleared first.
    exprStack.clear();                                                                  // Clear from possible prior errors

    // The first token is taken from exprList, not from the copy. Both lists hold the same first
    // element at this point.
    token = getFirstExprToken();                                                        // Get first token

                                                          // A leading external, common, qualified or other-section symbol is replaced by a zero placeholder
    if (token != null &&                                                                // Must not be null
        token.type == TokenType.SYMBOL &&                                                 // Must be symbol
            (token.symbol.isExternal ||                                                   // External symbol
             token.symbol.isCommon ||                                                     // Common symbol
             token.qualifier != null ||                                                   // Qualified symbol
             (token.symbol.owner != null &&                                               // Symbol of another section that is not an MMap
                  (token.symbol.owner.ownerSection != null &&
                   owner.ownerSection != null &&
                   token.symbol.owner.ownerSection.type != DVSections.SectionType.MMAP &&
                   token.symbol.owner.ownerSection != owner.ownerSection)))) {

      // A qualified symbol is accepted whatever its component. An unqualified external, common or
      // other-section symbol is accepted only with VALUE.
      if (token.qualifier != null || token.symbolComponent == DVSymbols.SymbolComponent.VALUE) {                                  // If symbol and qualified or component is value
        owner.logTrace(String.format("-------- External symbol   %s\n",token.symbol.name));
        owner.logTrace(String.format("                           %b   %b\n", token.symbol.isExternal, token.symbol.isCommon));
        owner.logTrace(String.format("                           %s\n",owner.ownerSection));
        extToken = new ExprToken(TokenType.EXTERNAL_VALUE, token.parseToken);                        // Create token for value
        extToken.symbol = token.symbol;                                                              //   set symbol reference
        extToken.qualifier = token.qualifier;                                                        //   set qualifier (null if not)
        extToken.symbolComponent = token.symbolComponent;                                                     //   set component
        // This pops the first element of the working copy, which is the same leading symbol token
        // just examined. The placeholder pushed below takes its position in postfix order.
        token = exprListCopy.pop();                                                                  // Remove the symbol token
        // The EXTERNAL_ZERO placeholder stands in for the unknown symbol value, so the rest of the
        // expression can be evaluated as a numeric addend. That result is later stored in
        // extToken.intConstant.
        rightAddend = new ExprToken(TokenType.EXTERNAL_ZERO);                                              // Zero placeholder
        rightAddend.intConstant = BigInteger.ZERO;                                                                  //   set value
        exprListCopy.push(rightAddend);                                                              //   in place of the symbol
      }                                                                                            // End symbol and qualified or value
      else {                                                                                       // Error - null result
        owner.putError("Symbol [" + token.symbol.name + "] is EXTERNAL or COMMON with component [" + token.symbolComponent.name() + "] - only [VALUE] is allowed" +
                evalDump(exprListCopy, opToken, operation, token, rightAddend, excptn));
        return null;
      }                                                                                            // End else error
    }                                                                                     // End Process external as first logical operand

    while (!exprListCopy.isEmpty()) {                                                   // Loop until no tokens
      operation = null;                                                                 // Set null method
      excptn    = null;                                                                 // Set no known exception
      token = exprListCopy.pop();                                                       // Remove the token
      leftAddend = null;                                                                // Set no left addend
      rightAddend = null;                                                               // Set no right addend
      if (token.type == TokenType.SYMBOL) {                                             // If symbol
        // Any external, common, qualified or other-section VALUE symbol that is still in the list
        // is not in leading position, because a leading one was replaced before the loop. Such a
        // symbol is an error here.
        if (token.symbol.isExternal ||                                                       // If external symbol
            token.symbol.isCommon ||                                                         // If common symbol
            token.qualifier != null ||                                                       // If qualified symbol
            (token.symbol.owner != null &&                                                   // If definite different section
                 token.symbol.owner.ownerSection != null &&
                 owner.ownerSection != null &&
                 token.symbol.owner.ownerSection != owner.ownerSection &&
                 token.symbol.owner.ownerSection.type != DVSections.SectionType.MMAP &&
                 token.symbolComponent == DVSymbols.SymbolComponent.VALUE)) {            // End If different section
          owner.putError("Symbol ["+token.symbol.name+"] is external to current section or relocation qualified and is not first token in expression" +
                  evalDump(exprListCopy, opToken, operation, token, rightAddend, excptn));
          return null;
        }                                                                               // End If relocation dependency
        // A VALUE component pushes the symbol's resultValue token itself, not a copy. Operators
        // therefore clone or build new tokens rather than change what they pop.
        if (token.symbolComponent != null && token.symbolComponent == DVSymbols.SymbolComponent.VALUE) {                               // If value component
          if (token.symbol.resultValue != null) exprStack.push(token.symbol.resultValue);       // Push value token
          else {                                                                        // Failed on symbol
            owner.putError("Unresolved symbol [" + token.symbol.name + "] Value" +
                    evalDump(exprListCopy, opToken, operation, token, rightAddend, excptn));
            return null;
          }
        }                                                                               // End if value component
        else if (token.symbolComponent != null && (token.symbolComponent == DVSymbols.SymbolComponent.REPL || token.symbolComponent == DVSymbols.SymbolComponent.SIZE)) {                   // If REPL
          if (token.symbol.resultRepl != null) {                                         // If have repl token
            // REPL and SIZE give a DISPLACEMENT, not an ABSOLUTE. This lets them combine with
            // OFFSET or integer values and keeps the result in INT_VALUE.
            ExprToken newToken = new ExprToken(TokenType.DISPLACEMENT);                          //   create token
            if (token.symbolComponent == DVSymbols.SymbolComponent.REPL) {                              // If repl component
              newToken.intConstant = token.symbol.resultRepl.intConstant;                                         //   get repl value
            }                                                                           // End repl component
            else {                                                                      // Size component
              // SIZE is REPL times LENGTH. For example, REPL 4 and length 8 give 32.
              newToken.intConstant = token.symbol.resultRepl.intConstant.multiply(token.symbol.length);           //   get replicated value
            }                                                                           // End size component
            exprStack.push(newToken);                                                    //   push constant value
          }
          else {                                                                        // Failed on symbol
            owner.putError("Unresolved symbol [" + token.symbol.name + "] Repl" +
                    evalDump(exprListCopy, opToken, operation, token, rightAddend, excptn));
            return null;
          }
        }                                                                               // End if repl
        else {                                                                          // Must be default size
          ExprToken newToken = new ExprToken(TokenType.DISPLACEMENT, null);                                // Length of the symbol
          newToken.intConstant = token.symbol.length;                                                              //   get length
          exprStack.push( newToken);                                                         //   push length
        }                                                                               // End must be default side
      }                                                                                 // End If symbol
      else if (token.type == TokenType.BASE_SYMBOL) {                                       // If Base tag
        // A BASE:SYMBOL reference needs an OFFSET result, because the offset within the symbol's
        // section becomes the displacement from the base register.
        if (token.symbol.resultValue == null) {                                           //   if not resolved then issue message
          owner.putError("Unresolved symbol [" + token.symbol.name + "] Value" +
                  evalDump(exprListCopy, opToken, operation, token, rightAddend, excptn));
          return null;
        }
        if (token.symbol.resultValue.type != TokenType.OFFSET) {                                           //   if not offset then issue message
          owner.putError(String.format("Symbol [%s] in BASE:SYMBOL does not resolve to OFFSET\n",token.symbol.name));
          return null;
        }
        ExprToken newToken = new ExprToken(TokenType.BASE_DISPLACEMENT, token.parseToken);                  //   create base displacement token
        newToken.baseID            = token.baseID;                                                               //   fill base ID
        newToken.baseSection       = token.symbol.resultValue.getOffsetSection();
        // Only the integer part of the offset is kept. The section is carried separately in
        // baseSection.
        newToken.intConstant       = token.symbol.resultValue.intConstant;                                                  // Use symbol offset as displacement
        newToken.baseRegisterValue = null;                                                                           // Set to no value
        exprStack.push(newToken);                                                          // Push token
      }                                                                                 // End handle base tag
      else if (token.type != TokenType.OPERATOR) {                                      // If not operator
        exprStack.push(token);                                                          // Push value as is
      }
      else {                                                                            // Is an operator

        // An operator with no value below it means the postfix list is malformed. This is reported
        // instead of letting pop throw.
        if (exprStack.size() == 0) {                                                    // If empty data stack
          owner.putError("Expression Software Error - Data Stack Empty when Data Expected\n" +
                  evalDump(exprListCopy, opToken, operation, token, rightAddend, excptn));
          return null;
        }
        opToken = token;                                                                 // Copy operator
        token = exprStack.pop();                                                        // Remove top element

        // The four unary operators pop only one operand. Every other operator pops a right and
        // then a left operand.
        if (OneParmOperator.contains(opToken.operType)) {
          // The operand is cloned before any change, because the popped token may be a symbol's
          // resultValue that is shared with other expressions.
          token = token.clone();                                                              // Get clone of operand
          if (token.type == TokenType.STRING) {
            owner.putError("No unary operator can be used on STRING" +
                    evalDump(exprListCopy, opToken, operation, token, rightAddend, excptn));
            return null;
          }
          else if (opToken.operType == OperType.UPLUS) {
            exprStack.push(token);
            continue;                                                                     // Go to next token
          }
          else if (token.type == TokenType.BASE_DISPLACEMENT) {                             // Base Displacement
            owner.putError("Invalid unary operator for integer of type BASE_DISPLACEMENT" +
                    evalDump(exprListCopy, opToken, operation, token, rightAddend, excptn));
            return null;
          }
          else if ((token.type == TokenType.OFFSET || token.type == TokenType.FLOAT) &&                       // Offset or float with only -
                   !(opToken.operType == OperType.UMINUS)) {                                        // Check if operation is -
            owner.putError("Invalid unary operator for integer of type OFFSET or for FLOAT" +
                    evalDump(exprListCopy, opToken, operation, token, rightAddend, excptn));
            return null;
          }
          else if (token.type != TokenType.OFFSET) {                                        // Absolute or FLOAT operand
            try {                                                                           // Protect methods
              if (token.type == TokenType.FLOAT) {                                            //   If FLOAT
                if ((operation = bDOper[opToken.operType.ordinal()]) == null) {               //     Get operation
                  owner.putError("Unary operator not allowed for given value type" +
                          evalDump(exprListCopy, opToken, operation, token, rightAddend, excptn));
                  return null;
                }
                // The operator methods are static, so invoke is given a null receiver. Exceptions
                // come back wrapped and are caught below.
                token.floatConstant = (BigDecimal) operation.invoke(null, token.floatConstant);         //    Get operation result
              }                                                                                 //   End operation result is FLOAT
              else {                                                                            //   Operation result is BIG_INTEGER
                    if ((operation = bIOper[opToken.operType.ordinal()]) == null) {               //     Get operation
                      owner.putError("Unary operator not allowed for given value type" +
                              evalDump(exprListCopy, opToken, operation, token, rightAddend, excptn));
                      return null;
                    }
                token.intConstant = (BigInteger) operation.invoke(null, token.intConstant);      //     Get operation result
                  }                                                                                 //   End operation result is BIG_INTEGER
            } catch (Exception e) {
              excptn = e;
            }                                                                               // End of exception on execution
          }                                                                                 // End operand is absolute or float
          else {                                                                            // Must be operand is OFFSET
            // An OFFSET is negated here: every section sign count is inverted, and so is the
            // integer value.
            token.switchOffsetRecordSign();                                                         //   invert the sign of all Offset records
            token.intConstant = token.intConstant.negate();                                         //   and negate the value
          }                                                                                 // End operand is OFFSET
          if (excptn != null) {
            owner.putError("Operator Exception" +
                    evalDump(exprListCopy, opToken, operation, token, rightAddend, excptn));
            return null;
          } else exprStack.push(token);                                                      // Or push result
        }                                                                               // Else one operand
        else {                                                                          // Have two operands
          // The top of the stack is the right operand, because postfix order pushes the left
          // operand first.
          rightAddend = token;                                                          // Top element is the second operand
          if (exprStack.size() == 0) {
            owner.putError("+++ Software error in postfix expression" +
                    evalDump(exprListCopy, opToken, operation, token, rightAddend, excptn));
            return null;
          }                                                                             // End if left is empty
          leftAddend = exprStack.pop();                                                 // Next element is the first operand
          // An EXTERNAL_ZERO can only reach the left side of a binary operator by being the
          // leading operand. It is accepted only for PLUS or MINUS and becomes an absolute zero,
          // so only the addend is computed.
          if (leftAddend.type == TokenType.EXTERNAL_ZERO) {                             // Check if left addend is external zero
            if (opToken.operType == OperType.PLUS || opToken.operType == OperType.MINUS) {      // If PLUS or MINUS
              leftAddend = new ExprToken(TokenType.ABSOLUTE);                                        // Reset to ABSOLUTE and
              leftAddend.intConstant = BigInteger.ZERO;                                                        //   set value to zero
            }                                                                           // End PLUS or MINUS
            else {                                                                      // Else OOPS
              owner.putError("Binary operator following external symbol can only be PLUS or MINUS");
              return null;
            }                                                                           // End OOPS
          }                                                                             // End if external addend
          // A string can only be combined by PLUS with another string, which concatenates the two
          // at evaluation time.
          if (leftAddend.type == TokenType.STRING ||                                    // If at least one string operand
                  rightAddend.type == TokenType.STRING) {                               //   and not both string linked by '+'
            if (leftAddend.type == TokenType.STRING &&
                    rightAddend.type == TokenType.STRING &&
                    opToken.operType == OperType.PLUS) {                                  // Can concatenate static strings
              token = new ExprToken(TokenType.STRING);
              token.stringConstant = leftAddend.stringConstant+rightAddend.stringConstant;
              exprStack.push(token);
              continue;                                                                 // Go to next token
            }
            else {
              owner.putError("Binary operator is not PLUS or is operating on a STRING and NON-STRING" +
                      evalDump(exprListCopy, opToken, operation, leftAddend, rightAddend, excptn));
              return null;
            }
          }
          else if (rightAddend.type == TokenType.BASE_DISPLACEMENT) {                                       // If base displacement as second operand
            owner.putError("BASE_DISPLACEMENT cannot be the second operand of any binary operator");
            return null;
          }
          else if (leftAddend.type == TokenType.BASE_DISPLACEMENT) {                                        // If base displacement as first operand
            if (opToken.operType == OperType.PLUS || opToken.operType == OperType.MINUS) {
              if (!INT_VALUE.contains(rightAddend.type)) {                                 // Second is not ABSOLUTE or DISPLACEMENT?
                owner.putError("Second operand for bianry operation to first operand BASE_DISPLACEMENT does not resolve to ABSOLUTE or DISPLACEMENT");
                return null;
              }
              // The result keeps the base ID, base section and register value of the left operand.
              // Only the displacement is changed, by the integer operator.
              token = new ExprToken(TokenType.BASE_DISPLACEMENT, null);                           // Create result token
              token.baseID = leftAddend.baseID;                                               // fill existing data
              token.baseRegisterValue = leftAddend.baseRegisterValue;
              token.baseSection = leftAddend.baseSection;
              operation = bIBIOper[opToken.operType.ordinal()];
            }
            else {
              owner.putError("Bianry operator following BASE_DISPLACEMENT token must be PLUS or MINUS");
              return null;
            }
          }
          else if (leftAddend.type == TokenType.OFFSET || rightAddend.type == TokenType.OFFSET) {           // If at least one operand is OFFSET
            if (leftAddend.type == TokenType.FLOAT || rightAddend.type == TokenType.FLOAT){                   // If mixed type
              owner.putError("Binary operator cannot be used between OFFSET and FLOAT" +
                      evalDump(exprListCopy, opToken, operation, leftAddend, rightAddend, excptn));
              return null;
            }                                                                           // End mixed type
            if (!(opToken.operType == OperType.PLUS || opToken.operType == OperType.MINUS ||                       // Valid operators are PLUS, MINUS MAX, ALIGN
                opToken.operType == OperType.MAX || opToken.operType == OperType.ALIGN)) {
              owner.putError("Binary operator following OFFSETs can only be PLUS, MINUS, MAX or ALIGN");
              return null;                                                              //   Error and return null
            }                                                                           // end illegal operator
            // ALIGN rounds up to a multiple of the right operand, so that operand must be a plain
            // absolute number.
            if (opToken.operType == OperType.ALIGN && !(rightAddend.type == TokenType.ABSOLUTE)) {                // If align opr second is non-absolute ...
              owner.putError("Operator ALIGN requires second operand to be ABSOLUTE" +
                      evalDump(exprListCopy, opToken, operation, leftAddend, rightAddend, excptn));
              return null;                                                              // ... exit logic and error
            }                                                                           // end if align op
            // MAX is defined only between two offsets. The result keeps the left operand's section
            // records.
            if (opToken.operType == OperType.MAX &&  (!(leftAddend.type == TokenType.OFFSET && rightAddend.type == TokenType.OFFSET))) { // If max operand is non-offset ...
              owner.putError("Operator MAX requires both operands to be OFFSET" +
                      evalDump(exprListCopy, opToken, operation, leftAddend, rightAddend, excptn));
              return null;                                                              // ... exit logic and error
            }                                                                           // end if max op
            else {                                                                      // we have offset(s) in an expression
              // For offset plus or minus an integer, the result keeps the records of the offset
              // operand. Only the value changes.
              if (leftAddend.type != TokenType.OFFSET) token = rightAddend.clone();                                // If left is not offset, clone right (offset)
              else if (rightAddend.type != TokenType.OFFSET) token = leftAddend.clone();                              // If right is not offset, clone left (offset)
              else {                                                                    //   else, both are offsets
                if(opToken.operType == OperType.MAX) token = leftAddend.clone();
                else token = mergeOffsetRecord(leftAddend, rightAddend, opToken.operType ); // combine the sign counts per section
              }                                                                         // End both offset
            }                                                                           // End have offset(s) in expression
            operation = bIBIOper[opToken.operType.ordinal()];
          } else if (leftAddend.type == TokenType.FLOAT || rightAddend.type == TokenType.FLOAT) {               // If at least one operand is FLOAT
            if (!((leftAddend.type == TokenType.FLOAT || leftAddend.type == TokenType.ABSOLUTE) && (rightAddend.type == TokenType.FLOAT || rightAddend.type == TokenType.ABSOLUTE))) {
              owner.putError("FLOAT type can be binary operated only with another FLOAT or ABSOLUTE type" +
                      evalDump(exprListCopy, opToken, operation, leftAddend, rightAddend, excptn));
              return null;
            }
            token = new ExprToken(TokenType.FLOAT, null);                              //   Result is FLOAT by default
            if (leftAddend.type == TokenType.FLOAT && rightAddend.type == TokenType.FLOAT)
              operation = bDBDOper[opToken.operType.ordinal()];                                 //     Get table op
            else if (leftAddend.type == TokenType.FLOAT)
              operation = bDBIOper[opToken.operType.ordinal()];                                 //     Get table op
            else operation = bIBDOper[opToken.operType.ordinal()];
            // Relational operators on FLOAT operands return BigInteger 1 or 0, so the result token
            // is replaced by an ABSOLUTE to match the returned type.
            if (operation != null && operation.getReturnType() == BigInteger.class) token = new ExprToken(TokenType.ABSOLUTE, null);  // Fix type if relational operation (value of 1|0)
            else                                              token = new ExprToken(TokenType.FLOAT, null);     //   else (float result)
          } else {                                                                      // Both operands integer
            if (INT_VALUE.contains(leftAddend.type) && INT_VALUE.contains(rightAddend.type)) {
              // ALIGN and MAX on plain integers are rejected here, although the integer table has
              // methods for them. They are allowed only through the OFFSET branch.
              if (opToken.operType == OperType.ALIGN || opToken.operType == OperType.MAX) {
                owner.putError("Operators ALIGN and MAX require first operand to be type OFFSET" +
                        evalDump(exprListCopy, opToken, operation, leftAddend, rightAddend, excptn));
                return null;
              }                                                                         // End align op
              // When either operand is a DISPLACEMENT the result stays a DISPLACEMENT. Only
              // ABSOLUTE combined with ABSOLUTE gives ABSOLUTE.
              if (leftAddend.type == TokenType.DISPLACEMENT ||                                          // If one is DISPLACEMENT
                  rightAddend.type == TokenType.DISPLACEMENT)
                token = new ExprToken(TokenType.DISPLACEMENT, null);                            //   Force result to DISPLACEMENT
              else token = new ExprToken(TokenType.ABSOLUTE, null);                                  // Set type of result
              // The base register value is taken from the left operand, and from the right operand
              // only when the left has none.
              token.baseRegisterValue = leftAddend.baseRegisterValue;                                // Get base register if left side
              if (token.baseRegisterValue == null) token.baseRegisterValue = rightAddend.baseRegisterValue;  //   or right side
              operation = bIBIOper[opToken.operType.ordinal()];
            } else {                                                                    // Else integer and integer cannot be resolved
              owner.putError("Unexpected expression token encountered" +
                      evalDump(exprListCopy, opToken, operation, leftAddend, rightAddend, excptn));
              return null;
            }                                                                           // End else unresolved types
          }                                                                             // End both are integer

          // A null entry in an operator table means that combination of operator and types is not
          // supported.
          if (operation == null) {
            owner.putError("Binary operator not allowed for given value types"+
                    evalDump(exprListCopy, opToken, operation, leftAddend, rightAddend, excptn));
            return null;
          }
          excptn = null;

          try {
            // Which operand is passed as BigInteger and which as BigDecimal must match the table
            // the method came from. Mixed cases pass the integer operand as intConstant.
            if (token.type == TokenType.FLOAT) {                                             //   If result is FLOAT
              if          (leftAddend.type != TokenType.FLOAT) {                                    //     If only leftAddend is BigInt
                token.floatConstant = (BigDecimal) operation.invoke(null, leftAddend.intConstant, rightAddend.floatConstant);
              } else if (rightAddend.type != TokenType.FLOAT) {                                 //     Else if only rightAddend is BigInt
                token.floatConstant   = (BigDecimal)  operation.invoke(null,  leftAddend.floatConstant,  rightAddend.intConstant);               //    Get operation result
              } else                                                                            //     Else both are FLOAT
                token.floatConstant = (BigDecimal) operation.invoke(null, leftAddend.floatConstant,  rightAddend.floatConstant);
            } else token.intConstant = (BigInteger) operation.invoke(null,                     //   Else integer result (relational FLOAT operands pass floatConstant)
                (leftAddend.type == TokenType.FLOAT) ? leftAddend.floatConstant : leftAddend.intConstant,
                (rightAddend.type == TokenType.FLOAT) ? rightAddend.floatConstant : rightAddend.intConstant);
          } catch (Exception e) {                                                           //   Catch errors
            excptn = e;                                                                     //   Save error
          }
          if (excptn != null) {
            owner.putError("Call exception"+
                    evalDump(exprListCopy, opToken, operation, leftAddend, rightAddend, excptn));
            return null;
          }
          else exprStack.push(token);                                                     //   Else save binary operator result
        }                                                                               // Save binary operator result
      }                                                                                 // End operator
    }                                                                                   // End while token loop

    // A well-formed expression leaves exactly one value on the stack. Any other count means an
    // operator or operand is missing.
    if (exprStack.size() == 1) {                                                        // Only one data item
      token = exprStack.peek();                                                         // Get result
      // A REPL result must be an integer count, so OFFSET, FLOAT and STRING results are rejected.
      if (isRepl && !INT_VALUE.contains(token.type)) {                                               // If repl is not absolute
        owner.putError("Result for REPL must be of type ABSOLUTE or DISPLACEMENT" +
                evalDump(null, null, null, null, null, null));
        return null;
      }
      // For an expression that starts with an external symbol, the returned token is the
      // EXTERNAL_VALUE token carrying the computed addend. For example, EXT+8 returns
      // EXTERNAL_VALUE with intConstant 8.
      if (extToken != null) {                                                              //   Fixup for external symbol
        // EXTERNAL_ZERO is allowed here because an expression consisting of the external symbol
        // alone leaves only the placeholder on the stack. Its addend is then 0.
        if (!(token.type == TokenType.EXTERNAL_ZERO || INT_VALUE.contains(token.type))) {                                  //   If not external-zero or value
          owner.putError("Expression starting with external symbol must resolve to ABSOLUTE or DISPLACEMENT" +
                  evalDump(null, null, null, null, null, null));
          return null;
        }
        extToken.intConstant = token.intConstant;                                                 //   Set result value from main expression
        return extToken;                                                                 //   Return external-value-token
      } else if (token.type == TokenType.OFFSET) {                                        //   Else if offset
        // An OFFSET that still refers to more than one section cannot be expressed as a single
        // section-relative value, so it is rejected as a final result.
        if (token.offsetRecordList.size() > 1) {                                          //     If offset has multiple records
          owner.putError("Multiple OFFSET components in final result" +
                  evalDump(null, null, null, null, null, null));
          return null;
        }
        return token;                                                                   //     Return record
      } else {                                                                          //   Non-offset results
        return token;                                                                   //     Return only item on stack
      }                                                                                 //   End not offset
    } else {
      // Zero values on the stack are also reported here. This can only happen when the list held
      // nothing but operators that were rejected earlier.
      owner.putError("Operator missing - value stack contains more than one value" +
              evalDump(exprListCopy,  opToken, operation, leftAddend != null ? leftAddend : token, rightAddend, excptn));
      return null;
    }
  }


/**
 * This method prints the given token list under a title to standard error.
 *
 * @param title      Title for output
 * @param tokenList  Tokens to print
 */

  protected void dumpTokenList(String title, LinkedList<ExprToken> tokenList) {
    String listDump = "\n" + title + "\n";
    for (ExprToken to : tokenList)
      listDump += formatToken(to,"  ");
    System.err.println(listDump);
  }


/**
 * This method logs the given title followed by the expression and value stack content.
 *
 * @param title      Title for output
 */

  protected void dump(String title) {
    owner.logMsg(title + evalDump(null, null, null, null, null, null));
  }


/**
 * This method builds a dump of the evaluation state:
 *     - the current operator token being processed - null means error before operator retrieved
 *     - the current left and right addends being processed - null means no operand available
 *     - the postfix expression as initially obtained
 *     - the value stack
 *     - the unprocessed remainder of the expression - null means none provided
 *     - the exception if any causing abort
 *     - the name of the operator method
 *
 * @param exprListCopy  Unprocessed remainder of the working list in evaluate(), or null
 * @param currOperator  Current operator processing
 * @param currMethod    Current operator method, or null
 * @param currLfAddend  Current left addend being processed
 * @param currRtAddend  Current right addend being processed
 * @param excptn        Exception or null if no exception
 * @return              Formatted dump text
 */

  private String evalDump(LinkedList<ExprToken> exprListCopy,         // Optional unprocessed expression list
                          ExprToken currOperator,                     // Optional current operator token being processed - null for no token available
                          Method currMethod,                          // Optional current method being evaluated - null for no method available
                          ExprToken currLfAddend,                     // Optional current left addend being processed - null for no operand available
                          ExprToken currRtAddend,                     // Optional current right addend being processed - null for no operand available
                          Exception excptn) {                         // Optional exception if any causing abort - null for no exception

    String xDump = "";

    if (currOperator != null) xDump += "\n--Operator Token"
        + formatToken(currOperator,"  ");
    if (currLfAddend != null) xDump += "\n--First Operand Token"
        + formatToken(currLfAddend,"  ");
    if (currRtAddend != null) xDump += "\n--Second Operand Token"
        + formatToken(currRtAddend,"  ");

    xDump += "\n--Original Postfix Expression Content";                // Original postfix expression content

    // The whole original list is shown, because the working copy in evaluate has already consumed
    // the processed tokens.
    for (ExprToken to : exprList)
      xDump += formatToken(to,"  ");

    xDump += "\n--Value Stack Content";                               // Now the computation stack
    for (ExprToken to : exprStack)
      xDump += formatToken(to,"  ");

    if (exprListCopy != null) {                                       // Optional list of unprocessed tokens
      xDump += "\n--Unprocessed Postfix Expression Content";
      for (ExprToken to : exprListCopy)
        xDump += formatToken(to,"  ");
    }

    if (excptn != null) {                                             // Exception if any causing abort
      xDump += "\n--Operator Exception\n";
      String exMsg = excptn.getMessage();
      if (exMsg != null) {                                            // Indent each message line
        // Each line of a multi-line exception message is indented by two spaces. A final line
        // without a newline gets one added.
        while (exMsg.length() > 0) {
          int idx = exMsg.indexOf("\n");
          if (idx < 0) {
            xDump += "  " + exMsg + "\n";
            exMsg = "";
          } else {
            xDump += "  " + exMsg.substring(0,idx+1);
            exMsg = exMsg.substring(idx+1);
          }
        }
      }
    }

    if (currMethod != null)
      xDump += String.format("--Operator Method Name [%s]", currMethod.getName()); // Formatted Name

    return xDump + "\n";
  }

  private String formatToken(ExprToken to, String lead) {
    String toStr = "\n" + lead;                                       // Set leading spaces
    if (to.parseToken == null)
      toStr += "------- Generated Token --------  ";
    else
      toStr += String.format("Line [%12s] Column [%4d]  ",
          owner.lines[to.parseToken.beginLine-1].lineNo,
          to.parseToken.beginColumn);
    toStr += String.format("Token Type [%-12s]  ",to.type.name());
    switch (to.type) {
      case OPERATOR:
        toStr += String.format("Operator Type [%-12s]",to.operType.name());
        break;
      case OFFSET:
      case DISPLACEMENT:
      case ABSOLUTE:
      case EXTERNAL_ZERO:
        toStr += String.format("Value [%s]",to.intConstant.toString());
        // ABSOLUTE shows its value only. DISPLACEMENT adds the base register value, and OFFSET and
        // EXTERNAL_ZERO continue to the offset records.
        if (to.type == TokenType.ABSOLUTE) break;
        if (to.type == TokenType.DISPLACEMENT) {
          if (to.baseRegisterValue != null)
            toStr += String.format("  Base Register Value [%s]",to.baseRegisterValue.toString());
          else
            toStr += "  Base Regster Value [*** None ***]";
          break;
        }
        if (to.offsetRecordList != null) {
            toStr += "\n" + lead  +   "--Offset records for Token";
          for (OffsetRecord record : to.offsetRecordList) {
              toStr += "\n" + lead + String.format("  Section [%s]  Sign Add[%d]",record.section.owner.symbol.name,record.signAdd);
          }
        }
        break;
      case FLOAT:
        toStr += String.format("Value [%s]  ", to.floatConstant.toString());
        break;
      case STRING:
        toStr += String.format("Value [%s]",to.stringConstant);
        break;
      case SYMBOL:
        toStr += String.format("Component [%s]  Symbol [%s]", to.symbolComponent==null ? "NULL" : to.symbolComponent.name(), to.symbol.name);
        break;
      case BASE_SYMBOL:
        toStr += String.format("ID@Symbol [%s]",to.parseToken.image);
        break;
      case BASE_DISPLACEMENT:
        toStr += String.format("BaseID [%s]  Base Register [%s]  Base Displacement [%s]  Base Section [%s]",
            to.baseID!=null ? to.baseID : "N/A", to.baseRegisterValue, to.intConstant.toString(16), to.baseSection.getName());
        break;
      case EXTERNAL_VALUE:
      case EXTERNAL_SIZE:
        toStr += "Symbol[@qualifier]  ["+to.parseToken.image+"]";
        break;
    }
    return toStr;
  }


/* === End   Run Methods === */


/* === Control tables as follows: === */


/**
 * This enumeration contains the current set of token types to be used in Expression logic.
 */

  public enum TokenType {
    OPERATOR,                                   // Expression token is an operator
    OFFSET,                                     // Expression token is an offset
    DISPLACEMENT,                               // Expression token is a displacement
    ABSOLUTE,                                   // Expression token is an absolute
    FLOAT,                                      // Expression token is a floating point value
    STRING,                                     // Expression token is a string value
    SYMBOL,                                     // Expression token is a generial symbol and length
    BASE_SYMBOL,                                // Expression token based on symbol with base register tag
    BASE_DISPLACEMENT,                          // Expression token is a displacement from a base register
    EXTERNAL_SIZE,                              // Expression token is an external symbol REPL, SIZE
    EXTERNAL_VALUE,                             // Expression token is an external symbol VALUE
    EXTERNAL_ZERO                               // Expression token is of no value in the expression
  }

  /**
   * ABSOLUTE and DISPLACEMENT are the plain integer value types. Several checks accept either one
   * as an integer.
   */
  public static Set<TokenType> INT_VALUE = EnumSet.of(TokenType.ABSOLUTE,  TokenType.DISPLACEMENT);


/**
 * This enumeration types the operator.  The ordinal indexes the priority, associativity and
 * operator method tables.
 */

  protected enum OperType {
    /**
     * Each ordinal indexes operPriority, operLeftAssociation and every Method table, so the enum
     * order, the table rows and the table lengths must all change together.
     */
    RPAREN,                                       // Right parenthesis
    UPLUS,                                       // Unary '+'
    UMINUS,                                       // Unary '-'
    BNOT,                           // Bitwise NOT
    LNOT,                                       // Unary not
    POWER,                                     // Exponent
    MULTIPLY,                                       // Multiply
    DIVIDE,                             // Divide
    REMINDER,                          // Reminder
    PLUS,                                       // Add
    MINUS,                                       // Subtract
    SHIFTLEFT,                       // Shift left
    SHIFTRIGHT,                                    // Shift right
    GT,                                     // Greater than
    LT,                                       // Less than
    GE,                                       // Greater than or equal
    LE,                                       // Less than or equal
    EQ,                                       // Equal
    NE,                                       // Not equal
    BAND,                           // Bitwise and
    BXOR,                           // Bitwise xor
    BOR,                                       // Bitwise or
    LAND,                                     // And
    LOR,                                       // Logical or
    LPAREN,                                       // Left parenthesis
    /**
     * ALIGN and MAX have priority -1, below '(', which makes them bind more loosely than any other
     * operator.
     */
    ALIGN,                                   // Align a value
    MAX,                                      // Maximum of two values
  }


/**
 * This set looks up single operand operators, to allow the operator phase logic to avoid 2nd operand stack fetches.
 *
 */
  private static final Set<OperType> OneParmOperator = EnumSet.of(
      OperType.UPLUS,                                       // Unary +
      OperType.UMINUS,                                      // Unary -
      OperType.BNOT,                                        // Bitwise NOT
      OperType.LNOT);                                       // Logical NOT

/**
 * This table contains the priority of each operator, indexed by the ordinal. Priority
 * decreases as the enum definitions proceed.
 */

  private static final int[] operPriority = {
                                  13, //   RPAREN
                                  12, //   UPLUS
                                  12, //   UMINUS
                                  12, //   BNOT
                                  12, //   LNOT
                                  11, //   POWER
                                  10, //   MULTIPLY
                                  10, //   DIVIDE
                                  10, //   REMINDER
                                   9, //   PLUS
                                   9, //   MINUS
                                   8, //   SHIFTLEFT
                                   8, //   SHIFTRIGHT
                                   7, //   GT
                                   7, //   LT
                                   7, //   GE
                                   7, //   LE
                                   6, //   EQ
                                   6, //   NE
                                   5, //   BAND
                                   4, //   BXOR
                                   3, //   BOR
                                   2, //   LAND
                                   1, //   LOR
                                   0, //   LPAREN
                                  -1, //   ALIGN
                                  -1}; //  MAX


/**
 * This table contains the associativity of each operator.
 */

  private static final boolean[] operLeftAssociation= {
                                      true, //   RPAREN
                                      true, //   UPLUS
                                      true, //   UMINUS
                                      true, //   BNOT
                                      true, //   LNOT
                                      false, //   POWER
                                      true, //   MULTIPLY
                                      true, //   DIVIDE
                                      true, //   REMINDER
                                      true, //   PLUS
                                      true, //   MINUS
                                      true, //   SHIFTLEFT
                                      true, //   SHIFTRIGHT
                                      true, //   GT
                                      true, //   LT
                                      true, //   GE
                                      true, //   LE
                                      true, //   EQ
                                      true, //   NE
                                      true, //   BAND
                                      true, //   BXOR
                                      true, //   BOR
                                      true, //   LAND
                                      true, //   LOR
                                       true, //   LPAREN
                                      true, //   ALIGN
                                      true }; //  MAX


/**
 * This class contains tokens within the tree structure. It does not correspond to any
 * syntax tokens - it is a complex token made up if various syntax parts.
 *
 */

    public class ExprToken implements Cloneable {
      protected final TokenType type;                                             // - Expression node token type
      protected final Token parseToken;                                           // - Parse token or null if generated
      protected ExprToken(TokenType type, Token parseToken) {                       // Constructor with pattern token
        this.type = type;                                                           // Set node type
        this.parseToken = parseToken;
      }
      protected ExprToken(TokenType type) {                                       // Constructor without pattern token
        this.type = type;                                                           // Set node type
        this.parseToken = null;
      }
      protected ExprToken(OperType operType) {                                       // Constructor for Operator
        this.type = TokenType.OPERATOR;                                                           // Set node type
        this.parseToken = null;
        this.operType = operType;                                                   // Set operator
      }
      protected ExprToken(DVSymbols.Symbol symbol, DVSymbols.SymbolComponent symComponent) {                         // Constructor for symbol without parse token
        this.type = TokenType.SYMBOL;                                                           // Set type
        this.parseToken = null;
        this.symbol = symbol;                                                       // Set symbol
        this.symbolComponent = symComponent;                                                  // Set symbol component
      }
      protected ExprToken clone() {                                                 // Clone expression token
        ExprToken to = new ExprToken(this.type, this.parseToken);
        to.intConstant  = this.intConstant;
        to.floatConstant = this.floatConstant;
        to.stringConstant = this.stringConstant;
        to.symbol = this.symbol;
        to.symbolComponent        = this.symbolComponent;
        // Offset records are copied one by one because switchOffsetRecordSign and
        // mergeOffsetRecord change signAdd in place. A shared list would flip the signs of the
        // original symbol's result.
        if (this.offsetRecordList != null) {                                        // Offset records are copied, not shared
          to.offsetRecordList = new ArrayList<>();
          for (OffsetRecord record : this.offsetRecordList)
            to.offsetRecordList.add(new OffsetRecord(record.section,record.signAdd));
        }
        to.qualifier             = this.qualifier;
        to.baseID                 = this.baseID;
        to.baseSection            = this.baseSection;
        to.baseRegisterValue      = this.baseRegisterValue;
        to.operType               = this.operType;
        to.operPriority           = this.operPriority;
        to.operLeftAssociation    = this.operLeftAssociation;
        return to;
      }
      protected void switchOffsetRecordSign() {                                     // Switch offset record signs
        for (OffsetRecord record : offsetRecordList) record.signAdd = -record.signAdd;
        return;
      }


/**
 * This method returns the constant value.
 *
 * @return Constant value as string
 */

      protected String getValue() {

        if (type == TokenType.STRING) {
          return "\""+DVUtil.escapeString(stringConstant)+"\"";
        }
        if (type == TokenType.FLOAT) return floatConstant.toString();
        if (INT_VALUE.contains(type) || type == TokenType.OFFSET) return intConstant.toString();             // If Absolute, Displacement or Offset use integer value
        return "Invalid type: " + type.name();                                              // Else return type name
      }


/* == Public methods == */


/**
 * This method returns the type of the expression token.
 *
 * @return type
 */

      public TokenType getType() {return type;}              // Get type


/**
 * This method returns the big integer value.
 *
 * @return int constant
 */

      public BigInteger getIntConstant() {return intConstant;}              // Get integer value


/**
 * This method returns the big decimal value.
 *
 * @return float constant
 */

      public BigDecimal getFloatConstant() {return floatConstant;}              // Get float value


/**
 * This method returns the string value.
 *
 * @return string constant
 */

      public String getStringConstant() {return stringConstant;}              // Get string value


/**
 * This method returns the symbol.
 *
 * @return symbol
 */

      public DVSymbols.Symbol getSymbol() {return symbol;}                    // Get symbol linked with expression token


/**
 * This method returns the symbol component.
 *
 * @return symbol component
 */

      public DVSymbols.SymbolComponent getSymbolComponent() {return symbolComponent;}              // Get symbol component


/**
 * This method returns the symbol qualifier.
 *
 * @return qualifier
 */

      public String getQualifier() {return qualifier;}              // Get qualifier


/**
 * This method returns the section for offset.
 *
 * @return section
 */

      public DVSections.Section getOffsetSection() {return offsetRecordList.get(0).section;}              // Get section for offset token


/**
 * This method returns the base ID.
 *
 * @return base ID
 */

      public String getBaseID() {return baseID;}              // Get base ID


/**
 * This method returns the base section.
 *
 * @return section
 */

      public DVSections.Section getBaseSection() {return baseSection;}              // Get base section


/**
 * This method returns the base register value big integer value.
 *
 * @return base register value
 */

      public BigInteger getBaseRegisterValue() {return baseRegisterValue;}              // Get base register value

      protected BigInteger intConstant = null;                                        // - Integer value
      protected BigDecimal floatConstant = null;                                      // - Float value
      protected String     stringConstant = null;                                     // - String ignoring escapes
      protected DVSymbols.Symbol      symbol = null;                                           // - Symbol
      protected DVSymbols.SymbolComponent symbolComponent;                                    // - Symbol component
      protected ArrayList<OffsetRecord> offsetRecordList = null;                      //   sections and sign counts of an OFFSET
      protected String     qualifier;                                                 // Symbol qualifier
      protected String baseID = null;                                                 // ID portion of base:symbol
      protected DVSections.Section baseSection;                                                 // Section for base register displacement symbol
      protected BigInteger baseRegisterValue = null;                                  // Base register value or null
      protected OperType operType;                                                    // Operator (used when type is OPERATOR)
      protected int operPriority;                                                     //  its priority
      protected boolean  operLeftAssociation;                                         //  and associativity
    }


/**
 * This helper method merges the offset records of two OFFSET tokens, combining the sign
 * counts per section.
 *
 * @param firstOffset First offset token
 * @param secondOffset Second offset token
 * @param operator Operator type
 * @return Token for merged value
 */

  protected ExprToken mergeOffsetRecord(ExprToken firstOffset, ExprToken secondOffset, OperType operator) {
    // The first operand is cloned, so adjusting sign counts does not change the OFFSET token that
    // is still held by a symbol result.
    ExprToken newToken = firstOffset.clone();                                           // Clone the first
    outer:                                                                              // Allow labeled continue
    for (OffsetRecord secondOffsetRecord : secondOffset.offsetRecordList) {             // Loop through second records
      for (OffsetRecord firstOffsetRecord : newToken.offsetRecordList) {                // Loop through first records
        if (secondOffsetRecord.section == firstOffsetRecord.section) {
          // For PLUS the second record's sign count is added, and for MINUS it is subtracted. For
          // example, a section with count 1 minus the same section with count 1 gives 0, so the
          // two section terms cancel.
          firstOffsetRecord.signAdd += (operator == OperType.PLUS ? 1 : -1) * secondOffsetRecord.signAdd; // Reference on first
          // The record is removed inside the inner loop, but the labeled continue on the next line
          // leaves that loop at once, so iteration never resumes over the changed list.
          if (firstOffsetRecord.signAdd == 0) newToken.offsetRecordList.remove(firstOffsetRecord);  // If zero remove from list
          continue outer;
        }
      }
      // A section found only in the second operand is appended with the operator's sign applied.
      // So A - B with distinct sections yields records {A:+1, B:-1}.
      newToken.offsetRecordList.add(new OffsetRecord(secondOffsetRecord.section, (operator == OperType.PLUS ? 1 : -1)* secondOffsetRecord.signAdd));
    }

    // Once every section has cancelled, the result no longer belongs to any section and is treated
    // as a plain displacement. The displacement value itself comes from the operator method
    // applied later in evaluate.
    if (newToken.offsetRecordList.size() == 0)                                          // If no records remain
      return new ExprToken(TokenType.DISPLACEMENT);                                               // Treat as displacement
    else return newToken;
  }


/**
 * This inner class contains a single offset record for expressions
 *
 */

  class OffsetRecord {
    protected DVSections.Section section;
    protected int    signAdd;
    protected OffsetRecord(DVSections.Section section, int signAdd) {
      this.section = section;
      this.signAdd  = signAdd;
    }
  }


/**
 *   This math context is used for all operations with float operands.
 */

  public static final MathContext floatMC = new MathContext(45);      // 45 digit precision


/**
 * This table contains the Method objects for unary operators on integers with integer
 * results.  This table is indexed by the operator ordinal.
 */

  private static final Method[]
      bIOper;                  //       Unary integer operators with integer results
  static {
      Method[] e = null;
      try {
        e = new Method[] {
                          null,  //   RPAREN -   Not a usable operation
                                     // Unary absolute integer operators with integer results
                          DVExpression.class.getDeclaredMethod("bIUPLUS", new Class[]{BigInteger.class}),  //  UPLUS (+)
                          DVExpression.class.getDeclaredMethod("bIUMINUS", new Class[]{BigInteger.class}),  //  UMINUS (-)
                          DVExpression.class.getDeclaredMethod("bIBNOT", new Class[]{BigInteger.class}),  //  BNOT
                          DVExpression.class.getDeclaredMethod("bILNOT", new Class[]{BigInteger.class}),  //   LNOT (not)
                                     // Binary operators
                                                          null,  //   POWER      - Power operator
                                                          null,  //   MULTIPLY   -
                                                          null,  //   DIVIDE     -
                                                          null,  //   REMINDER   -
                                                          null,  //   PLUS       -
                                                          null,  //   MINUS      -
                                            // Shift operators
                                                          null,  //   SHIFTLEFT  -
                                                          null,  //   SHIFTRIGHT -
                                            // Relational operators
                                                          null,  //   GT         -
                                                          null,  //   LT         -
                                                          null,  //   GE         -
                                                          null,  //   LE         -
                                            // Equality operators
                                                          null,  //   EQ         -
                                                          null,  //   NE         -
                                            // AND and OR
                                                          null,  //   BAND       -
                                                          null,  //   BXOR       -
                                                          null,  //   BOR        -
                                            // Logical operators
                                                          null,  //   LAND       -
                                                          null,  //   LOR        -
                                                          null,  //   LPAREN     -
                                                          null,  //   ALIGN      -
                                                          null,  //   MAX        -
                                    };
      } catch (NoSuchMethodException ex) {
        System.err.println("Expression Class initialization failed due to exception\n" + 
                DVUtil.formatException("Initialization Exception: ",ex) + "\n");
        // A missing operator method fails class initialization, so a table row out of step with
        // the method names is found when the class loads.
        throw new RuntimeException(ex);
      }
      bIOper = e;
  }

  /* --- Generate methods for unary operators ---*/
  
  private static BigInteger bIUPLUS(BigInteger A)  {return A;  }
  private static BigInteger bIUMINUS(BigInteger A) {return A.negate();  }
  private static BigInteger bIBNOT(BigInteger A) {return A.not();  }
  private static BigInteger bILNOT(BigInteger A) {
    return A.compareTo(BigInteger.ZERO) == 0 ?  BigInteger.ONE : BigInteger.ZERO;
  }
  
/**
    This table contains the various Method objects for genuine binary integer operations
    with an integer result.  This table is indexed by the operator ordinal.
 */
  private static final Method[]
  bIBIOper;
  static {
      Method[] e = null;
      try {
        e = new Method[] {
                                     // Unary operators
                          null,  //   RPAREN    - Not operator
                          null,  //   UPLUS    -
                          null,  //   UMINUS   -
                          null,  //   BNOT     -
                          null,  //   LNOT     -
                                     // Binary operators with BigInteger result
                          DVExpression.class.getDeclaredMethod("bIBIPOWER", new Class[]{BigInteger.class, BigInteger.class}),  //   POWER      -
                          DVExpression.class.getDeclaredMethod("bIBIMULTIPLY", new Class[]{BigInteger.class, BigInteger.class}),  //   MULTIPLY   -
                          DVExpression.class.getDeclaredMethod("bIBIDIVIDE", new Class[]{BigInteger.class, BigInteger.class}),  //   DIVIDE     -
                          DVExpression.class.getDeclaredMethod("bIBIREMINDER", new Class[]{BigInteger.class, BigInteger.class}),  //   REMINDER   -
                          DVExpression.class.getDeclaredMethod("bIBIPLUS", new Class[]{BigInteger.class, BigInteger.class}),  //   PLUS    -
                          DVExpression.class.getDeclaredMethod("bIBIMINUS", new Class[]{BigInteger.class, BigInteger.class}),  //   MINUS   -
                                     // Shift operators
                          DVExpression.class.getDeclaredMethod("bIBISHIFTLEFT", new Class[]{BigInteger.class, BigInteger.class}),  //   SHIFTLEFT  -
                          DVExpression.class.getDeclaredMethod("bIBISHIFTRIGHT", new Class[]{BigInteger.class, BigInteger.class}),  //   SHIFTRIGHT -
                                     // Relational operators with BigInteger result
                          DVExpression.class.getDeclaredMethod("bIBIGT", new Class[]{BigInteger.class, BigInteger.class}),  //   GT         -
                          DVExpression.class.getDeclaredMethod("bIBILT", new Class[]{BigInteger.class, BigInteger.class}),  //   LT         -
                          DVExpression.class.getDeclaredMethod("bIBIGE", new Class[]{BigInteger.class, BigInteger.class}),  //   GE         -
                          DVExpression.class.getDeclaredMethod("bIBILE", new Class[]{BigInteger.class, BigInteger.class}),  //   LE         -
                                     // Equality operators with BigInteger result
                          DVExpression.class.getDeclaredMethod("bIBIEQ", new Class[]{BigInteger.class, BigInteger.class}),  //   EQ         -
                          DVExpression.class.getDeclaredMethod("bIBINE", new Class[]{BigInteger.class, BigInteger.class}),  //   NE         -
                                     // AND and OR with BigInteger result
                          DVExpression.class.getDeclaredMethod("bIBIBAND", new Class[]{BigInteger.class, BigInteger.class}),  //   BAND       -
                          DVExpression.class.getDeclaredMethod("bIBIBXOR", new Class[]{BigInteger.class, BigInteger.class}),  //   BXOR       -
                          DVExpression.class.getDeclaredMethod("bIBIBOR", new Class[]{BigInteger.class, BigInteger.class}),  //   BOR        -
                                     // Logical operators (LNOT is unary) with BigInteger result
                          DVExpression.class.getDeclaredMethod("bIBILAND", new Class[]{BigInteger.class, BigInteger.class}),  //   LAND -
                          DVExpression.class.getDeclaredMethod("bIBILOR", new Class[]{BigInteger.class, BigInteger.class}),  //   LOR -
                                     // LPAREN
                                                          null,  //   LPAREN      - Not an operation
                                     // Special operators
                          DVExpression.class.getDeclaredMethod("bIBIALIGN", new Class[]{BigInteger.class, BigInteger.class}),  //   ALIGN       -
                          DVExpression.class.getDeclaredMethod("bIBIMAX", new Class[]{BigInteger.class, BigInteger.class}),  //   MAX       -
                                    };
      } catch (NoSuchMethodException ex) {
        System.err.println("Expression Class initialization failed due to exception\n" + 
                DVUtil.formatException("Initialization Exception: ",ex) + "\n");
        throw new RuntimeException(ex);
      }
      bIBIOper = e;
}

  /* --- Generate methods for integer operators ---*/
  private static BigInteger bIBIPOWER(BigInteger A, BigInteger B) {
    // The exponent is cut to an int. A negative exponent makes BigInteger.pow throw, and the
    // evaluator reports that as a call exception.
    return A.pow(B.intValue());
  }
  private static BigInteger bIBIMULTIPLY(BigInteger A, BigInteger B)  {return A.multiply(B);   }
  private static BigInteger bIBIDIVIDE(BigInteger A, BigInteger B) {
    // BigInteger division truncates toward zero, so -7/2 gives -3. A zero divisor throws and is
    // reported by the evaluator.
    return A.divide(B);
  }
  private static BigInteger bIBIREMINDER(BigInteger A, BigInteger B) {
    // mod always returns a non-negative result and needs a positive divisor. For example, -7 mod 3
    // gives 2, not -1.
    return A.mod(B);
  }
  private static BigInteger bIBIPLUS(BigInteger A, BigInteger B)  {return A.add(B);   }
  private static BigInteger bIBIMINUS(BigInteger A, BigInteger B) {return A.subtract(B);   }
  /**
   * The shift count is cut to an int. A negative count shifts the other way.
   */
  private static BigInteger bIBISHIFTLEFT(BigInteger A, BigInteger B)  { return A.shiftLeft(B.intValue());  }
  /**
   * Right shift on BigInteger is arithmetic, so -8 >> 1 gives -4.
   */
  private static BigInteger bIBISHIFTRIGHT(BigInteger A, BigInteger B){ return A.shiftRight(B.intValue());  }
  private static BigInteger bIBIGT(BigInteger A, BigInteger B) {
    return A.compareTo(B) > 0 ? BigInteger.ONE : BigInteger.ZERO;
  }
  private static BigInteger bIBILT(BigInteger A, BigInteger B) {
    return A.compareTo(B) < 0 ? BigInteger.ONE : BigInteger.ZERO;
  }
  private static BigInteger bIBIGE(BigInteger A, BigInteger B) {
    return A.compareTo(B) >= 0 ? BigInteger.ONE : BigInteger.ZERO;
  }
  private static BigInteger bIBILE(BigInteger A, BigInteger B) {
    return A.compareTo(B) <= 0 ? BigInteger.ONE : BigInteger.ZERO;
  }
  private static BigInteger bIBIEQ(BigInteger A, BigInteger B) {
    return A.compareTo(B) == 0 ? BigInteger.ONE : BigInteger.ZERO;
  }
  private static BigInteger bIBINE(BigInteger A, BigInteger B) {
    return A.compareTo(B) != 0 ? BigInteger.ONE : BigInteger.ZERO;
  }
  private static BigInteger bIBIBAND(BigInteger A, BigInteger B)  {return A.and(B);   }
  private static BigInteger bIBIBXOR(BigInteger A, BigInteger B)  {return A.xor(B);   }
  private static BigInteger bIBIBOR(BigInteger A, BigInteger B)  {return A.or(B);   }
  private static BigInteger bIBILAND(BigInteger A, BigInteger B) {
   // Any non-zero value counts as true. The result is always 1 or 0.
   return (A.compareTo(BigInteger.ZERO) != 0 && B.compareTo(BigInteger.ZERO) != 0) ? BigInteger.ONE : BigInteger.ZERO;
  }
  private static BigInteger bIBILOR(BigInteger A, BigInteger B) {
    return (A.compareTo(BigInteger.ZERO) == 0 && B.compareTo(BigInteger.ZERO) == 0) ? BigInteger.ZERO : BigInteger.ONE;
  }
  private static BigInteger bIBIMAX(BigInteger A, BigInteger B) {return A.max(B);} // max value 

/* Rounds A up to the next multiple of B: ((A + B - 1) / B) * B */
  private static BigInteger bIBIALIGN(BigInteger A, BigInteger B) {    // add align value
    // For example, A=13 and B=8 give (13+7)/8*8 = 16, while an A that is already a multiple is
    // unchanged. B must not be zero.
    return A.add(B.subtract(BigInteger.ONE)).divide(B).multiply(B);    
  }

/**
    This table contains the various Method objects for operations with an integer first
    operand and a float second operand.  Arithmetic gives a float result, relational
    operators give an integer result.  This table is indexed by the operator ordinal.
 */
  private static final Method[]
  bIBDOper;
  static {
      Method[] e = null;
      try {
        e = new Method[] {
                                     // Unary operators
                          null,  //   RPAREN    - Not operator
                          null,  //   UPLUS    -
                          null,  //   UMINUS   -
                          null,  //   BNOT     -
                          null,  //   LNOT     -
                                     // Binary operators with float result
                          null,  //   POWER      - Power operator
                          DVExpression.class.getDeclaredMethod("bIBDMULTIPLY", new Class[]{BigInteger.class, BigDecimal.class}),  //   MULTIPLY   -
                          DVExpression.class.getDeclaredMethod("bIBDDIVIDE", new Class[]{BigInteger.class, BigDecimal.class}),  //   DIVIDE     -
                          null,  //   REMINDER   - not implemented
                          DVExpression.class.getDeclaredMethod("bIBDPLUS", new Class[]{BigInteger.class, BigDecimal.class}),  //   PLUS    -
                          DVExpression.class.getDeclaredMethod("bIBDMINUS", new Class[]{BigInteger.class, BigDecimal.class}),  //   MINUS   -
                                     // Shift operators
                          null,  //   SHIFTLEFT  -
                          null,  //   SHIFTRIGHT -
                                     // Relational operators with BigInteger result
                          DVExpression.class.getDeclaredMethod("bIBDGT", new Class[]{BigInteger.class, BigDecimal.class}),  //   GT         -
                          DVExpression.class.getDeclaredMethod("bIBDLT", new Class[]{BigInteger.class, BigDecimal.class}),  //   LT         -
                          DVExpression.class.getDeclaredMethod("bIBDGE", new Class[]{BigInteger.class, BigDecimal.class}),  //   GE         -
                          DVExpression.class.getDeclaredMethod("bIBDLE", new Class[]{BigInteger.class, BigDecimal.class}),  //   LE         -
                                     // Equality operators with BigInteger result
                          DVExpression.class.getDeclaredMethod("bIBDEQ", new Class[]{BigInteger.class, BigDecimal.class}),  //   EQ         -
                          DVExpression.class.getDeclaredMethod("bIBDNE", new Class[]{BigInteger.class, BigDecimal.class}),  //   NE         -
                                     // AND and OR
                                                          null,  //   BAND       -
                                                          null,  //   BXOR       -
                                                          null,  //   BOR        -
                                            // Logical operators
                                                          null,  //   LAND       -
                                                          null,  //   LOR        -
                                                          null,  //   LPAREN       -
                                                          null,  //   ALIGN      -
                                                          null,  //   MAX        -
                                    };
      } catch (NoSuchMethodException ex) {
        System.err.println("Expression Class initialization failed due to exception\n" + 
                DVUtil.formatException("Initialization Exception: ",ex) + "\n");
        throw new RuntimeException(ex);
      }
      bIBDOper = e;
  }

  /* == float compute operators  ====*/

  private static BigDecimal bIBDMULTIPLY(BigInteger A, BigDecimal B)  {
    // The integer is rounded to 45 digits before the float operation, so very large integers can
    // lose low digits.
    return (new BigDecimal(A, floatMC)).multiply(B, floatMC);
  }
  private static BigDecimal bIBDDIVIDE(BigInteger A, BigDecimal B)  {
    return (new BigDecimal(A, floatMC)).divide(B, floatMC);
  }
  private static BigDecimal bIBDPLUS(BigInteger A, BigDecimal B)  {
    return (new BigDecimal(A, floatMC)).add(B, floatMC);
  }
  private static BigDecimal bIBDMINUS(BigInteger A, BigDecimal B)  {
     return (new BigDecimal(A, floatMC)).subtract(B, floatMC);
  }

  private static BigInteger bIBDGT(BigInteger A, BigDecimal B) {
    // Only the integer side is rounded to floatMC before the comparison.
    return (new BigDecimal(A, floatMC)).compareTo(B) > 0 ? BigInteger.ONE : BigInteger.ZERO;
  }
  private static BigInteger bIBDLT(BigInteger A, BigDecimal B) {
    return (new BigDecimal(A, floatMC)).compareTo(B) < 0 ? BigInteger.ONE : BigInteger.ZERO;
  }
  private static BigInteger bIBDGE(BigInteger A, BigDecimal B) {
    return (new BigDecimal(A, floatMC)).compareTo(B) >= 0 ? BigInteger.ONE : BigInteger.ZERO;
  }
  private static BigInteger bIBDLE(BigInteger A, BigDecimal B) {
    return (new BigDecimal(A, floatMC)).compareTo(B) <= 0 ? BigInteger.ONE : BigInteger.ZERO;
  }
  private static BigInteger bIBDEQ(BigInteger A, BigDecimal B) {
    return (new BigDecimal(A, floatMC)).compareTo(B) == 0 ? BigInteger.ONE : BigInteger.ZERO;
  }
  private static BigInteger bIBDNE(BigInteger A, BigDecimal B) {
    return (new BigDecimal(A, floatMC)).compareTo(B) != 0 ? BigInteger.ONE : BigInteger.ZERO;
  }

/**
    This table contains the various Method objects for genuine unary floating operations
    with a float result.  This table is indexed by the operator ordinal.
 */
  private static final Method[]
  bDOper;
  static {
      Method[] e = null;
      try {
        e = new Method[] {
                                     // Unary operators with float result
                          null,  //   RPAREN    - Not operator
                          DVExpression.class.getDeclaredMethod("bDUPLUS", new Class[]{BigDecimal.class}),  //   UPLUS    -
                          DVExpression.class.getDeclaredMethod("bDUMINUS", new Class[]{BigDecimal.class}),  //   UMINUS   -
                                                           null,  //   BNOT
                                                           null,   //   LNOT
                                     // Binary operators
                                                          null,  //   POWER      - Power operator
                                                          null,  //   MULTIPLY   -
                                                          null,  //   DIVIDE     -
                                                          null,  //   REMINDER   -
                                                          null,  //   PLUS    -
                                                          null,  //   MINUS   -
                                     // Shift operators
                                                          null,  //   SHIFTLEFT  -
                                                          null,  //   SHIFTRIGHT -
                                     // Relational operators
                                                          null,  //   GT         -
                                                          null,  //   LT         -
                                                          null,  //   GE         -
                                                          null,  //   LE         -
                                     // Equality operators
                                                          null,  //   EQ         -
                                                          null,  //   NE         -
                                     // AND and OR
                                                          null,  //   BAND       -
                                                          null,  //   BXOR       -
                                                          null,  //   BOR        -
                                            // Logical operators
                                                          null,  //   LAND       -
                                                          null,  //   LOR        -
                                                          null,  //   LPAREN       -
                                                          null,  //   ALIGN      -
                                                          null,  //   MAX        -
                                    };
      } catch (NoSuchMethodException ex) {
        System.err.println("Expression Class initialization failed due to exception\n" + 
                DVUtil.formatException("Initialization Exception: ",ex) + "\n");
        throw new RuntimeException(ex);
      }
      bDOper = e;
  }

  private static BigDecimal bDUPLUS(BigDecimal A)  {return A;  }
  private static BigDecimal bDUMINUS(BigDecimal A) {
      // The negation is rounded to floatMC, so a constant longer than 45 digits is shortened here.
      return A.negate(floatMC);  
  }
  
/**
    This table contains the various Method objects for genuine binary floating operations.
    Arithmetic gives a float result, relational operators give an integer result.
    This table is indexed by the operator ordinal.
 */
  private static final Method[]
  bDBDOper;
  static {
      Method[] e = null;
      try {
        e = new Method[] {
                                     // Unary operators
                          null,  //   RPAREN    - Not operator
                          null,  //   UPLUS    -
                          null,  //   UMINUS   -
                          null,  //   BNOT     -
                          null,  //   LNOT     -
                                     // Binary operators with float result
                          null,  //   POWER      - Power operator
                          DVExpression.class.getDeclaredMethod("bDBDMULTIPLY", new Class[]{BigDecimal.class, BigDecimal.class}),  //   MULTIPLY   -
                          DVExpression.class.getDeclaredMethod("bDBDDIVIDE", new Class[]{BigDecimal.class, BigDecimal.class}),  //   DIVIDE     -
                          null,  //   REMINDER   -
                          DVExpression.class.getDeclaredMethod("bDBDPLUS", new Class[]{BigDecimal.class, BigDecimal.class}),  //   PLUS    -
                          DVExpression.class.getDeclaredMethod("bDBDMINUS", new Class[]{BigDecimal.class, BigDecimal.class}),  //   MINUS   -
                                     // Shift operators
                                                          null,  //   SHIFTLEFT  -
                                                          null,  //   SHIFTRIGHT -
                                     // Relational operators with BigInteger result
                          DVExpression.class.getDeclaredMethod("bDBDGT", new Class[]{BigDecimal.class, BigDecimal.class}),  //   GT         -
                          DVExpression.class.getDeclaredMethod("bDBDLT", new Class[]{BigDecimal.class, BigDecimal.class}),  //   LT         -
                          DVExpression.class.getDeclaredMethod("bDBDGE", new Class[]{BigDecimal.class, BigDecimal.class}),  //   GE         -
                          DVExpression.class.getDeclaredMethod("bDBDLE", new Class[]{BigDecimal.class, BigDecimal.class}),  //   LE         -
                                     // Equality operators with BigInteger result
                          DVExpression.class.getDeclaredMethod("bDBDEQ", new Class[]{BigDecimal.class, BigDecimal.class}),  //   EQ         -
                          DVExpression.class.getDeclaredMethod("bDBDNE", new Class[]{BigDecimal.class, BigDecimal.class}),  //   NE         -
                                     // AND and OR
                                                          null,  //   BAND       -
                                                          null,  //   BXOR       -
                                                          null,  //   BOR        -
                                            // Logical operators
                                                          null,  //   LAND       -
                                                          null,  //   LOR        -
                                                          null,  // Paren
                                                          null,  //   ALIGN      -
                                                          null,  //   MAX        -
                                    };
      } catch (NoSuchMethodException ex) {
        System.err.println("Expression Class initialization failed due to exception\n" + 
                DVUtil.formatException("Initialization Exception: ",ex) + "\n");
        throw new RuntimeException(ex);
      }
      bDBDOper = e;
  }

  /* == Logical Binary Operations who produce an integer ==*/

  private static BigInteger bDBDGT(BigDecimal A, BigDecimal B) {
    return A.compareTo(B) > 0 ? BigInteger.ONE : BigInteger.ZERO;
  }
  private static BigInteger bDBDLT(BigDecimal A, BigDecimal B) {
    return A.compareTo(B) < 0 ? BigInteger.ONE : BigInteger.ZERO;
  }
  private static BigInteger bDBDGE(BigDecimal A, BigDecimal B) {
    return A.compareTo(B) >= 0 ? BigInteger.ONE : BigInteger.ZERO;
  }
  private static BigInteger bDBDLE(BigDecimal A, BigDecimal B) {
    return A.compareTo(B) <= 0 ? BigInteger.ONE : BigInteger.ZERO;
  }

  private static BigInteger bDBDEQ(BigDecimal A, BigDecimal B) {
    return A.compareTo(B) == 0 ? BigInteger.ONE : BigInteger.ZERO;
  }
  private static BigInteger bDBDNE(BigDecimal A, BigDecimal B) {
    return A.compareTo(B) != 0 ? BigInteger.ONE : BigInteger.ZERO;
  }

  private static BigDecimal bDBDMULTIPLY(BigDecimal A, BigDecimal B)  {return A.multiply(B,floatMC);   }
  /**
   * Division is rounded to 45 digits, so non-terminating results such as 1/3 do not throw.
   */
  private static BigDecimal bDBDDIVIDE(BigDecimal A, BigDecimal B)  {return A.divide(B,floatMC);   }
  private static BigDecimal bDBDPLUS(BigDecimal A, BigDecimal B)  {return A.add(B,floatMC);   }
  private static BigDecimal bDBDMINUS(BigDecimal A, BigDecimal B) {return A.subtract(B,floatMC);   }

/**
 *  This table contains the various Method objects for operations with a float first operand
 *  and an integer second operand.  Arithmetic gives a float result, relational operators give
 *  an integer result.  This table is indexed by the operator ordinal.
 */

  private static final Method[]
  bDBIOper;
  static {
      Method[] e = null;
      try {
        e = new Method[] {
                                     // Unary operators
                          null,  //   RPAREN    - Not operator
                          null,  //   UPLUS    -
                          null,  //   UMINUS   -
                          null,  //   BNOT     -
                          null,  //   LNOT     -
                                     // Binary operators with float result
                          DVExpression.class.getDeclaredMethod("bDBIPOWER", new Class[]{BigDecimal.class, BigInteger.class}),  //   POWER      - Power operator
                          DVExpression.class.getDeclaredMethod("bDBIMULTIPLY", new Class[]{BigDecimal.class, BigInteger.class}),  //   MULTIPLY   -
                          DVExpression.class.getDeclaredMethod("bDBIDIVIDE", new Class[]{BigDecimal.class, BigInteger.class}),  //   DIVIDE     -
                          null,  //   REMINDER   -
                          DVExpression.class.getDeclaredMethod("bDBIPLUS", new Class[]{BigDecimal.class, BigInteger.class}),  //   PLUS    -
                          DVExpression.class.getDeclaredMethod("bDBIMINUS", new Class[]{BigDecimal.class, BigInteger.class}),  //   MINUS   -
                                     // Shift operators
                                                          null,  //   SHIFTLEFT  -
                                                          null,  //   SHIFTRIGHT -
                                     // Relational operators with BigInteger result
                          DVExpression.class.getDeclaredMethod("bDBIGT", new Class[]{BigDecimal.class, BigInteger.class}),  //   GT         -
                          DVExpression.class.getDeclaredMethod("bDBILT", new Class[]{BigDecimal.class, BigInteger.class}),  //   LT         -
                          DVExpression.class.getDeclaredMethod("bDBIGE", new Class[]{BigDecimal.class, BigInteger.class}),  //   GE         -
                          DVExpression.class.getDeclaredMethod("bDBILE", new Class[]{BigDecimal.class, BigInteger.class}),  //   LE         -
                                     // Equality operators with BigInteger result
                          DVExpression.class.getDeclaredMethod("bDBIEQ", new Class[]{BigDecimal.class, BigInteger.class}),  //   EQ         -
                          DVExpression.class.getDeclaredMethod("bDBINE", new Class[]{BigDecimal.class, BigInteger.class}),  //   NE         -
                                     // AND and OR
                                                          null,  //   BAND       -
                                                          null,  //   BXOR       -
                                                          null,  //   BOR        -
                                            // Logical operators
                                                          null,  //   LAND       -
                                                          null,  //   LOR        -
                                                          null,  // Paren
                                                          null,  //   ALIGN      -
                                                          null,  //   MAX        -
                                    };
      } catch (NoSuchMethodException ex) {
        System.err.println("Expression Class initialization failed due to exception\n" + 
                DVUtil.formatException("Initialization Exception: ",ex) + "\n");
        throw new RuntimeException(ex);
      }
      bDBIOper = e;
}

private static BigDecimal bDBIPOWER(BigDecimal A, BigInteger B) {
    // The exponent is cut to an int. BigDecimal.pow with a MathContext accepts negative exponents
    // within its limits.
    return A.pow(B.intValue(), floatMC); 
}
private static BigDecimal bDBIMULTIPLY(BigDecimal A, BigInteger B)  {
    BigDecimal c = new BigDecimal(B,floatMC);
    return (A.multiply(c, floatMC));
  }
  
  private static BigDecimal bDBIDIVIDE(BigDecimal A, BigInteger B) {
   BigDecimal c = new BigDecimal(B,floatMC);
    return (A.divide(c, floatMC));
  }
  private static BigDecimal bDBIPLUS(BigDecimal A, BigInteger B) {
   BigDecimal c = new BigDecimal(B,floatMC);
    return (A.add(c, floatMC));
  }
  private static BigDecimal bDBIMINUS(BigDecimal A, BigInteger B) {
   BigDecimal c = new BigDecimal(B,floatMC);
    return (A.subtract(c, floatMC));
  }
  private static BigInteger bDBIGT(BigDecimal A, BigInteger B) {
    // Relational operators that take an integer right operand compare it exactly, with no rounding
    // to floatMC.
    return A.compareTo(new BigDecimal(B)) > 0 ? BigInteger.ONE : BigInteger.ZERO;
  }
  private static BigInteger bDBILT(BigDecimal A, BigInteger B) {
    return A.compareTo(new BigDecimal(B)) < 0 ? BigInteger.ONE : BigInteger.ZERO;
  }
  private static BigInteger bDBIGE(BigDecimal A, BigInteger B) {
    return A.compareTo(new BigDecimal(B)) >= 0 ? BigInteger.ONE : BigInteger.ZERO;
  }
  private static BigInteger bDBILE(BigDecimal A, BigInteger B) {
    return A.compareTo(new BigDecimal(B)) <= 0 ? BigInteger.ONE : BigInteger.ZERO;
  }
  private static BigInteger bDBIEQ(BigDecimal A, BigInteger B) {
    return A.compareTo(new BigDecimal(B)) == 0 ? BigInteger.ONE : BigInteger.ZERO;
  }
  private static BigInteger bDBINE(BigDecimal A, BigInteger B) {
    return A.compareTo(new BigDecimal(B)) != 0 ? BigInteger.ONE : BigInteger.ZERO;
  }

}
