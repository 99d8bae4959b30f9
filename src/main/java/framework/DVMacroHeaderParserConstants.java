package framework;

/** RegularExpression Id. */
public interface DVMacroHeaderParserConstants {

  /** End of File. */
  int EOF = 0;
  /** RegularExpression Id. */
  int EOH = 2;
  /** RegularExpression Id. */
  int START = 3;
  /** RegularExpression Id. */
  int START_SPACES = 4;
  /** RegularExpression Id. */
  int START_NAME = 5;
  /** RegularExpression Id. */
  int PARM_INT = 6;
  /** RegularExpression Id. */
  int PARM_BOOL = 7;
  /** RegularExpression Id. */
  int PARM_OPT = 8;
  /** RegularExpression Id. */
  int PARM_NAME = 9;
  /** RegularExpression Id. */
  int PARM_SPACES = 10;
  /** RegularExpression Id. */
  int PARM_LIST = 11;
  /** RegularExpression Id. */
  int PARM_NLIST = 12;
  /** RegularExpression Id. */
  int PARM_NLISTN = 13;
  /** RegularExpression Id. */
  int PARM_KEY = 14;
  /** RegularExpression Id. */
  int PARM_COMMA = 15;
  /** RegularExpression Id. */
  int LISTN = 16;
  /** RegularExpression Id. */
  int VALUE_BOOL = 17;
  /** RegularExpression Id. */
  int VALUE_SPACES = 18;
  /** RegularExpression Id. */
  int VALUE_INT = 19;
  /** RegularExpression Id. */
  int VALUE_DQNDL = 20;
  /** RegularExpression Id. */
  int VALUE_SQSTR = 21;
  /** RegularExpression Id. */
  int VALUE_DQSTR = 22;
  /** RegularExpression Id. */
  int VALUE_OR = 23;
  /** RegularExpression Id. */
  int VALUE_CR = 24;
  /** RegularExpression Id. */
  int VALUE_OS = 25;
  /** RegularExpression Id. */
  int VALUE_CS = 26;
  /** RegularExpression Id. */
  int VALUE_OC = 27;
  /** RegularExpression Id. */
  int VALUE_CC = 28;
  /** RegularExpression Id. */
  int VALUE_COMMA = 29;
  /** RegularExpression Id. */
  int VALUE_DATA = 30;
  /** RegularExpression Id. */
  int INVALID = 31;

  /** Lexical state. */
  int PARM_STATE = 0;
  /** Lexical state. */
  int PVALUE_STATE = 1;
  /** Lexical state. */
  int DEFAULT = 2;

  /** Literal token values. */
  String[] tokenImage = {
    "<EOF>",
    "<token of kind 1>",
    "<EOH>",
    "\"//MACRO\"",
    "<START_SPACES>",
    "<START_NAME>",
    "\"{integer}\"",
    "\"{boolean}\"",
    "<PARM_OPT>",
    "<PARM_NAME>",
    "<PARM_SPACES>",
    "<PARM_LIST>",
    "<PARM_NLIST>",
    "<PARM_NLISTN>",
    "\"=\"",
    "\",\"",
    "<LISTN>",
    "<VALUE_BOOL>",
    "<VALUE_SPACES>",
    "<VALUE_INT>",
    "<VALUE_DQNDL>",
    "<VALUE_SQSTR>",
    "<VALUE_DQSTR>",
    "\"(\"",
    "\")\"",
    "\"[\"",
    "\"]\"",
    "\"{\"",
    "\"}\"",
    "\",\"",
    "<VALUE_DATA>",
    "<INVALID>",
  };

}
