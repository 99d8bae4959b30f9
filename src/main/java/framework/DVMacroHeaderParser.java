/*
 * Reads a macro header's tokens into a DVMacros.Macro. It checks the header's name against the
 * macro, then reads the parameters one at a time: positional ones go to posParm, and keyword ones
 * go to keyParm with a default-value string built up in defaultValue. getParm reads one parameter
 * and, after a comma, calls itself or is called back by getValueStr, getValueType or endList for
 * the next one. macro, parmNames and nestStack are fields, so they are shared across those
 * recursive calls. The first error message is kept in macro.permError and thrown as a
 * ScriptException.
 */
package framework;

import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.script.ScriptException;

/**
 * Parses a macro header, registering the macro's positional and keyword
 * parameters and building their default values.
 */

public class DVMacroHeaderParser implements DVMacroHeaderParserConstants {
  /**
   * Macro being filled in; set by start before any token is read, and used by every rule and by
   * error.
   */
  DVMacros.Macro macro;

  /**
   * Looks up the token manager's current lexical state name by indexing lexStateNames with
   * curLexState.
   */
  private String getState(){
    return token_source.lexStateNames[token_source.curLexState];
  }

  /**
   * Stack of open brackets, most recent on top, pushed by getValueList and getValueStr and checked
   * by closing brackets and at end of header; being a field, it persists across the recursive
   * getParm calls.
   */
  LinkedList<Character> nestStack=new LinkedList<>();

  /** Space-padded names of the parameters read so far. */
  private String parmNames="";

/**
 * The start of the header
 *
 * @throws ParseException
 */
  final public void start(DVMacros.Macro value) throws ParseException, ScriptException { Token name;
    // Must be assigned first, because error reads and writes macro.permError.
    macro=value;
    jj_consume_token(START);
    jj_consume_token(START_SPACES);
    name = jj_consume_token(START_NAME);
                                                                                     // The comparison ignores case, so a header name
                                                                                     // "Foo" matches an external name "FOO".
                                                                                     if(!macro.macroName.equalsIgnoreCase(name.image)) error("Header macro name [%s] does not match external macro name [%s]",name.image,value.macroName);
    // Reads every parameter through recursion until the end-of-header token.
    getParm();
                                                              // With no optional marker in the header, every
                                                              // positional parameter is required, e.g. three
                                                              // positional parameters give minPosParmSize 3.
                                                              if(macro.minPosParmSize==null) macro.minPosParmSize=macro.posParm.size();
  }

  /**
   * Reads one parameter: optional spaces, then end of header, an optional marker or a name, then
   * an optional type, an optional list spec, and finally either a keyword default or a comma or
   * end of header.
   */
  final public void getParm() throws ParseException, ScriptException { Token token;
  DVMacroParm parm = null;
    // jj_ntk is -1 when the next token's kind has not been peeked yet; jj_ntk_f fetches and caches
    // it.
    switch ((jj_ntk==-1)?jj_ntk_f():jj_ntk) {
    case PARM_SPACES:
      jj_consume_token(PARM_SPACES);
      break;
    default:
      // Storing jj_gen in this slot records that this choice point was tried at the current
      // position, so generateParseException can list its expected tokens.
      jj_la1[0] = jj_gen;
      ;
    }
    switch ((jj_ntk==-1)?jj_ntk_f():jj_ntk) {
    case EOH:
      jj_consume_token(EOH);
      // End of header here means no further parameter, as after a trailing comma.
      return;
    case PARM_OPT:
      token = jj_consume_token(PARM_OPT);
                                       // The first optional marker fixes the minimum positional
                                       // count at the number read so far, e.g. two positional
                                       // parameters then the marker give 2; a second marker hits
                                       // the error branch.
                                       if(macro.minPosParmSize==null) {
                                         macro.minPosParmSize=macro.posParm.size();
                                         getParm();
                                         return;
                                       }else error("Dupliate optional directive at position [%d]",token.beginColumn);
      break;
    case PARM_NAME:
      token = jj_consume_token(PARM_NAME);
                                           // Duplicate names are found by searching the
                                           // space-padded names in parmNames, kept across the
                                           // recursive calls.
                                           if(token.image.equals("Label")) error("Parameter name [Label] encountered in position[%d] is reserved and cannot be used",token.beginColumn);
                                           // Padding with spaces stops a name "a" from matching
                                           // inside " ab "; this search is case-sensitive, unlike
                                           // the uppercased keyParm check below.
                                           if(parmNames.indexOf(" "+token.image+" ")>=0) error("Duplicate parameter name [%s] at position [%d]",token.image, token.beginColumn);
                                           parmNames=parmNames+" "+token.image+" ";
                                           // parm stays null only on paths that have already
                                           // returned or thrown, so the blocks below can
                                           // dereference it.
                                           parm = new DVMacroParm(token.image);
      break;
    default:
      jj_la1[1] = jj_gen;
      jj_consume_token(-1);
      throw new ParseException();
    }
    switch ((jj_ntk==-1)?jj_ntk_f():jj_ntk) {
    case PARM_INT:
    case PARM_BOOL:
      switch ((jj_ntk==-1)?jj_ntk_f():jj_ntk) {
      case PARM_INT:
                                          jj_consume_token(PARM_INT);
        // The inner switch lets a parameter be either int or bool, not both.
        parm.isInt=true;
        break;
      case PARM_BOOL:
                                          jj_consume_token(PARM_BOOL);
        parm.isBool=true;
        break;
      default:
        jj_la1[2] = jj_gen;
        jj_consume_token(-1);
        throw new ParseException();
      }
      break;
    default:
      jj_la1[3] = jj_gen;
      ;
    }
    switch ((jj_ntk==-1)?jj_ntk_f():jj_ntk) {
    case PARM_LIST:
    case PARM_NLIST:
    case PARM_NLISTN:
      switch ((jj_ntk==-1)?jj_ntk_f():jj_ntk) {
      case PARM_LIST:
        token = jj_consume_token(PARM_LIST);
                                                               parm.isList=true;
        break;
      case PARM_NLIST:
        token = jj_consume_token(PARM_NLIST);
                                                               // Drops the first and last character of the token
                                                               // image and parses the rest as the exact list size.
                                                               parm.isList=true;parm.minListSize=Integer.valueOf(token.image.substring(1,token.image.length()-1));
        break;
      case PARM_NLISTN:
        token = jj_consume_token(PARM_NLISTN);
                             // The text between the first character and the dash is the minimum
                             // size and the text between the dash and the last character is the
                             // maximum; both bounds are inclusive in the later checks.
                             int dash = token.image.indexOf('-'); parm.isList=true; parm.minListSize=Integer.valueOf(token.image.substring(1,dash)); parm.maxListSize=Integer.valueOf(token.image.substring(dash+1,token.image.length()-1));
        break;
      default:
        jj_la1[4] = jj_gen;
        jj_consume_token(-1);
        throw new ParseException();
      }
      break;
    default:
      jj_la1[5] = jj_gen;
      ;
    }
    switch ((jj_ntk==-1)?jj_ntk_f():jj_ntk) {
    case PARM_KEY:
      token = jj_consume_token(PARM_KEY);
                     parm.isKeyWord=true;
                     // Keys are uppercased, so names differing only in case count as duplicates.
                     if(macro.keyParm.containsKey(parm.name.toUpperCase())) error("Duplicate parameter name [%s] at position [%d]",parm.name,token.beginColumn);
                     macro.keyParm.put(parm.name.toUpperCase(),parm);
                     // The default starts as "name=" and the value rules append to it, ending with
                     // ";"; e.g. an int keyword count with default 5 becomes "count=5;".
                     parm.defaultValue=parm.name+"=";
                            // The else clauses bind to the nearest if: non-list string values go
                            // to getValueStr, non-list int or bool values to getValueType, and any
                            // list to getValueList.
                            if(!parm.isList)
                            if(!parm.isBool&&!parm.isInt)
                            getValueStr(parm);
                            else
                            getValueType(parm);
                            else
                            getValueList(parm);
      // Keyword parameters are never added to posParm; the value rule called above continues to
      // the next parameter itself.
      break;
    default:
      jj_la1[6] = jj_gen;
      switch ((jj_ntk==-1)?jj_ntk_f():jj_ntk) {
      case PARM_SPACES:
        jj_consume_token(PARM_SPACES);
        break;
      default:
        jj_la1[7] = jj_gen;
        ;
      }
      switch ((jj_ntk==-1)?jj_ntk_f():jj_ntk) {
      case EOH:
        jj_consume_token(EOH);
                                                                                                // Positional parameters are added in header order
                                                                                                // and get no default value.
                                                                                                macro.posParm.add(parm);
        break;
      case PARM_COMMA:
        jj_consume_token(PARM_COMMA);
                                                                                                macro.posParm.add(parm);
        // Each comma adds one level of recursion, so call depth grows with the number of
        // parameters.
        getParm();
        break;
      default:
        jj_la1[8] = jj_gen;
        jj_consume_token(-1);
        throw new ParseException();
      }
      break;
    }
  }

  /**
   * Consumes the opening square bracket of a list default and appends "[". For string lists, '['
   * is pushed so getValueStr knows when the outer list closes; int and bool lists do not use the
   * stack, because getValueType handles their closing bracket.
   */
  final public void getValueList(DVMacroParm parm) throws ParseException, ScriptException { Token token;
    switch ((jj_ntk==-1)?jj_ntk_f():jj_ntk) {
    case VALUE_SPACES:
      jj_consume_token(VALUE_SPACES);
      break;
    default:
      jj_la1[9] = jj_gen;
      ;
    }
    jj_consume_token(VALUE_OS);
                    parm.defaultValue=parm.defaultValue+"[";
    if(!parm.isBool&&!parm.isInt){
                    nestStack.push('[');
                    getValueStr(parm);
                    }
 else getValueType(parm);
  }

  /**
   * Reads an int or bool default, either a single value or a comma-separated list; listSize counts
   * the list's elements.
   */
  final public void getValueType(DVMacroParm parm) throws ParseException, ScriptException { Token integer,bool; int listSize=0;

    label_1:
    while (true) {
    switch ((jj_ntk==-1)?jj_ntk_f():jj_ntk) {
    case VALUE_SPACES:
      jj_consume_token(VALUE_SPACES);
      break;
    default:
      jj_la1[10] = jj_gen;
      ;
    }
      switch ((jj_ntk==-1)?jj_ntk_f():jj_ntk) {
      case VALUE_BOOL:
        bool = jj_consume_token(VALUE_BOOL);
                                                // The value's kind must match the declared type,
                                                // e.g. an integer given for a bool parameter is
                                                // reported as invalid.
                                                if(!parm.isBool) {
        processInvalid(bool);
        }
        String boolStr = bool.image.toLowerCase();
        // yes and no become true and false; any other bool image is appended lowercased, e.g.
        // "TRUE" becomes "true".
        if (boolStr.equals("yes"))
            parm.defaultValue=parm.defaultValue+"true";
        else if (boolStr.equals("no"))
            parm.defaultValue=parm.defaultValue+"false";
        else parm.defaultValue = parm.defaultValue + boolStr;
        break;
      case VALUE_INT:
        integer = jj_consume_token(VALUE_INT);
                                                                                    if(!parm.isInt) {
                                 processInvalid(integer);
        }
                                                                                    parm.defaultValue=parm.defaultValue+integer.image;
        break;
      default:
        jj_la1[11] = jj_gen;
        jj_consume_token(-1);
        throw new ParseException();
      }
      switch ((jj_ntk==-1)?jj_ntk_f():jj_ntk) {
      case VALUE_SPACES:
        jj_consume_token(VALUE_SPACES);
        break;
      default:
        jj_la1[12] = jj_gen;
        ;
      }
      switch ((jj_ntk==-1)?jj_ntk_f():jj_ntk) {
      case EOH:
        jj_consume_token(EOH);
                                                                                      // End of header inside a list means the list was
                                                                                      // never closed; a scalar default is finished with
                                                                                      // ";".
                                                                                      if(parm.isList) error("End of header encountered with an uncompleted boolean/integer list");
                                     parm.defaultValue=parm.defaultValue+";";
        return;
      case VALUE_CS:
        jj_consume_token(VALUE_CS);
                                                           if(!parm.isList) {
                                         processInvalid(token);

        }
                                     parm.defaultValue=parm.defaultValue+"]";
                                                                         // Commas count the earlier elements and the closing
                                                                         // bracket counts the last one, e.g. [1,2,3] gives 2
                                                                         // + 1 = 3.
                                                                         listSize++;
                        if(parm.minListSize!=null) {
                           // With a maximum, the size must lie in the inclusive range, e.g. min 2
                           // and max 4 reject 5; without one, the size must equal minListSize
                           // exactly.
                           if(parm.maxListSize!=null&&(listSize<parm.minListSize||listSize>parm.maxListSize))
                                     error("List size [%d] for parameter [%s] in macro header is out of range - range is [%d-%d]",listSize,parm.name,parm.minListSize,parm.maxListSize);
                           if(parm.maxListSize==null&&listSize!=parm.minListSize)
                                     error("List size [%d] for parameter [%s] in macro header is incorrect - correct size is [%d]",listSize,parm.name,parm.minListSize);
                        }
        // After the closing bracket, endList accepts only a comma or end of header.
        endList(parm);
        return;
      case VALUE_COMMA:
        jj_consume_token(VALUE_COMMA);
                                                                                  // Inside a list a comma separates elements; for a
                                                                                  // scalar it ends the keyword and moves on to the
                                                                                  // next parameter.
                                                                                  if(parm.isList) {
                                                parm.defaultValue=parm.defaultValue+",";
                                                                           listSize++;
                                                     }
                                                     else {
                                                        parm.defaultValue=parm.defaultValue+";";
                                                        getParm();
                                                        return;
                                                     }
        break;
      default:
        jj_la1[13] = jj_gen;
        jj_consume_token(-1);
        throw new ParseException();
      }
      // Loops again only if another value token follows; any other token ends the loop and the
      // method.
      switch ((jj_ntk==-1)?jj_ntk_f():jj_ntk) {
      case VALUE_BOOL:
      case VALUE_SPACES:
      case VALUE_INT:
        ;
        break;
      default:
        jj_la1[14] = jj_gen;
        break label_1;
      }
    }
  }

  /**
   * Collects raw value text until a top-level comma, the list's closing bracket or end of header,
   * tracking bracket nesting on nestStack; each finished element is escaped, wrapped in double
   * quotes and appended to defaultValue.
   */
  final public void getValueStr(DVMacroParm parm) throws ParseException, ScriptException { Token token;
  // value holds the raw text of the current element and newValue its quoted output form.
  String value="";
  String newValue="";
  // false once a quoted string was read; such values are not expanded as lists
  boolean isStr=true;
  int listSize=0;

    label_2:
    while (true) {
      switch ((jj_ntk==-1)?jj_ntk_f():jj_ntk) {
      case EOH:
        jj_consume_token(EOH);
        // An unclosed bracket is reported by mapping its position in "([{" to the closer in ")]}",
        // e.g. '(' to ')'.
        if(nestStack.size()>0) error("Missing bracket '%s' at end of macro header",")]}".charAt("([{".indexOf(nestStack.pop())));
        // Backslashes are escaped before quotes so the added escapes are not doubled, e.g. a"b
        // becomes "a\"b".
        parm.defaultValue=parm.defaultValue+"\""+value.strip().replace("\\","\\\\").replace("\"","\\\"").replace("\'","\\\'")+"\";";
        return;
      case VALUE_BOOL:
      case VALUE_SPACES:
      case VALUE_INT:
      case VALUE_DATA:
        switch ((jj_ntk==-1)?jj_ntk_f():jj_ntk) {
        case VALUE_BOOL:
          token = jj_consume_token(VALUE_BOOL);
                                  value=value+token.image;
          break;
        case VALUE_SPACES:
          token = jj_consume_token(VALUE_SPACES);
                                  value=value+token.image;
          break;
        case VALUE_INT:
          token = jj_consume_token(VALUE_INT);
                                  value=value+token.image;
          break;
        case VALUE_DATA:
          token = jj_consume_token(VALUE_DATA);
                                  value=value+token.image;
          break;
        default:
          jj_la1[15] = jj_gen;
          jj_consume_token(-1);
          throw new ParseException();
        }
        break;
      case VALUE_OR:
      case VALUE_OS:
      case VALUE_OC:
        switch ((jj_ntk==-1)?jj_ntk_f():jj_ntk) {
        case VALUE_OR:
          token = jj_consume_token(VALUE_OR);
                                  value=value+token.image;
        // Opening brackets stay in the text and are pushed, so commas nested inside them do not
        // end the value.
        nestStack.push(token.image.charAt(0));
          break;
        case VALUE_OS:
          token = jj_consume_token(VALUE_OS);
                                  value=value+token.image;
        nestStack.push(token.image.charAt(0));
          break;
        case VALUE_OC:
          token = jj_consume_token(VALUE_OC);
                                  value=value+token.image;
        nestStack.push(token.image.charAt(0));
          break;
        default:
          jj_la1[16] = jj_gen;
          jj_consume_token(-1);
          throw new ParseException();
        }
        break;
      case VALUE_CR:
      case VALUE_CC:
        switch ((jj_ntk==-1)?jj_ntk_f():jj_ntk) {
        case VALUE_CR:
          token = jj_consume_token(VALUE_CR);
                                  value=value+token.image;
          break;
        case VALUE_CC:
          token = jj_consume_token(VALUE_CC);
                                  value=value+token.image;
          break;
        default:
          jj_la1[17] = jj_gen;
          jj_consume_token(-1);
          throw new ParseException();
        }
        // Only '(' and '{' may match here. A ']' is handled by VALUE_CS, so a '[' on top of the
        // stack is reported as a mismatch for ')' or '}'.
        if(nestStack.isEmpty()) error("Extra bracket '%s' found at position %d",token.image,token.beginColumn);
        // The pop comes only after the empty check above, so it cannot fail on an empty stack.
        char topChar = nestStack.pop();
        char thisChar = token.image.charAt(0);
        if((topChar=='('&&thisChar==')')||(topChar=='{'&&thisChar=='}')) ;
        else error("Bracket mismatch - bracket '%c' at position [%d] does not match bracket '%c'",thisChar,token.beginColumn,topChar);
        break;
      case VALUE_DQNDL:
                                   String tempValue;
        token = jj_consume_token(VALUE_DQNDL);
                                 // VALUE_DQNDL is sliced from its third character to one before its
                                 // last, so its first two characters and its final one are
                                 // dropped. The text then has the escape replacements applied, and
                                 // isStr is cleared so a list value is not split by
                                 // DVUtil.expandList.
                                 tempValue=token.image.substring(2,token.image.length()-1).replace("\\\\","\\").replace("\\\"","\"").replace("\\\'","'");
                                 value=value+tempValue;
                                 isStr=false;
        break;
      case VALUE_DQSTR:
        token = jj_consume_token(VALUE_DQSTR);
                                 // Quoted strings are appended with their escape sequences turned
                                 // back into characters; isStr stays true, so a list value can
                                 // still be split.
                                 value=value+token.image.replace("\\\\","\\").replace("\\\"","\"").replace("\\\'","'");
        break;
      case VALUE_SQSTR:
        token = jj_consume_token(VALUE_SQSTR);
                                 value=value+token.image.replace("\\\\","\\").replace("\\\"","\"").replace("\\\'","'");
        break;
      case VALUE_CS:
                               String vals[];
        token = jj_consume_token(VALUE_CS);
                                                                 // A ']' with nothing open is an error; otherwise it
                                                                 // closes the top bracket.
                                                                 if(nestStack.isEmpty()) error("Unmatched square bracket ']' found at position[%d]",token.beginColumn);
        nestStack.pop();
                                         // The element ends only for a list parameter when this
                                         // bracket empties the stack, which is the '[' pushed by
                                         // getValueList.
                                         if(parm.isList&&nestStack.size()==0){
                                        if(isStr){
                                       value=value.strip().replace("\\","\\\\").replace("\"","\\\"").replace("\'","\\\'");
                                        // Each element returned by DVUtil.expandList is wrapped in
                                        // double quotes and counted, and the last also gets the
                                        // closing "]", e.g. two elements a and b give "a","b"].
                                        vals=DVUtil.expandList(value);
                                        newValue="";
                                        for(int i=0;i<vals.length-1;i++){
                                           newValue=newValue+(newValue.isEmpty()?"":",")+"\""+vals[i]+"\"";
                                           listSize++;}
                                       newValue=newValue+(newValue.isEmpty()?"":",")+"\""+vals[vals.length-1]+"\"]";
                                        listSize++;
                                        }
                                        else{
                                        listSize++;
                                        // Text containing a VALUE_DQNDL string is not expanded and
                                        // counts as one element.
                                        tempValue=value.strip().replace("\\","\\\\").replace("\"","\\\"").replace("\'","\\\'");
                                        newValue="\""+tempValue+"\"]";
                                        }
                                                                          parm.defaultValue=parm.defaultValue+newValue;
               int ncol=parm.defaultValue.length();

                                       // A list whose only element is empty, ending in [""], is
                                       // rewritten to [] and flagged defaultValueEmpty, and its
                                       // size is not checked; e.g. "tags=[\"\"]" becomes
                                       // "tags=[]".
                                       if(parm.defaultValue.substring(ncol-4).equals("[\"\"]")&&isStr)
                                       {
                                       parm.defaultValue=parm.defaultValue.substring(0,ncol-4)+"[]";
                                       parm.defaultValueEmpty=true;
                                       }

                                        else if(parm.minListSize!=null) {
                                                                         // Same inclusive-range or exact-size rule as for int
                                                                         // and bool lists.
                                                                         if(parm.maxListSize!=null&&(listSize<parm.minListSize||listSize>parm.maxListSize))
                                                                                                    error("List size [%d] for parameter [%s] in macro header is out of range - range is [%d-%d]",listSize,parm.name,parm.minListSize,parm.maxListSize);
                                          if(parm.maxListSize==null&&listSize!=parm.minListSize)
                                                                                                    error("List size [%d] for parameter [%s] in macro header is incorrect - correct size is [%d]",listSize,parm.name,parm.minListSize);


                                        }
        endList(parm);
        return;

                                         }
 else value=value+token.image;
        break;
      case VALUE_COMMA:
        token = jj_consume_token(VALUE_COMMA);
                                 // A comma ends the current element when it is at top level, or
                                 // directly inside the list brackets of a list parameter; deeper
                                 // commas stay in the text.
                                 if(nestStack.size()==0||parm.isList&&nestStack.size()==1) {
                                        if(isStr){
                                        value=value.strip().replace("\\","\\\\").replace("\"","\\\"").replace("\'","\\\'");
                                        vals=DVUtil.expandList(value);
                                        newValue="";
                                        for(int i=0;i<vals.length-1;i++){
                                          newValue=newValue+(newValue.isEmpty()?"":",")+"\""+vals[i]+"\"";
                                          listSize++;
                                        }
                                        newValue=newValue+(newValue.isEmpty()?"":",")+"\""+vals[vals.length-1]+"\"";
                                        listSize++;
                                        }
                                        else{
                                        listSize++;
                                        tempValue=value.strip().replace("\\","\\\\").replace("\"","\\\"").replace("\'","\\\'");
                                        newValue="\""+tempValue+"\"";
                                        }
                                                                          parm.defaultValue=parm.defaultValue+newValue;
        }
        // A top-level comma ends the keyword parameter; inside a list the element is followed by
        // "," and value is cleared for the next element.
        if(nestStack.size()==0) {
           parm.defaultValue=parm.defaultValue+";";
           getParm(); return;
        }
        else {
          parm.defaultValue=parm.defaultValue+",";
          value="";
        }
        break;
      default:
        jj_la1[19] = jj_gen;
        jj_consume_token(-1);
        throw new ParseException();
      }
      // Loops again while the next token is a value token; any other token ends the method.
      switch ((jj_ntk==-1)?jj_ntk_f():jj_ntk) {
      case EOH:
      case VALUE_BOOL:
      case VALUE_SPACES:
      case VALUE_INT:
      case VALUE_DQNDL:
      case VALUE_SQSTR:
      case VALUE_DQSTR:
      case VALUE_OR:
      case VALUE_CR:
      case VALUE_OS:
      case VALUE_CS:
      case VALUE_OC:
      case VALUE_CC:
      case VALUE_COMMA:
      case VALUE_DATA:
        ;
        break;
      default:
        jj_la1[20] = jj_gen;
        break label_2;
      }
    }
  }

  /**
   * Finishes a parameter after a list's closing bracket: a comma moves on to the next parameter
   * and end of header stops, and both add the ";" terminator.
   */
  final public void endList(DVMacroParm parm) throws ParseException, ScriptException {
    switch ((jj_ntk==-1)?jj_ntk_f():jj_ntk) {
    case VALUE_COMMA:
      jj_consume_token(VALUE_COMMA);
                                 parm.defaultValue=parm.defaultValue+";";
                                 getParm();
      break;
    case EOH:
      jj_consume_token(EOH);
                                 parm.defaultValue=parm.defaultValue+";";
      break;
    default:
      jj_la1[21] = jj_gen;
      jj_consume_token(-1);
      throw new ParseException();
    }
  }

  /**
   * Reports the offending token's image and its begin column.
   */
  final public void processInvalid(Token token) throws ParseException, ScriptException {
        error(String.format("Invalid character '%s' found at position [%d]",token.image,token.beginColumn));
  }

  /**
   * Only the first failure is formatted and kept in permError; later calls rethrow that same
   * message, so the earliest error is the one reported.
   */
  final public void error(String fmt, Object... parms) throws ParseException, ScriptException {
    if(macro.permError==null) macro.permError=String.format(fmt,parms);
    throw new ScriptException(macro.permError);
  }

  /** Generated Token Manager. */
  public DVMacroHeaderParserTokenManager token_source;
  /**
   * Character stream feeding the token manager; not set by the constructor that takes a token
   * manager.
   */
  SimpleCharStream jj_input_stream;
  /** Current token. */
  public Token token;
  /** Next token. */
  public Token jj_nt;
  /**
   * Kind of the next token, or -1 when it has not been looked up since the last advance.
   */
  private int jj_ntk;
  /**
   * Counts consumed tokens; jj_la1 slots equal to it mark choice points tried at the current
   * position.
   */
  private int jj_gen;
  /**
   * One slot per choice point, holding the jj_gen value when that point last fell to its default
   * case.
   */
  final private int[] jj_la1 = new int[22];
  static private int[] jj_la1_0;
  static {
      jj_la1_init_0();
   }
   private static void jj_la1_init_0() {
      // One bit mask per choice point, where bit j set means token kind j was acceptable there.
      jj_la1_0 = new int[] {0x400,0x304,0xc0,0xc0,0x3800,0x3800,0x4000,0x400,0x8004,0x40000,0x40000,0xa0000,0x40000,0x24000004,0xe0000,0x400e0000,0xa800000,0x11000000,0x600000,0x7ffe0004,0x7ffe0004,0x20000004,};
   }

  /** Constructor with InputStream. */
  public DVMacroHeaderParser(InputStream stream) {
     this(stream, null);
  }
  /** Constructor with InputStream and supplied encoding */
  public DVMacroHeaderParser(InputStream stream, String encoding) {
    // An unsupported encoding name is rethrown as an unchecked exception carrying the same
    // message.
    try { jj_input_stream = new SimpleCharStream(stream, encoding, 1, 1); } catch(UnsupportedEncodingException e) { throw new RuntimeException(e.getMessage()); }
    token_source = new DVMacroHeaderParserTokenManager(jj_input_stream);
    token = new Token();
    jj_ntk = -1;
    jj_gen = 0;
    // -1 never equals jj_gen, so no choice point counts as tried before parsing starts.
    for (int i = 0; i < 22; i++) jj_la1[i] = -1;
  }

  /** Reinitialise. */
  public void ReInit(InputStream stream) {
     ReInit(stream, null);
  }
  /** Reinitialise. */
  public void ReInit(InputStream stream, String encoding) {
    try { jj_input_stream.ReInit(stream, encoding, 1, 1); } catch(UnsupportedEncodingException e) { throw new RuntimeException(e.getMessage()); }
    token_source.ReInit(jj_input_stream);
    token = new Token();
    jj_ntk = -1;
    jj_gen = 0;
    for (int i = 0; i < 22; i++) jj_la1[i] = -1;
  }

  /** Constructor. */
  public DVMacroHeaderParser(Reader stream) {
    jj_input_stream = new SimpleCharStream(stream, 1, 1);
    token_source = new DVMacroHeaderParserTokenManager(jj_input_stream);
    token = new Token();
    jj_ntk = -1;
    jj_gen = 0;
    for (int i = 0; i < 22; i++) jj_la1[i] = -1;
  }

  /** Reinitialise. */
  public void ReInit(Reader stream) {
    // Reuses the existing stream and token manager when present, creating them only if missing.
    if (jj_input_stream == null) {
      jj_input_stream = new SimpleCharStream(stream, 1, 1);
    } else {
      jj_input_stream.ReInit(stream, 1, 1);
    }
    if (token_source == null) {
      token_source = new DVMacroHeaderParserTokenManager(jj_input_stream);
    }

    token_source.ReInit(jj_input_stream);
    token = new Token();
    jj_ntk = -1;
    jj_gen = 0;
    for (int i = 0; i < 22; i++) jj_la1[i] = -1;
  }

  /** Constructor with generated Token Manager. */
  public DVMacroHeaderParser(DVMacroHeaderParserTokenManager tm) {
    token_source = tm;
    token = new Token();
    jj_ntk = -1;
    jj_gen = 0;
    for (int i = 0; i < 22; i++) jj_la1[i] = -1;
  }

  /** Reinitialise. */
  public void ReInit(DVMacroHeaderParserTokenManager tm) {
    token_source = tm;
    token = new Token();
    jj_ntk = -1;
    jj_gen = 0;
    for (int i = 0; i < 22; i++) jj_la1[i] = -1;
  }

  /**
   * Advances to the next token, reusing the lookahead chain if it is already fetched; on a kind
   * mismatch it restores the previous token and throws, recording the expected kind.
   */
  final private Token jj_consume_token(int kind) throws ParseException {
    Token oldToken;
    if ((oldToken = token).next != null) token = token.next;
    else token = token.next = token_source.getNextToken();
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
   * Advances one token without checking its kind.
   */
  final public Token getNextToken() {
    if (token.next != null) token = token.next;
    else token = token.next = token_source.getNextToken();
    jj_ntk = -1;
    jj_gen++;
    return token;
  }

  /**
   * Returns the token index steps ahead without moving; index 0 is the current token, and missing
   * tokens are fetched into the chain.
   */
  final public Token getToken(int index) {
    Token t = token;
    for (int i = 0; i < index; i++) {
      if (t.next != null) t = t.next;
      else t = t.next = token_source.getNextToken();
    }
    return t;
  }

  /**
   * Peeks the next token, fetching it into the chain if absent, and caches its kind in jj_ntk.
   */
  final private int jj_ntk_f() {
    if ((jj_nt=token.next) == null)
      return (jj_ntk = (token.next=token_source.getNextToken()).kind);
    else
      return (jj_ntk = jj_nt.kind);
  }

  private List jj_expentries = new ArrayList();
  private int[] jj_expentry;
  private int jj_kind = -1;
  private boolean trace_enabled;

  /** Generate ParseException. */
  public ParseException generateParseException() {
    // Expected kinds are the kind that failed to consume plus every bit from choice points whose
    // jj_la1 equals jj_gen, each becoming one single-token sequence.
    jj_expentries.clear();
    boolean[] la1tokens = new boolean[32];
    if (jj_kind >= 0) {
      la1tokens[jj_kind] = true;
      jj_kind = -1;
    }
    for (int i = 0; i < 22; i++) {
      if (jj_la1[i] == jj_gen) {
        for (int j = 0; j < 32; j++) {
          if ((jj_la1_0[i] & (1<<j)) != 0) {
            la1tokens[j] = true;
          }
        }
      }
    }
    for (int i = 0; i < 32; i++) {
      if (la1tokens[i]) {
        jj_expentry = new int[1];
        jj_expentry[0] = i;
        jj_expentries.add(jj_expentry);
      }
    }
    int[][] exptokseq = new int[jj_expentries.size()][];
    for (int i = 0; i < jj_expentries.size(); i++) {
      exptokseq[i] = (int[])jj_expentries.get(i);
    }
    return new ParseException(token, exptokseq, tokenImage);
  }

  /** Trace enabled. */
  final public boolean trace_enabled() {
    return trace_enabled;
  }

  /** Enable tracing. */
  final public void enable_tracing() {
  }

  /** Disable tracing. */
  final public void disable_tracing() {
  }


}
