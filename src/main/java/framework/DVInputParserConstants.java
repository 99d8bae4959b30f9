/*
 * Shared numbering for the input lexer and parser. The int constants in the first group are token
 * kinds. The second group are lexical state numbers, a separate numbering, so DEFAULT and EOF can
 * both be 0. tokenImage gives the display text for each token kind.
 */
package framework;

public interface DVInputParserConstants {

  /**
   * Each token kind value is also its index into tokenImage.
   */
  int EOF = 0;
  int LABEL = 1;
  int LABEL_SPACES = 2;
  int OPCODE = 3;
  int OPCODE_SPACES = 4;
  int UPLUS = 5;
  int UMINUS = 6;
  int BNOT = 7;
  int LNOT = 8;
  int BASESYMBOL = 9;
  int QSYMBOL = 10;
  int SYMBOL = 11;
  int LENGTH = 12;
  int REPL = 13;
  int SIZE = 14;
  int COUNTER = 15;
  int FLOAT = 16;
  int INTEGER = 17;
  int BIN = 18;
  int HEX = 19;
  int CHAR = 20;
  int STRING = 21;
  int LPAREN = 22;
  int LETTER = 23;
  int BINDIGIT = 24;
  int DIGIT = 25;
  int HEXDIGIT = 26;
  int SINGLECHARDQ = 27;
  int SINGLECHARSQ = 28;
  int KEY = 29;
  int POWER = 30;
  int MULTIPLY = 31;
  int DIVIDE = 32;
  int REMINDER = 33;
  int PLUS = 34;
  int MINUS = 35;
  int SHIFTLEFT = 36;
  int SHIFTRIGHT = 37;
  int GT = 38;
  int LT = 39;
  int GE = 40;
  int LE = 41;
  int EQ = 42;
  int NE = 43;
  int BAND = 44;
  int BXOR = 45;
  int BOR = 46;
  int LAND = 47;
  int LOR = 48;
  int LSQUARE = 49;
  int RSQUARE = 50;
  int COMMA = 51;
  int RPAREN = 52;
  /**
   * The MACRO_ kinds, 53 to 67, cover the tokens of macro invocation text.
   */
  int MACRO_KEYWORD = 53;
  int MACRO_BOOL = 54;
  int MACRO_INT = 55;
  int MACRO_DQNDL = 56;
  int MACRO_SQSTR = 57;
  int MACRO_DQSTR = 58;
  int MACRO_OR = 59;
  int MACRO_CR = 60;
  int MACRO_OS = 61;
  int MACRO_CS = 62;
  int MACRO_OC = 63;
  int MACRO_CC = 64;
  int MACRO_COMMA = 65;
  int MACRO_DATA = 66;
  int MACRO_SPACES = 67;
  /**
   * Kinds 68 and 69 have no named constant here, but tokenImage still has entries for them, so
   * INVALID_CHAR's text is at index 70.
   */
  int INVALID_CHAR = 70;

  /**
   * Lexical states run from 0 to 25; they select which token rules apply and are never used to
   * index tokenImage.
   */
  int DEFAULT = 0;
  int OPCODE_STATE = 1;
  int OPCODE_PARM_STATE = 2;
  int PARM_EXPR_START_STATE = 3;
  int KEYP_EXPR_START_STATE = 4;
  int PARM_EXPR_UNARY_STATE = 5;
  int PARM_EXPR_UNARY_NEST_STATE = 6;
  int KEYP_EXPR_UNARY_STATE = 7;
  int KEYP_EXPR_UNARY_NEST_STATE = 8;
  int SUBP_EXPR_UNARY_STATE = 9;
  int SUBP_EXPR_UNARY_NEST_STATE = 10;
  int PARM_EXPR_VALUE_STATE = 11;
  int PARM_EXPR_VALUE_NEST_STATE = 12;
  int KEYP_EXPR_VALUE_STATE = 13;
  int KEYP_EXPR_VALUE_NEST_STATE = 14;
  int SUBP_EXPR_VALUE_STATE = 15;
  int SUBP_EXPR_VALUE_NEST_STATE = 16;
  int PARM_EXPR_BINARY_STATE = 17;
  int PARM_EXPR_BINARY_NEST_STATE = 18;
  int KEYP_EXPR_BINARY_STATE = 19;
  int KEYP_EXPR_BINARY_NEST_STATE = 20;
  int SUBP_EXPR_BINARY_STATE = 21;
  int SUBP_EXPR_BINARY_NEST_STATE = 22;
  int SUBP_EXPR_START_STATE = 23;
  int PARM_EXPR_END_STATE = 24;
  int MACRO_STATE = 25;

  /**
   * Holds 71 entries, for kinds 0 through 70. Several kinds share the same text, such as UPLUS and
   * PLUS ("+") or LPAREN and MACRO_OR ("("), so the text alone does not identify a kind.
   */
  String[] tokenImage = {
    "<EOF>",
    "<LABEL>",
    "<LABEL_SPACES>",
    "<OPCODE>",
    "<OPCODE_SPACES>",
    "\"+\"",
    "\"-\"",
    "\"~\"",
    "\"!\"",
    "<BASESYMBOL>",
    "<QSYMBOL>",
    "<SYMBOL>",
    "<LENGTH>",
    "<REPL>",
    "<SIZE>",
    "<COUNTER>",
    "<FLOAT>",
    "<INTEGER>",
    "<BIN>",
    "<HEX>",
    "<CHAR>",
    "<STRING>",
    "\"(\"",
    "<LETTER>",
    "<BINDIGIT>",
    "<DIGIT>",
    "<HEXDIGIT>",
    "<SINGLECHARDQ>",
    "<SINGLECHARSQ>",
    "<KEY>",
    "\"**\"",
    "\"*\"",
    "\"/\"",
    "\"%\"",
    "\"+\"",
    "\"-\"",
    "\"<<\"",
    "\">>\"",
    "\">\"",
    "\"<\"",
    "\">=\"",
    "\"<=\"",
    "\"==\"",
    "\"!=\"",
    "\"&\"",
    "\"^\"",
    "\"|\"",
    "\"&&\"",
    "\"||\"",
    "\"[\"",
    "\"]\"",
    "\",\"",
    "\")\"",
    "<MACRO_KEYWORD>",
    "<MACRO_BOOL>",
    "<MACRO_INT>",
    "<MACRO_DQNDL>",
    "<MACRO_SQSTR>",
    "<MACRO_DQSTR>",
    "\"(\"",
    "\")\"",
    "\"[\"",
    "\"]\"",
    "\"{\"",
    "\"}\"",
    "\",\"",
    "<MACRO_DATA>",
    "<MACRO_SPACES>",
    "<token of kind 68>",
    "\"\\n\"",
    "<INVALID_CHAR>",
  };

}
