package framework;

/** RegularExpression Id. */
public interface DVMacroInlineParserConstants {

  /** End of File. */
  int EOF = 0;
  /** RegularExpression Id. */
  int START_COMM = 1;
  /** RegularExpression Id. */
  int VAR = 2;
  /** RegularExpression Id. */
  int SQ = 3;
  /** RegularExpression Id. */
  int DQ = 4;
  /** RegularExpression Id. */
  int ESC = 5;
  /** RegularExpression Id. */
  int BSL = 6;
  /** RegularExpression Id. */
  int DANY = 7;
  /** RegularExpression Id. */
  int LABEL_BLANKS = 8;
  /** RegularExpression Id. */
  int LABEL = 9;
  /** RegularExpression Id. */
  int OPCODE_BLANKS = 10;
  /** RegularExpression Id. */
  int OPCODE = 11;
  /** RegularExpression Id. */
  int PARMS = 12;
  /** RegularExpression Id. */
  int EANY = 13;

  /** Lexical state. */
  int DEFAULT = 0;
  /** Lexical state. */
  int OPCODE_STATE = 1;
  /** Lexical state. */
  int PARMS_STATE = 2;
  /** Lexical state. */
  int COMM_STATE = 3;
  /** Lexical state. */
  int DQ_STATE = 4;
  /** Lexical state. */
  int SQ_STATE = 5;
  /** Lexical state. */
  int ERROR_STATE = 6;

  /** Literal token values. */
  String[] tokenImage = {
    "<EOF>",
    "<START_COMM>",
    "<VAR>",
    "<SQ>",
    "<DQ>",
    "<ESC>",
    "<BSL>",
    "<DANY>",
    "<LABEL_BLANKS>",
    "<LABEL>",
    "<OPCODE_BLANKS>",
    "<OPCODE>",
    "<PARMS>",
    "<EANY>",
  };

}
