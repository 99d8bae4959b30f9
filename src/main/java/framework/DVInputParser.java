/*
 * Parses one input statement: an optional label, then an opcode name that is treated either as a
 * macro call or as a plain opcode with parameters. For a macro, each parameter is turned into a
 * JavaScript `var name=value` definition and appended to macroEvalParm. The values are checked
 * against the macro's positional and key-word parameter definitions, and the result is passed to
 * the macro's execute together with the current statement. For a plain opcode, each parameter is
 * built into a DVExpression through mutually recursive methods (unary operator, value, binary
 * operator, next parm), attached to a DVOpCodeParm, and handed once to the statement's
 * processOpCode. Parsing looks one token ahead: jj_ntk caches the next token kind,
 * jj_consume_token advances, and jj_la1 records the failed choice points so generateParseException
 * can list the expected tokens. start must run first because it sets the shared fields (statement,
 * api, macro table) that every helper reads.
 */
package framework;

import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import javax.script.ScriptException;

import framework.DVExpression.OperType;
import framework.DVSymbols.SymbolComponent;

/**
 * DVInputParser parses the DV input stream.
 * 
 * The start rule parses one statement: an optional label followed by either a
 * macro call or an opcode with its parameters.
 */
public class DVInputParser implements DVInputParserConstants {
  /* work variables for start() and helpers */
  private DVStatements statements; // statements object being processed
  private DVMacroJSApi jSApi; // save of jSApi for convenience
  private DVMacros macros; // save of macros to limit api size

  // statement processing
  private DVStatements.Statement currStatement; // Statement variable

  // opcode processing
  private Token currLabel = null; // label token - if any
  /**
   * Created anew by getOpCodeParms for each plain opcode; addOpCodeExpression attaches every
   * finished expression to it as a positional, key-word or sub parameter.
   */
  private DVOpCodeParm opCodeParm = null; // opcode parm variable
  /**
   * Set by getOpCodeParm when a KEY token opens the parm and cleared at the start of each parm;
   * addOpCodeExpression uses it to choose between a KeyWordParm and a PositionalParm.
   */
  private Token currKey = null; // current key token - if any
  /**
   * Set after '['; while it is true, finished expressions become sub parameters of the last
   * positional parm and a comma continues with getOpCodeSubParm instead of getOpCodeParm.
   */
  private boolean subParmState = false; // true when processing sub parms
  private boolean subParmEnd = false;
  /**
   * Expression under construction; a fresh one is created at the start of every parm and every sub
   * parm, so tokens never carry over between them.
   */
  private DVExpression currExpression = null;

  // temporary macro level values
  private DVMacros.Macro currMacro = null; // per macro name
  /**
   * Counts the positional values consumed so far and is therefore also the index of the next entry
   * in currMacro.posParm; afterwards it is compared with minPosParmSize.
   */
  private int macroPosParmNo; // position number within positional parameter
                              // list
  private int macroParmListNo; // parm number within parameter list
  /**
   * Trace for label A and one positional parm X given as foo: getMacroParms starts with var
   * Label="A", getMacroParm adds ";var X=" and the string handler adds "foo" in quotes, giving var
   * Label="A";var X="foo", and processMacroOpcode then appends the closing ";".
   */
  private String macroEvalParm; // JavaScript parameter definitions for macro
                                // execution
  LinkedList<Character> macroNestStack = new LinkedList<Character>(); // push
                                                                     // nested
                                                                     // brackets
                                                                     // here
  HashMap<String, DVMacroParm> macroKeyParm; // clone of key-word parameters to
                                             // permit removal and error check

  // parser state
  public DVInputParserTokenManager token_source;
  /**
   * Character stream the token manager reads; it is created by the InputStream and Reader
   * constructors and stays null when the parser is built from a token manager.
   */
  SimpleCharStream jj_input_stream;
  /**
   * Last consumed token; its next chain holds lookahead tokens already fetched, so nothing is read
   * twice.
   */
  public Token token;
  /**
   * Next token as seen by jj_ntk_f; it is null when the lookahead has not been fetched yet.
   */
  public Token jj_nt;
  /**
   * Kind of the next token, or -1 when it is not known yet; every consume resets it to -1, so the
   * next switch calls jj_ntk_f to fetch the kind.
   */
  private int jj_ntk;
  /**
   * Incremented on each successful consume; a jj_la1 entry equal to it marks a choice point that
   * failed at the current token.
   */
  private int jj_gen;

  /** Get the name of the current lexical state */
  protected String getState() {
    // Indexes the token manager's lexStateNames by its curLexState, so the result follows any
    // state switch the token manager makes while scanning.
    return DVInputParserTokenManager.lexStateNames[token_source.curLexState];
  }

  /**
   * start() parses one statement - an optional label followed by a macro call
   * or an opcode, or an empty statement.
   */
  final public void start(DVStatements statements) throws ParseException {
    // init state etc
    this.statements = statements; // init statements to process
    // Every error message maps a token's beginLine to a source line through this statement's lines
    // array, so the statement must be set before any helper runs.
    currStatement = statements.currStatement; // users pointer
    jSApi = statements.jSApi;
    macros = jSApi.macros;
    // The token manager gets the same statement, api and macro table; processMacroOpcode later
    // reads the token manager's currMacro.
    token_source.statements = statements;
    token_source.jSApi = jSApi;
    token_source.macros = jSApi.macros;

    /* parse label */
    switch ((jj_ntk == -1) ? jj_ntk_f() : jj_ntk) {
    case EOF:
    case LABEL_SPACES:
    case OPCODE:
      /* no label */
      currLabel = null;
      // When there is no label, a run of leading spaces is consumed before the opcode.
      switch ((jj_ntk == -1) ? jj_ntk_f() : jj_ntk) {
      case LABEL_SPACES:
        label_1: while (true) {
          jj_consume_token(LABEL_SPACES);
          switch ((jj_ntk == -1) ? jj_ntk_f() : jj_ntk) {
          case LABEL_SPACES:
            break;
          default:
            // Records the failed choice point for generateParseException; the same pattern recurs
            // at every jj_la1 assignment.
            jj_la1[1] = jj_gen;
            break label_1;
          }
        }
        break;
      default:
        jj_la1[2] = jj_gen;

      }
      switch ((jj_ntk == -1) ? jj_ntk_f() : jj_ntk) {
      // An empty statement, or one holding only spaces, ends here without processing anything.
      case EOF: // end of statement
        jj_consume_token(EOF);
        return;
      case OPCODE: // macro name as opcode
        Token macroToken = jj_consume_token(OPCODE);
        processMacroOpcode(macroToken);
        return;
      default:
        jj_la1[3] = jj_gen;
        // Passing -1 as the expected kind makes jj_consume_token throw the exception built from
        // the expected-token bits unless a token has that kind; the throw after it is only reached
        // in that case.
        jj_consume_token(-1);
        throw new ParseException();
      }
    case LABEL:
      // A label must be followed by optional spaces and then an OPCODE; a label standing alone
      // fails in the consume at the end of this case.
      currLabel = jj_consume_token(LABEL); // valid label
      // Peeks before consuming, unlike the loop above, which consumes first because its case
      // already saw a LABEL_SPACES token.
      label: while (true) {
        switch ((jj_ntk == -1) ? jj_ntk_f() : jj_ntk) {
        case LABEL_SPACES:
          break;
        default:
          jj_la1[0] = jj_gen;
          break label;
        }
        jj_consume_token(LABEL_SPACES);
      }
      Token macroToken = jj_consume_token(OPCODE);
      processMacroOpcode(macroToken);
      break;
    default:
      jj_la1[4] = jj_gen;
      jj_consume_token(-1);
      throw new ParseException();
    }
  }

  /*
   * process macro call opcode
   * 
   * If the opcode is not a macro, the rest of the statement is parsed as opcode
   * parms.
   */
  final public void processMacroOpcode(Token opCode) throws ParseException {
    // Test if this is a macroname is a current macro
    if (token_source.currMacro != null
            && token_source.currMacro.macroName.equals(opCode.image.toUpperCase())) {
      currMacro = token_source.currMacro;
    } else {
      // The lookup uses the opcode image as written; a null result sends the opcode down the plain
      // opcode path.
      currMacro = macros.get(jSApi, opCode.image);
    }
    if (currMacro == null) { // if not - parse as a standard opcode
      getOpCodeParms(opCode); // do the standard get opcode parms
      return;
    }

    // here - have a macro to process - parse the parms with explicit
    // processing
    currMacro.read();
    if (currMacro.permError != null)
      throwParseException(currMacro.permError);

    // The statement is prepared for the macro before any parameter is parsed.
    currStatement.initializeMacro(currLabel, opCode);

    getMacroParms(); // main call to get parms

    // Closes the last definition; with no parameters given this closes the Label definition, as in
    // var Label="";.
    macroEvalParm += ";"; // to end 'Label' kind statement

    // positional parms not specified are defined as null
    if (currMacro.minPosParmSize > macroPosParmNo) {
      // Example: with minPosParmSize 2 and only one positional value given, macroPosParmNo is 1
      // and the message reports [1] with [2] expected.
      throwParseException(
              "Number of positional parameters [%d] is too small, [%d] expected", macroPosParmNo,
              currMacro.minPosParmSize);
    }
    // Positional parms not given are still defined; for a posParm size of 3 with one value given,
    // entries 1 and 2 each get var name=null;.
    for (int i = macroPosParmNo; i < currMacro.posParm.size(); i++) {
      DVMacroParm parm = currMacro.posParm.get(i);
      macroEvalParm += "var " + parm.name + "=null;";
    }

    // build default values & check for missing value on empty default
    for (DVMacroParm parm : macroKeyParm.values()) {
      // macroKeyParm now holds only the key-word parms missing from the statement, because
      // getMacroParm removed each one it found; a list whose default is empty cannot meet a
      // minimum size, so omitting it is an error.
      if (parm.isList && parm.defaultValueEmpty && parm.minListSize != null) {
        throwParseException("Key-word parameter [%s] not defined"
                + " and default is empty list - minimum list size is [%d]", parm.name,
                parm.minListSize);
      }
      // Each missing key-word parm contributes its default text after "var ".
      macroEvalParm += "var " + parm.defaultValue;
    }
    // do it
    try {
      // The assembled JavaScript runs with the statement and api; a ScriptException becomes a
      // ParseException carrying the macro name and the script message.
      currMacro.execute(currStatement, jSApi, macroEvalParm);
    } catch (ScriptException e) {
      throwParseException("JavaScript Error while executing macro [%s]\n%s",
              currMacro.macroName, e.getMessage());
    }
    return;
  }

  /*
   * forward call for macro parms
   * 
   * init common variables & start with default call to getMacroParm
   */
  final public void getMacroParms() throws ParseException {
    // Label is defined first, as an empty string when there is no label; a present label is
    // appended through string concatenation of the token.
    macroEvalParm = "var Label=\"" + (currLabel == null ? "" : currLabel) + "\"";

    // Reset for each macro call, since the field persists between statements.
    macroPosParmNo = 0; // next positional parm to process

    // HashMap.clone is shallow, so removing given keywords from the copy leaves the macro's own
    // map intact while the DVMacroParm values stay shared.
    macroKeyParm = (HashMap<String, DVMacroParm>) currMacro.keyParm.clone(); // parms
                                                                             // not
                                                                             // yet
                                                                             // specified
    macroNestStack.clear();
    // Starts the chain: each handler calls getMacroParm again after a top-level comma, so the
    // whole parameter list is parsed by recursion, one level per separator.
    getMacroParm();

    return;
  }

  /*
   * get the next macro parm (valid or default or error).
   */
  final public void getMacroParm() throws ParseException {
    // This local shadows the field token; this.token is used below to place the error for an extra
    // positional value.
    Token token = null;
    Object object = null;

    // skip any pending separators
    label: while (true) {
      // Skips separators between parameters.
      switch ((jj_ntk == -1) ? jj_ntk_f() : jj_ntk) {
      case MACRO_SPACES:
        break;
      default:
        jj_la1[5] = jj_gen;
        break label;
      }
      jj_consume_token(MACRO_SPACES);
    }

    // check end
    switch ((jj_ntk == -1) ? jj_ntk_f() : jj_ntk) {
    // End of statement ends the parameter list; no ";" is added here because processMacroOpcode
    // adds the final one.
    case EOF:
      jj_consume_token(EOF);
      return;
    default:
      jj_la1[6] = jj_gen;

    }

    // Closes the previous definition, either Label or the prior parameter, before a new one
    // starts.
    macroEvalParm += ";"; // end of previous statement...

    // get potential parm name
    switch ((jj_ntk == -1) ? jj_ntk_f() : jj_ntk) {
    // An optional key-word prefix; without it the value is positional.
    case MACRO_KEYWORD:
      token = jj_consume_token(MACRO_KEYWORD);
      break;
    default:
      jj_la1[7] = jj_gen;
    }
    DVMacroParm parm = null;
    if (token != null) { // keyword parm
      // The last character of the keyword image is dropped and the rest upper-cased. Because the
      // entry is removed, a second use of the same keyword finds nothing and fails like an unknown
      // one.
      parm = macroKeyParm.remove(token.image.substring(0, token.image.length() - 1).toUpperCase());
      if (parm == null)
        throwParseException(
                "Invalid or duplicate keyword parameter [%s] encountered at position [%d]",
                token.image, token.beginColumn);
    } else { // positional parm
             // get next positional parameter
      if (macroPosParmNo >= currMacro.posParm.size()) {
        // Reached when more positional values are given than the macro defines; when a last token
        // exists, its line and column are mapped through the statement's lines for the message.
        if (this.token == null) {
          throwParseException("Extra positional parameter encountered");
        } else {
          throwParseException("Extra positional parameter encountered at line %s position %d",
                  currStatement.lines[this.token.beginLine - 1].lineNo, this.token.beginColumn);
        }
      }
      // Binds the value to the next defined positional parm in order, then advances the count.
      parm = currMacro.posParm.get(macroPosParmNo);

      macroPosParmNo++;
    }

    // parse parm to define symbol
    macroEvalParm += "var " + parm.name + "=";
    // List parms open a JavaScript array and restart the element count; the list handler expects a
    // '[' next.
    if (parm.isList) { // list
      macroEvalParm += "[";
      macroParmListNo = 0;
      getMacroParmList(parm);
    } else { // single value
      // Boolean and integer values take no brackets or nesting, so a separate handler checks their
      // token kind.
      if (parm.isBool || parm.isInt) {
        getMacroParmBoolInt(parm); // no nesting is allowed
      } else {
        getMacroParmString(parm); // usual case where nesting supported
      }
    }

    return;

  } // end getMacroParm

  /*
   * get list parm - the list starts with '['
   */
  final public void getMacroParmList(DVMacroParm parm) throws ParseException {
    // Optional spaces before the opening '[' of a list.
    switch ((jj_ntk == -1) ? jj_ntk_f() : jj_ntk) {
    case MACRO_SPACES:
      jj_consume_token(MACRO_SPACES);
      break;
    default:
      jj_la1[8] = jj_gen;
    }

    switch ((jj_ntk == -1) ? jj_ntk_f() : jj_ntk) {
    // End of statement before the '[' is an error for a list parm.
    case EOF:
      jj_consume_token(EOF);
      if (parm.isList) // if required list, then list has not been terminated
        throwParseException("End of statement encountered before completion of list parameter value");
      return;
    default:
      jj_la1[9] = jj_gen;

    }

    // The list must open with '['; any other token makes this consume throw.
    jj_consume_token(MACRO_OS);
    // Boolean and integer list elements are read one at a time by getMacroParmBoolInt, which also
    // handles the commas and the closing ']'.
    if (parm.isBool || parm.isInt) { // no nesting is allowed
      getMacroParmBoolInt(parm);
    } else {
      // Pushing '[' first means a nesting depth of one later marks the top level of the list in
      // getMacroParmString.
      macroNestStack.push('[');
      getMacroParmString(parm); // processes final ']' and exits
    }
    return;

  } // end getMacroParmList

  /**
   * Reads one boolean or integer value and the separator after it, checking the token kind against
   * the parm type; example: "[1,2]" appends 1, then "," with count 1, then 2, and ']' appends "]"
   * with count 2 before endMacroParmList.
   */
  final public void getMacroParmBoolInt(DVMacroParm parm) throws ParseException {
    switch ((jj_ntk == -1) ? jj_ntk_f() : jj_ntk) {
    case MACRO_SPACES:
      jj_consume_token(MACRO_SPACES);
      break;
    default:
      jj_la1[10] = jj_gen;
    }
    switch ((jj_ntk == -1) ? jj_ntk_f() : jj_ntk) {
    case MACRO_BOOL: {
      Token boolToken = jj_consume_token(MACRO_BOOL);
      if (!parm.isBool)
        throwParseException(
                "<MACRO_BOOLEAN> token encountered when <MACRO_INTEGER> expected at line %s column %d",
                currStatement.lines[boolToken.beginLine - 1].lineNo, boolToken.beginColumn);
      // yes and no are matched after lower-casing and become true and false; any other boolean
      // image is passed through lower-cased.
      String value = boolToken.image.toLowerCase();
      if (value.equals("yes")) {
        macroEvalParm += "true";
      } else if (value.equals("no")) {
        macroEvalParm += "false";
      } else {
        macroEvalParm += value;
      }
      break;
    }
    case MACRO_INT: {
      Token integerToken = jj_consume_token(MACRO_INT);
      if (!parm.isInt)
        throwParseException(
                "<MACRO_INTEGER> token encountered when <MACRO_BOOLEAN> expected at line %s column %d",
                currStatement.lines[integerToken.beginLine - 1].lineNo, integerToken.beginColumn);
      // The integer image is copied unchanged into the script.
      macroEvalParm += integerToken.image;
      break;
    }
    default:
      jj_la1[11] = jj_gen;
      jj_consume_token(-1);
      throw new ParseException();
    }

    // look for trailer - just look for separator or terminator
    switch ((jj_ntk == -1) ? jj_ntk_f() : jj_ntk) {
    case MACRO_SPACES:
      jj_consume_token(MACRO_SPACES);
      break;
    default:
      jj_la1[12] = jj_gen;
    }
    switch ((jj_ntk == -1) ? jj_ntk_f() : jj_ntk) {
    // End of statement is fine after a single value but leaves a list unclosed.
    case EOF:
      jj_consume_token(EOF);
      if (parm.isList)
        throwParseException("End of statement encountered with an uncompleted boolean/integer list");
      return;
    case MACRO_CS: {
      // For a list, ']' closes the array and counts the last element before endMacroParmList
      // checks the size and reads what follows; for a single value it is an error.
      Token squareToken = jj_consume_token(MACRO_CS); // ] ends a list - otherwise
                                                // syntax error
      if (parm.isList) {
        macroEvalParm += "]";
        macroParmListNo++;
        endMacroParmList(parm); // expect end of statement etc
        return;
      }
      throwParseException(
              "Invalib character ']' encountered when expecting %s token at line %s column %d",
              (parm.isInt ? "<MACRO_INTEGER>" : "<MACRO_BOOLEAN>"),
              currStatement.lines[squareToken.beginLine - 1].lineNo, squareToken.beginColumn);
      break;
    }
    // A comma in a list adds a separator and counts the element just read; for a single value the
    // comma ends the parm and the next one is read.
    case MACRO_COMMA: {
      jj_consume_token(MACRO_COMMA);
      if (parm.isList) {
        macroEvalParm += ",";
        macroParmListNo++;
        getMacroParmBoolInt(parm);
      }
      getMacroParm();
      break;
    }
    default:
      jj_la1[13] = jj_gen;
      jj_consume_token(-1);
      throw new ParseException();
    }
  }

  /*
   * parse string parm
   * 
   * This ends with a recursion back to getMacroParm, or to itself for the next
   * list element.
   */
  final public void getMacroParmString(DVMacroParm parm) throws ParseException {
    // Accumulates the raw text of the value across tokens until a top-level comma, ']' or end of
    // statement.
    String parmString = "";
    Token stringToken = null;
    // Cleared once a MACRO_DQNDL token appears; the element is then written as one string instead
    // of going through DVUtil.expandList.
    boolean expandList = true; // true when list can be expanded
    // Prevents an explicitly empty element from being turned into an empty array below.
    boolean nilString = false; // true when an explicit string was given

    // Each pass consumes one token and then peeks; the loop returns only when the next kind is
    // none of the handled ones.
    while (true) {
      switch ((jj_ntk == -1) ? jj_ntk_f() : jj_ntk) {
      case EOF:
        jj_consume_token(EOF);
        // An open bracket at end of statement is reported by its closer: if the innermost opener
        // is '(', its index 0 in "([{" selects ')'.
        if (macroNestStack.size() > 0)
          throwParseException("Missing bracket '%s' at end of macro header",
                  ")]}".charAt("([{".indexOf(macroNestStack.pop())));
        if (parm.isList)
          throwParseException("End of statement encountered before and of string list");
        // The value is stripped, then backslashes are doubled before the quotes are escaped, so
        // the added escapes are not doubled again; say "hi" becomes "say \"hi\"" in the script.
        macroEvalParm += "\"" + parmString.strip().replace("\\", "\\\\") // restore
                                                                         // \
                .replace("\"", "\\\"") // restore "
                .replace("'", "\\\'") + "\""; // restore '
        return;
      case MACRO_KEYWORD:
      case MACRO_BOOL:
      case MACRO_INT:
      case MACRO_DATA:
      // These kinds are appended verbatim, so a keyword-like, boolean or integer token inside a
      // string value is plain text.
      case MACRO_SPACES: {
        switch ((jj_ntk == -1) ? jj_ntk_f() : jj_ntk) {
        case MACRO_KEYWORD:
          stringToken = jj_consume_token(MACRO_KEYWORD);
          break;
        case MACRO_BOOL:
          stringToken = jj_consume_token(MACRO_BOOL);
          break;
        case MACRO_INT:
          stringToken = jj_consume_token(MACRO_INT);
          break;
        case MACRO_DATA:
          stringToken = jj_consume_token(MACRO_DATA);
          break;
        case MACRO_SPACES:
          stringToken = jj_consume_token(MACRO_SPACES);
          break;
        default:
          jj_la1[14] = jj_gen;
          jj_consume_token(-1);
          throw new ParseException();
        }
        parmString += stringToken.image;
        break;
      }
      case MACRO_DQNDL:
        stringToken = jj_consume_token(MACRO_DQNDL);
        // The first two characters and the last character of the image are dropped, and only the
        // inside is kept.
        parmString += stringToken.image.substring(2, stringToken.image.length() - 1);
        expandList = false;
        nilString = true;
        break;
      case MACRO_SQSTR:
      case MACRO_DQSTR: {
        switch ((jj_ntk == -1) ? jj_ntk_f() : jj_ntk) {
        case MACRO_SQSTR:
          stringToken = jj_consume_token(MACRO_SQSTR);
          break;
        case MACRO_DQSTR:
          stringToken = jj_consume_token(MACRO_DQSTR);
          break;
        default:
          jj_la1[17] = jj_gen;
          jj_consume_token(-1);
          throw new ParseException();
        }
        // Quoted strings are appended with their quote characters kept.
        parmString += stringToken.image;
        break;
      }
      case MACRO_OR:
      case MACRO_OS:
      case MACRO_OC: { // opening brackets
        switch ((jj_ntk == -1) ? jj_ntk_f() : jj_ntk) {
        case MACRO_OR:
          stringToken = jj_consume_token(MACRO_OR);
          break;
        case MACRO_OS:
          stringToken = jj_consume_token(MACRO_OS);
          break;
        case MACRO_OC:
          stringToken = jj_consume_token(MACRO_OC);
          break;
        default:
          jj_la1[15] = jj_gen;
          jj_consume_token(-1);
          throw new ParseException();
        }
        parmString += stringToken.image;
        // Opening brackets are kept in the text and pushed for later matching.
        macroNestStack.push(stringToken.image.charAt(0)); // save bracket for
                                                          // matching
        break;
      }
      case MACRO_CR:
      case MACRO_CC: { // closing round or curly brackets
        switch ((jj_ntk == -1) ? jj_ntk_f() : jj_ntk) {
        case MACRO_CR:
          stringToken = jj_consume_token(MACRO_CR);
          break;
        case MACRO_CC:
          stringToken = jj_consume_token(MACRO_CC);
          break;
        default:
          jj_la1[16] = jj_gen;
          jj_consume_token(-1);
          throw new ParseException();
        }
        parmString += stringToken.image;
        // A closing round or curly bracket with nothing open is an error.
        if (macroNestStack.isEmpty())
          throwParseException("Extra bracket '%s' found at position %d", stringToken.image,
                  stringToken.beginColumn);
        char bra = macroNestStack.pop();
        char ket = stringToken.image.charAt(0);
        // A matching pair continues the loop; otherwise both characters are reported.
        if ((bra == '(' && ket == ')') || (bra == '{' && ket == '}')) // matches
                                                                      // stack
                                                                      // entry
          break;
        throwParseException(
                "Bracket mismatch - bracket '%c' at position [%d] does not match bracket '%c'", ket,
                stringToken.beginColumn, bra);
        break;
      }
      case MACRO_CS: { // closing square bracket
        stringToken = jj_consume_token(MACRO_CS);
        // ']' must close a '['; a missing or different opener is an error.
        if (macroNestStack.isEmpty())
          throwParseException(String.format("Unmatched square bracket ']' found at position[%d]",
                  stringToken.beginColumn));
        char bra = macroNestStack.pop();
        if (bra != '[')
          throwParseException(
                  "Bracket mismatch - square bracket ']' at position [%d] does not match bracket '%c'",
                  stringToken.beginColumn, bra);
        // A ']' that is not at list top level, or that belongs to a non-list parm, is just text.
        if (!parm.isList || !macroNestStack.isEmpty()) { // ] not at top level -
                                                         // so part of string
          parmString += stringToken.image;
          break;
        }

        // here list of Strings and nesting is zero as required
        if (expandList) {
          // At list top level, the escaped text is split by DVUtil.expandList and every element is
          // quoted; the loop stops one short so the last element is written with "]" instead of
          // ",".
          String[] list = DVUtil.expandList(parmString.strip() // dump any
                                                               // trailing
                                                               // spaces
                  .replace("\\", "\\\\") // restore \
                  .replace("\"", "\\\"") // restore "
                  .replace("'", "\\\'")); // restore '
          int i = 0;
          for (i = 0; i < list.length - 1; i++) {
            macroEvalParm += "\"" + list[i] + "\",";
          }
          macroEvalParm += "\"" + list[i] + "\"]";
          // The count grows by the number of elements expandList produced, not by one.
          macroParmListNo += list.length;
        } else {
          macroEvalParm += "\"" + parmString.strip().replace("\\", "\\\\") // restore
                                                                           // \
                  .replace("\"", "\\\"") // restore "
                  .replace("'", "\\\'") // restore '
                  + "\"]";
          macroParmListNo++;
        }
        // an empty unquoted list becomes an empty array
        int len = macroEvalParm.length();
        // Only a list whose single element is empty ends in [""]; unless that empty string was
        // given explicitly, it becomes [] and the count drops back by one.
        if (macroEvalParm.substring(len - 4).equals("[\"\"]") && nilString == false) {
          macroEvalParm = macroEvalParm.substring(0, len - 4) + "[]";
          macroParmListNo--;
        }
        endMacroParmList(parm); // expect end of statement etc

        return;
      }
      case MACRO_COMMA: { // separator
        stringToken = jj_consume_token(MACRO_COMMA);
        // A comma nested deeper than the outer '[' of a list, or inside any bracket of a non-list
        // value, is reported with the closer of the innermost open bracket.
        if ((parm.isList && macroNestStack.size() > 1) || // just a string
                (!parm.isList && !macroNestStack.isEmpty())) {
          throwParseException("Missing bracket '%s' at position [%d]",
                  ")]}".charAt("([{".indexOf(macroNestStack.pop())), stringToken.beginColumn);
        }
        // At list top level the element ends here, is written with a trailing ",", and the
        // recursive call reads the next element with fresh text and flags.
        if (parm.isList && macroNestStack.size() == 1) { // continue with list
                                                         // term - expand a
                                                         // list
          if (expandList) {
            String[] list = DVUtil.expandList(parmString.strip() // dump any
                                                                 // trailing
                                                                 // spaces
                    .replace("\\", "\\\\") // restore \
                    .replace("\"", "\\\"") // restore "
                    .replace("'", "\\\'")); // restore '
            int i;
            for (i = 0; i < list.length; i++) {
              macroEvalParm += "\"" + list[i] + "\",";
            }
            macroParmListNo += list.length;
          } else {
            macroEvalParm += "\"" + parmString.strip().replace("\\", "\\\\") // restore
                                                                             // \
                    .replace("\"", "\\\"") // restore "
                    .replace("'", "\\\'") // restore '
                    + "\",";
            macroParmListNo++;
          }
          getMacroParmString(parm); // processes final ']' and exits
          return;
        }
        // terminate Non list
        if (!parm.isList && macroNestStack.isEmpty()) {
          // A non-list value at top level ends at the comma, is quoted like the end-of-statement
          // case, and the next parameter is read.
          macroEvalParm += "\"" + parmString.strip().replace("\\", "\\\\") // restore
                                                                           // \
                  .replace("\"", "\\\"") // restore "
                  .replace("'", "\\\'") + "\""; // restore '
          getMacroParm();
          return;
        }
        // just a separator
        parmString += stringToken.image; // append this token
        break;

      }
      default:
        jj_la1[18] = jj_gen;
        jj_consume_token(-1);
        throw new ParseException();

      } // end token switch statement
      // Peeks at the next token so the loop can decide whether to continue.
      switch ((jj_ntk == -1) ? jj_ntk_f() : jj_ntk) {
      case EOF:
      case MACRO_KEYWORD:
      case MACRO_BOOL:
      case MACRO_INT:
      case MACRO_DQNDL:
      case MACRO_SQSTR:
      case MACRO_DQSTR:
      case MACRO_OR:
      case MACRO_CR:
      case MACRO_OS:
      case MACRO_CS:
      case MACRO_OC:
      case MACRO_CC:
      case MACRO_COMMA:
      case MACRO_DATA:
      case MACRO_SPACES:
        break;
      default:
        jj_la1[19] = jj_gen;
        return;
      }
    } // end outer loop
  }

  /**
   * Examples: with min 2 and max 4, a count of 5 is out of range; with min 3 and no max, a count
   * of 2 is incorrect; with no minimum, no size is checked.
   */
  final public void endMacroParmList(DVMacroParm parm) throws ParseException {
    // check list size
    if (parm.minListSize != null) {
      if (parm.maxListSize != null && // variable size - min to max size is
                                      // ok
              (macroParmListNo < parm.minListSize || macroParmListNo > parm.maxListSize)) {
        throwParseException("List size [%d] for parameter [%s] is out of range - range is [%d-%d]",
                macroParmListNo, parm.name, parm.minListSize, parm.maxListSize);
      }
      if (parm.maxListSize == null && macroParmListNo != parm.minListSize) { // must
                                                                             // be
                                                                             // correct
                                                                             // size
        throwParseException("List size [%d] for parameter [%s] is incorrect - correct size is [%d]",
                macroParmListNo, parm.name, parm.minListSize);
      }
    }
    // After a list, optional spaces then either end of statement or a comma leading to the next
    // parameter.
    switch ((jj_ntk == -1) ? jj_ntk_f() : jj_ntk) {
    case MACRO_SPACES:
      jj_consume_token(MACRO_SPACES);
      break;
    default:
      jj_la1[20] = jj_gen;
    }
    switch ((jj_ntk == -1) ? jj_ntk_f() : jj_ntk) {
    case EOF:
      jj_consume_token(EOF);
      break;
    case MACRO_COMMA:
      jj_consume_token(MACRO_COMMA);
      getMacroParm();
      break;
    default:
      jj_la1[21] = jj_gen;
      jj_consume_token(-1);
      throw new ParseException();
    }

  }

  // get opcode parms and pass the opcode to the statement for processing
  final public void getOpCodeParms(Token opCode) throws ParseException {
    // A fresh parm object is created per opcode, so parms never carry over from an earlier
    // statement.
    opCodeParm = new DVOpCodeParm(); // new parm object
    switch ((jj_ntk == -1) ? jj_ntk_f() : jj_ntk) {
    // An opcode with no parameters is still passed to processOpCode, with an empty parm object.
    case EOF: // end of statement - no parms.
      jj_consume_token(EOF);

      // finish the statement
      currStatement.processOpCode(currLabel, opCode, opCodeParm);
      break;

    // Spaces must separate the opcode from its parms; spaces followed by end of statement also
    // mean no parms.
    case OPCODE_SPACES:
      label: while (true) {
        jj_consume_token(OPCODE_SPACES);
        switch ((jj_ntk == -1) ? jj_ntk_f() : jj_ntk) {
        case OPCODE_SPACES:
          break;
        default:
          jj_la1[22] = jj_gen;
          break label;
        }
      }

      switch ((jj_ntk == -1) ? jj_ntk_f() : jj_ntk) {
      case EOF:
        jj_consume_token(EOF);
        currStatement.processOpCode(currLabel, opCode, opCodeParm);
        return;
      default:
        jj_la1[23] = jj_gen;
        // getOpCodeParm returns only after the recursion has consumed the end of statement, so
        // processOpCode receives all parms at once.
        getOpCodeParm();
        currStatement.processOpCode(currLabel, opCode, opCodeParm);
        return;
      }
    default:
      jj_la1[24] = jj_gen;
      jj_consume_token(-1);
      throw new ParseException();
    }
  }

  // get one opcode parm, optionally preceded by a key word
  final public void getOpCodeParm() throws ParseException {
    // initialize new parm processing
    subParmState = false; // no sub parm
    // Each parm starts outside sub parms and with no key, so no state leaks from the previous
    // parm.
    currKey = null; // no keyword

    switch ((jj_ntk == -1) ? jj_ntk_f() : jj_ntk) {
    case KEY: { // key word
      Token keyToken = jj_consume_token(KEY);
      currKey = keyToken;
      // The keyword has its last character dropped and is upper-cased, then compared with every
      // keyValue already collected to reject duplicates.
      String key = keyToken.image.substring(0, keyToken.image.length() - 1).toUpperCase();
      // check for duplicate keywords
      for (DVOpCodeParm.KeyWordParm parm : opCodeParm.keyWordParmList) {
        if (key.equals(parm.keyValue))
          throwParseException("Duplicate keyword <%s> at line %s column %d", keyToken.image,
                  this.currStatement.lines[keyToken.beginLine - 1].lineNo, keyToken.beginColumn);
      }
      break;
    }
    default:
      jj_la1[25] = jj_gen;
    }
    // A new expression is created for each parm, whether or not a keyword preceded it.
    currExpression = new DVExpression(this.currStatement);

    switch ((jj_ntk == -1) ? jj_ntk_f() : jj_ntk) {
    // A parm that is directly end of statement, '[' or ',' is empty and is added as an empty
    // expression; in A,,B the second parm is empty.
    case EOF:
    case LSQUARE:
    case COMMA:
      // empty parm
      switch ((jj_ntk == -1) ? jj_ntk_f() : jj_ntk) {
      case EOF:
        jj_consume_token(EOF);
        addOpCodeExpression();
        return;
      case LSQUARE:
        // '[' with no value still adds an empty positional expression, and the sub parms that
        // follow attach to it.
        jj_consume_token(LSQUARE);
        addOpCodeExpression();
        subParmState = true;
        getOpCodeSubParm();
        return;
      case COMMA: {
        jj_consume_token(COMMA);
        addOpCodeExpression();
        getOpCodeParm();
        return;
      }
      default:
        jj_la1[26] = jj_gen;
        jj_consume_token(-1);
        throw new ParseException();
      }
    default:
      jj_la1[27] = jj_gen;
      // Anything else starts an expression, which may open with a unary operator.
      getOpCodeUnaryOperator(); // process beginning of expression
      return;
    }
  }

  /**
   * Leading commas are skipped by recursion with a new expression each time, so empty sub parm
   * positions are not recorded; [,X] adds only X.
   */
  final public void getOpCodeSubParm() throws ParseException {
    currExpression = new DVExpression(currStatement);

    switch ((jj_ntk == -1) ? jj_ntk_f() : jj_ntk) {
    case COMMA: {
      jj_consume_token(COMMA);
      getOpCodeSubParm();
      return;
    }
    default:
      jj_la1[28] = jj_gen;
    }
    getOpCodeUnaryOperator();
    return;

  }

  /**
   * At most one unary operator is taken before a value, since getOpCodeValue accepts only values
   * or '('; another unary is valid only after '('.
   */
  final public void getOpCodeUnaryOperator() throws ParseException {
    switch ((jj_ntk == -1) ? jj_ntk_f() : jj_ntk) {
    case UPLUS:
    case UMINUS:
    case BNOT:
    case LNOT:
      switch ((jj_ntk == -1) ? jj_ntk_f() : jj_ntk) {
      case UPLUS: {
        Token opToken = jj_consume_token(UPLUS);
        currExpression.addOperatorToken(opToken, OperType.UPLUS);
        getOpCodeValue();
        return;
      }
      case UMINUS: {
        Token opToken = jj_consume_token(UMINUS);
        currExpression.addOperatorToken(opToken, OperType.UMINUS);
        getOpCodeValue();
        return;
      }
      case BNOT: {
        Token opToken = jj_consume_token(BNOT);
        currExpression.addOperatorToken(opToken, OperType.BNOT);
        getOpCodeValue();
        return;
      }
      case LNOT: {
        Token opToken = jj_consume_token(LNOT);
        currExpression.addOperatorToken(opToken, OperType.LNOT);
        getOpCodeValue();
        return;
      }
      default:
        jj_la1[29] = jj_gen;
        jj_consume_token(-1);
        throw new ParseException();
      }
    default:
      jj_la1[30] = jj_gen;
    }
    getOpCodeValue(); // get value type
    return;
  }

  /**
   * A value is followed by getOpCodeBinaryOperator at the end; symbol tokens differ only in the
   * SymbolComponent they select.
   */
  final public void getOpCodeValue() throws ParseException {
    // following input token MUST be a:
    // 1. symbol
    // 2. explicit literal
    // 3. a '(' nested sub expression
    switch ((jj_ntk == -1) ? jj_ntk_f() : jj_ntk) {
    case BASESYMBOL:
    case QSYMBOL:
    case SYMBOL:
    case LENGTH:
    case REPL:
    case SIZE:
    case COUNTER:
    case FLOAT:
    case INTEGER:
    case BIN:
    case HEX:
    case CHAR:
    case STRING: {
      switch ((jj_ntk == -1) ? jj_ntk_f() : jj_ntk) {
      case BASESYMBOL: {
        Token identToken = jj_consume_token(BASESYMBOL);
        currExpression.addBaseSymbolToken(identToken);
        break;
      }
      case QSYMBOL: {
        Token identToken = jj_consume_token(QSYMBOL);
        currExpression.addQualifiedSymbolToken(identToken);
        break;
      }
      case SYMBOL: {
        Token identToken = jj_consume_token(SYMBOL);
        currExpression.addSymbolToken(identToken, SymbolComponent.VALUE);
        break;
      }
      case LENGTH: {
        Token identToken = jj_consume_token(LENGTH);
        currExpression.addSymbolToken(identToken, SymbolComponent.LENGTH);
        break;
      }
      case REPL: {
        Token identToken = jj_consume_token(REPL);
        currExpression.addSymbolToken(identToken, SymbolComponent.REPL);
        break;
      }
      case SIZE: {
        Token identToken = jj_consume_token(SIZE);
        currExpression.addSymbolToken(identToken, SymbolComponent.SIZE);
        break;
      }
      case COUNTER: {
        Token identToken = jj_consume_token(COUNTER);
        currExpression.addCounterToken(identToken);
        break;
      }
      case FLOAT: {
        Token floatToken = jj_consume_token(FLOAT);
        currExpression.addFloatToken(floatToken);
        break;
      }
      case INTEGER: {
        Token integerToken = jj_consume_token(INTEGER);
        currExpression.addIntegerToken(integerToken);
        break;
      }
      case BIN: {
        Token binToken = jj_consume_token(BIN);
        currExpression.addBinToken(binToken);
        break;
      }
      case HEX: {
        Token hexToken = jj_consume_token(HEX);
        currExpression.addHexToken(hexToken);
        break;
      }
      case CHAR: {
        Token charToken = jj_consume_token(CHAR);
        currExpression.addCharToken(charToken);
        break;
      }
      case STRING: {
        Token stringToken = jj_consume_token(STRING);
        // addStringToken returns an error text, or null on success.
        String result = currExpression.addStringToken(stringToken);
        if (result != null)
          throwParseException(
                  "Parse string error for string on line %s column %d\nParse error message is: %s",
                  currStatement.lines[stringToken.beginLine - 1].lineNo, stringToken.beginColumn,
                  result);
        break;
      }
      default:
        jj_la1[31] = jj_gen;
        jj_consume_token(-1);
        throw new ParseException();
      }
      break;
    }
    // '(' is added as an operator and a new operand is parsed, which may open with a unary; the
    // matching ')' is taken by getOpCodeBinaryOperator.
    case LPAREN: { // open parenthesis
      Token opToken = jj_consume_token(LPAREN);
      currExpression.addOperatorToken(opToken, OperType.LPAREN);
      getOpCodeUnaryOperator();
      return;
    }
    default:
      jj_la1[32] = jj_gen;
      jj_consume_token(-1);
      throw new ParseException();
    }
    // After a value, one of the binary operators or a terminator must follow.
    getOpCodeBinaryOperator();
  }

  // parse what follows a value: end of statement, binary operator, sub parm
  // start or end, parm separator or closing parenthesis
  final public void getOpCodeBinaryOperator() throws ParseException {
    // Each case either continues the same expression or calls addOpCodeExpression to finish it.
    switch ((jj_ntk == -1) ? jj_ntk_f() : jj_ntk) {
    case EOF: { // end of statement
      jj_consume_token(EOF);

      addOpCodeExpression();

      // The expression is added before an open '[' is reported at end of statement.
      if (subParmState)
        throwParseException("Umatched square bracket");
      return;
    }
    case POWER:
    case MULTIPLY:
    case DIVIDE:
    case REMINDER:
    case PLUS:
    case MINUS:
    case SHIFTLEFT:
    case SHIFTRIGHT:
    case GT:
    case LT:
    case GE:
    case LE:
    case EQ:
    case NE:
    case BAND:
    case BXOR:
    case BOR:
    case LAND:
    case LOR: {
      // Operators and operands are appended to the expression in source order, and every operator
      // must be followed by another value.
      switch ((jj_ntk == -1) ? jj_ntk_f() : jj_ntk) {
      case POWER: {
        Token opToken = jj_consume_token(POWER);
        currExpression.addOperatorToken(opToken, OperType.POWER);
        break;
      }
      case MULTIPLY: {
        Token opToken = jj_consume_token(MULTIPLY);
        currExpression.addOperatorToken(opToken, OperType.MULTIPLY);
        break;
      }
      case DIVIDE: {
        Token opToken = jj_consume_token(DIVIDE);
        currExpression.addOperatorToken(opToken, OperType.DIVIDE);
        break;
      }
      case REMINDER: {
        Token opToken = jj_consume_token(REMINDER);
        currExpression.addOperatorToken(opToken, OperType.REMINDER);
        break;
      }
      case PLUS: {
        Token opToken = jj_consume_token(PLUS);
        currExpression.addOperatorToken(opToken, OperType.PLUS);
        break;
      }
      case MINUS: {
        Token opToken = jj_consume_token(MINUS);
        currExpression.addOperatorToken(opToken, OperType.MINUS);
        break;
      }
      case SHIFTLEFT: {
        Token opToken = jj_consume_token(SHIFTLEFT);
        currExpression.addOperatorToken(opToken, OperType.SHIFTLEFT);
        break;
      }
      case SHIFTRIGHT: {
        Token opToken = jj_consume_token(SHIFTRIGHT);
        currExpression.addOperatorToken(opToken, OperType.SHIFTRIGHT);
        break;
      }
      case GT: {
        Token opToken = jj_consume_token(GT);
        currExpression.addOperatorToken(opToken, OperType.GT);
        break;
      }
      case LT: {
        Token opToken = jj_consume_token(LT);
        currExpression.addOperatorToken(opToken, OperType.LT);
        break;
      }
      case GE: {
        Token opToken = jj_consume_token(GE);
        currExpression.addOperatorToken(opToken, OperType.GE);
        break;
      }
      case LE: {
        Token opToken = jj_consume_token(LE);
        currExpression.addOperatorToken(opToken, OperType.LE);
        break;
      }
      case EQ: {
        Token opToken = jj_consume_token(EQ);
        currExpression.addOperatorToken(opToken, OperType.EQ);
        break;
      }
      case NE: {
        Token opToken = jj_consume_token(NE);
        currExpression.addOperatorToken(opToken, OperType.NE);
        break;
      }
      case BAND: {
        Token opToken = jj_consume_token(BAND);
        currExpression.addOperatorToken(opToken, OperType.BAND);
        break;
      }
      case BXOR: {
        Token opToken = jj_consume_token(BXOR);
        currExpression.addOperatorToken(opToken, OperType.BXOR);
        break;
      }
      case BOR: {
        Token opToken = jj_consume_token(BOR);
        currExpression.addOperatorToken(opToken, OperType.BOR);
        break;
      }
      case LAND: {
        Token opToken = jj_consume_token(LAND);
        currExpression.addOperatorToken(opToken, OperType.LAND);
        break;
      }
      case LOR: {
        Token opToken = jj_consume_token(LOR);
        currExpression.addOperatorToken(opToken, OperType.LOR);
        break;
      }
      default:
        jj_la1[33] = jj_gen;
        jj_consume_token(-1);
        throw new ParseException();
      }
      getOpCodeValue(); // get next value
      return; // from getOpCodeBinaryOperator
    }
    // '[' after a value: the value is added as its parm first, then sub parms attach to it; in
    // A[1,2], A becomes a positional parm and 1 and 2 are added as its sub parameters.
    case LSQUARE: { // start of sub parms
      jj_consume_token(LSQUARE);

      addOpCodeExpression();
      subParmState = true;
      getOpCodeSubParm();
      return;
    }
    // After ']' only end of statement or a comma may follow.
    case RSQUARE: // end of sub parms
      jj_consume_token(RSQUARE);
      switch ((jj_ntk == -1) ? jj_ntk_f() : jj_ntk) {
      case EOF: { // end of statement
        jj_consume_token(EOF);

        // The last sub parm is added while subParmState is still true; clearing it first would
        // make that expression a positional parm.
        addOpCodeExpression();

        subParmState = false;
        return;
      }

      case COMMA: { // next parm
        jj_consume_token(COMMA);

        addOpCodeExpression();

        subParmState = false;

        // continue with normal parms
        getOpCodeParm();
        return;
      }
      default:
        jj_la1[34] = jj_gen;
        jj_consume_token(-1);
        throw new ParseException();
      }
    // The comma finishes the expression and continues at the current level, sub parm or parm.
    case COMMA: { // parm separator
      jj_consume_token(COMMA);

      addOpCodeExpression();

      // continue with the next sub parm or parm
      if (subParmState)
        getOpCodeSubParm();
      else
        getOpCodeParm();
      return;
    }
    // After ')' the parser again expects a binary operator or a terminator.
    case RPAREN: { // close parenthesis
      Token opToken = jj_consume_token(RPAREN);
      currExpression.addOperatorToken(opToken, OperType.RPAREN);
      getOpCodeBinaryOperator();
      return;
    }
    default:
      jj_la1[35] = jj_gen;
      jj_consume_token(-1);
      throw new ParseException();
    }
  }

  // add current opcode expression to an opcode parm
  final public void addOpCodeExpression() throws ParseException {
    // The expression is ended before it is attached.
    currExpression.expressionEnd();

    // check if sub parm to be added
    if (subParmState) {
      // A sub parameter goes to the last entry of posParmList, which is the parm added just before
      // '['.
      opCodeParm.posParmList.get(opCodeParm.posParmList.size() - 1)
              .addSubParameter(currExpression);
    } else {
      if (currKey != null) {
        // Both parm kinds are constructed as inner instances of opCodeParm, and the result is not
        // stored here.
        opCodeParm.new KeyWordParm(currKey, currExpression);
      }

      // process positional parm
      else {
        opCodeParm.new PositionalParm(currExpression);
      }
    }
  }

  // common exception handler for parse.
  final public void throwParseException(String format, Object... arguments) throws ParseException {
    // Messages are built with String.format, so the format and argument counts must agree.
    throw new ParseException(String.format(format, arguments));

  }

  // generation number per choice point, and expected-token bit sets per choice
  // point for error reporting
  private final int[] jj_la1 = new int[36];
  /**
   * Bit sets of expected token kinds per choice point, in three words covering kinds 0-31, 32-63
   * and 64 upwards, indexed like jj_la1.
   */
  private static int[] jj_la1_0;
  private static int[] jj_la1_1;
  private static int[] jj_la1_2;

  private static void jj_la1_init_0() {
    // Each entry is the first-word bit set for the choice point of the same index.
    jj_la1_0 = new int[] { 4, 4, 4, 9, 15, 0, 1, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 0, 1, 1, 0, 1, 16, 1, 17,
        536870912, 1, 1, 0, 480, 480, 4193792, 8388096, -1073741824, 1, -1073741823 };
  }

  private static void jj_la1_init_1() {
    jj_la1_1 = new int[] { 0, 0, 0, 0, 0, 0, 0, 2097152, 0, 0, 0, 12582912, 0, 1073741824, 14680064,
        -1476395008, 268435456, 100663296, -2097152, -2097152, 0, 0, 0, 0, 0, 0, 655360, 655360, 524288, 0,
        0, 0, 0, 131071, 524288, 2097151 };
  }

  private static void jj_la1_init_2() {
    jj_la1_2 = new int[] { 0, 0, 0, 0, 0, 8, 0, 0, 8, 0, 8, 0, 8, 2, 12, 0, 1, 0, 15, 15, 8, 2, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
  }

  /**
   * A null encoding is passed through to the char stream.
   */
  public DVInputParser(InputStream stream) {
    this(stream, null);
  }

  public DVInputParser(InputStream stream, String encoding) {
    try {
      // The line and column counts start at 1.
      jj_input_stream = new SimpleCharStream(stream, encoding, 1, 1);
    } catch (UnsupportedEncodingException e) {
      // An unsupported encoding is rethrown as an unchecked exception.
      throw new RuntimeException(e);
    }
    token_source = new DVInputParserTokenManager(jj_input_stream);
    token = new Token();
    jj_ntk = -1;
    jj_gen = 0;
    // Every choice point is marked -1 so none matches jj_gen, which starts at 0.
    for (int i = 0; i < 36; i++)
      jj_la1[i] = -1;
  }

  public void ReInit(InputStream stream) {
    ReInit(stream, null);
  }

  public void ReInit(InputStream stream, String encoding) {
    try {
      jj_input_stream.ReInit(stream, encoding, 1, 1);
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }
    token_source.ReInit(jj_input_stream);
    token = new Token();
    jj_ntk = -1;
    jj_gen = 0;
    for (int i = 0; i < 36; i++)
      jj_la1[i] = -1;
  }

  public DVInputParser(Reader reader) {
    jj_input_stream = new SimpleCharStream(reader, 1, 1);
    token_source = new DVInputParserTokenManager(jj_input_stream);
    token = new Token();
    jj_ntk = -1;
    jj_gen = 0;
    for (int i = 0; i < 36; i++)
      jj_la1[i] = -1;
  }

  public void ReInit(Reader reader) {
    // Creates the char stream and token manager when they are missing, such as after construction
    // from a token manager.
    if (jj_input_stream == null) {
      jj_input_stream = new SimpleCharStream(reader, 1, 1);
    } else {
      jj_input_stream.ReInit(reader, 1, 1);
    }
    if (token_source == null) {
      token_source = new DVInputParserTokenManager(jj_input_stream);
    }
    token_source.ReInit(jj_input_stream);
    token = new Token();
    jj_ntk = -1;
    jj_gen = 0;
    for (int i = 0; i < 36; i++)
      jj_la1[i] = -1;
  }

  /**
   * With this constructor jj_input_stream stays null, and all input comes from the given token
   * manager.
   */
  public DVInputParser(DVInputParserTokenManager token_source) {
    this.token_source = token_source;
    token = new Token();
    jj_ntk = -1;
    jj_gen = 0;
    for (int i = 0; i < 36; i++)
      jj_la1[i] = -1;
  }

  public void ReInit(DVInputParserTokenManager token_source) {
    this.token_source = token_source;
    token = new Token();
    jj_ntk = -1;
    jj_gen = 0;
    for (int i = 0; i < 36; i++)
      jj_la1[i] = -1;
  }

  /**
   * Uses a lookahead token if one was fetched; on a kind mismatch it restores the previous token,
   * so the position is unchanged, records the expected kind and throws.
   */
  private Token jj_consume_token(int kind) throws ParseException {
    Token oldToken;
    if ((oldToken = token).next != null)
      token = token.next;
    else
      token = token.next = token_source.getNextToken();
    // Resets the cached kind because the next token has changed.
    jj_ntk = -1;
    if (token.kind == kind) {
      jj_gen++;
      return token;
    }
    token = oldToken;
    jj_kind = kind;
    throw generateParseException();
  }

  /**
   * Advances unconditionally and bumps jj_gen, with no kind check.
   */
  public final Token getNextToken() {
    if (token.next != null)
      token = token.next;
    else
      token = token.next = token_source.getNextToken();
    jj_ntk = -1;
    jj_gen++;
    return token;
  }

  /**
   * Index 0 returns the current token and index 1 the next one; tokens are fetched as needed
   * without moving the position.
   */
  public final Token getToken(int index) {
    Token t = token;
    for (int i = 0; i < index; i++) {
      if (t.next != null)
        t = t.next;
      else
        t = t.next = token_source.getNextToken();
    }
    return t;
  }

  // kind of the next token, read ahead when not yet known
  private int jj_ntk_f() {
    // Fetches the next token once and stores it in the chain, so later consumes reuse it.
    if ((jj_nt = token.next) == null)
      return (jj_ntk = (token.next = token_source.getNextToken()).kind);
    else
      return (jj_ntk = jj_nt.kind);
  }

  /**
   * Filled anew on each call to generateParseException, with one single-kind sequence per expected
   * token.
   */
  private List<int[]> jj_expentries = new ArrayList<int[]>();
  private int[] jj_expentry;
  /**
   * Kind expected by the last failed consume; it is reported once and then reset to -1.
   */
  private int jj_kind = -1;
  private boolean trace_enabled;

  static {
    // Runs once at class load, before any instance can report an error.
    jj_la1_init_0();
    jj_la1_init_1();
    jj_la1_init_2();
  }

  /**
   * Combines the failed consume's kind with the bit sets of all choice points whose jj_la1 entry
   * equals the current jj_gen.
   */
  public ParseException generateParseException() {
    jj_expentries.clear();
    // The array sizes the set of token kinds that can be reported.
    boolean[] expected = new boolean[71];
    if (jj_kind >= 0) {
      expected[jj_kind] = true;
      jj_kind = -1;
    }
    for (int i = 0; i < 36; i++) {
      if (jj_la1[i] == jj_gen) {
        // Bit j of the first word marks kind j, of the second kind 32+j, and of the third kind
        // 64+j.
        for (int j = 0; j < 32; j++) {
          if ((jj_la1_0[i] & (1 << j)) != 0)
            expected[j] = true;
          if ((jj_la1_1[i] & (1 << j)) != 0)
            expected[32 + j] = true;
          if ((jj_la1_2[i] & (1 << j)) != 0)
            expected[64 + j] = true;
        }
      }
    }
    for (int i = 0; i < 71; i++) {
      if (expected[i]) {
        jj_expentry = new int[1];
        jj_expentry[0] = i;
        jj_expentries.add(jj_expentry);
      }
    }
    int[][] expectedSequences = new int[jj_expentries.size()][];
    for (int i = 0; i < jj_expentries.size(); i++)
      expectedSequences[i] = jj_expentries.get(i);
    return new ParseException(token, expectedSequences, tokenImage);
  }

  public final boolean trace_enabled() {
    return trace_enabled;
  }

  public final void enable_tracing() {
  }

  public final void disable_tracing() {
  }

}
