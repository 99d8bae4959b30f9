/*
 * Splits one macro source line into four text slots, rewriting quotes, backslashes, escapes and
 * variable references so each slot reads as the body of a double-quoted string, with variables
 * joined in by +. start() pulls tokens from the token manager in a loop and appends each token's
 * text to retString[ndx]; ndx moves when blank-run and comment-start tokens are seen. A quote
 * token hands control to processSQ or processDQ, which consume tokens up to the matching quote and
 * call processVar and processEsc for the tokens inside. Callers construct or ReInit the parser,
 * call start(), then read retString and error.
 */
package framework;

public class DVMacroInlineParser implements DVMacroInlineParserConstants {
    /**
     * LABEL, OPCODE and PARMS text always goes to slots 0, 1 and 2; all other text goes to slot
     * ndx. ReInit does not clear the slots, so a reused parser appends to the previous line's
     * text.
     */
    protected String[] retString = new String[] { "", "", "", "" };
    /**
     * Stays empty unless a quote opened while ndx is below 3 reaches end of input unclosed. ReInit
     * does not reset it.
     */
    protected String error = "";
    /**
     * LABEL_BLANKS sets it to 1, OPCODE_BLANKS to 2, and START_COMM to 3 or lower; it keeps its
     * value until the next such token.
     */
    private int ndx = 0;

  /**
   * Loops until EOF or a token kind outside the thirteen it handles. An unexpected kind at the top
   * of an iteration goes to jj_consume_token(-1), which never matches and so throws a
   * ParseException listing the expected kinds.
   */
  final public void start() throws ParseException {
    label_1:
    while (true) {
      switch ((jj_ntk == -1) ? jj_ntk_f() : jj_ntk) {
      case EOF:
        jj_consume_token(EOF);
        break label_1;
      case START_COMM:
        Token t = jj_consume_token(START_COMM);
            ndx = 3;
            // The comment slot is only lowered when no label, opcode or parms text exists yet:
            // column 1 selects slot 0 and columns 2 to 12 select slot 1. For example, beginColumn
            // 8 with the first three slots empty gives ndx 1, and beginColumn 20 keeps 3.
            if (retString[0].equals("") && retString[1].equals("") && retString[2].equals("")) {
                if (t.beginColumn == 1) {
                    ndx = 0;
                } else if (t.beginColumn <= 12) {
                    ndx = 1;
                }
            }
            // Text that follows the comment start lands in the same slot, because ndx only changes
            // on a blank-run or comment-start token.
            retString[ndx] += t.image;
        break;
      case VAR:
        t = jj_consume_token(VAR);
            processVar(t);
        break;
      case SQ:
        t = jj_consume_token(SQ);
            processSQ(t);
        break;
      case DQ:
        t = jj_consume_token(DQ);
            processDQ(t);
        break;
      case ESC:
        t = jj_consume_token(ESC);
            processEsc(t);
        break;
      case BSL:
        t = jj_consume_token(BSL);
            // A bare backslash becomes two backslash characters in the slot.
            retString[ndx] += "\\\\";
        break;
      case DANY:
        t = jj_consume_token(DANY);
            retString[ndx] += t.image;
        break;
      case LABEL_BLANKS:
        t = jj_consume_token(LABEL_BLANKS);
            // The blanks themselves are not copied; they only select the slot for later text.
            ndx = 1;
        break;
      case LABEL:
        t = jj_consume_token(LABEL);
            retString[0] += t.image;
        break;
      case OPCODE_BLANKS:
        t = jj_consume_token(OPCODE_BLANKS);
            ndx = 2;
        break;
      case OPCODE:
        t = jj_consume_token(OPCODE);
            retString[1] += t.image;
        break;
      case PARMS:
        t = jj_consume_token(PARMS);
            retString[2] += t.image;
        break;
      default:
        // Records that this choice point was reached at the current generation, so
        // generateParseException lists the kinds in jj_la1_0[0] as expected.
        jj_la1[0] = jj_gen;
        jj_consume_token(-1);
        throw new ParseException();
      }
      // The continue set matches the kinds the first switch accepts. Any other kind ends the loop
      // without an error.
      switch ((jj_ntk == -1) ? jj_ntk_f() : jj_ntk) {
      case EOF:
      case START_COMM:
      case VAR:
      case SQ:
      case DQ:
      case ESC:
      case BSL:
      case DANY:
      case LABEL_BLANKS:
      case LABEL:
      case OPCODE_BLANKS:
      case OPCODE:
      case PARMS:
        ;
        break;
      default:
        jj_la1[1] = jj_gen;
        break label_1;
      }
    }
  }

  /**
   * Drops the token's first character and one trailing dot, then closes the string, joins the name
   * and reopens it. For example, "xcnt." becomes "cnt" and appends " + cnt + ". An image shorter
   * than two characters makes charAt(-1) throw.
   */
  final public void processVar(Token t) throws ParseException {
    String parm = t.image.substring(1);
        if (parm.charAt(parm.length() - 1) == '.') {
            parm = parm.substring(0, parm.length() - 1);
        }
        retString[ndx] += "\" + " + parm + " + \"";
  }

  final public void processSQ(Token t) throws ParseException {
    // The opening quote's column, used only in the unmatched-quote message.
    int startAt = t.beginColumn;
        retString[ndx] += "\\\'";
    label_2:
    while (true) {
      // The closing SQ ends the loop. A double quote inside gets a backslash, and variables and
      // escapes are expanded just as they are outside quotes.
      switch ((jj_ntk == -1) ? jj_ntk_f() : jj_ntk) {
      case SQ:
        t = jj_consume_token(SQ);
                retString[ndx] += "\\\'";
        break label_2;
      case VAR:
        t = jj_consume_token(VAR);
          processVar(t);
        break;
      case DQ:
        t = jj_consume_token(DQ);
                retString[ndx] += "\\\"";
        break;
      case ESC:
        t = jj_consume_token(ESC);
          processEsc(t);
        break;
      case BSL:
        t = jj_consume_token(BSL);
                retString[ndx] += "\\\\";
        break;
      case DANY:
        t = jj_consume_token(DANY);
                retString[ndx] += t.image;
        break;
      // The message is set only when the quote sits in slots 0 to 2; in the comment slot an
      // unclosed quote is accepted. In both cases the EOF is consumed and control returns to
      // start().
      case EOF:
        jj_consume_token(EOF);
                if (ndx < 3) {
                    // beginColumn is 1-based and counts from after the line's leading '\', so
                    // startAt + 1 is the quote's column in the macro file line.
                    error = String.format("Single quote at position [%d] is unmatched", startAt + 1);
                }
                return;
      default:
        jj_la1[2] = jj_gen;
        jj_consume_token(-1);
        throw new ParseException();
      }
      // Any kind other than those listed leaves the quote loop quietly, without a closing quote
      // being written.
      switch ((jj_ntk == -1) ? jj_ntk_f() : jj_ntk) {
      case EOF:
      case VAR:
      case SQ:
      case DQ:
      case ESC:
      case BSL:
      case DANY:
        ;
        break;
      default:
        jj_la1[3] = jj_gen;
        break label_2;
      }
    }
  }

  /**
   * Mirrors processSQ with the two quotes swapped: only a DQ closes it, and a single quote inside
   * is escaped.
   */
  final public void processDQ(Token t) throws ParseException {
    int startAt = t.beginColumn;
        retString[ndx] += "\\\"";
    label_3:
    while (true) {
      switch ((jj_ntk == -1) ? jj_ntk_f() : jj_ntk) {
      case VAR:
        t = jj_consume_token(VAR);
          processVar(t);
        break;
      case SQ:
        t = jj_consume_token(SQ);
                retString[ndx] += "\\\'";
        break;
      case DQ:
        t = jj_consume_token(DQ);
                retString[ndx] += "\\\"";
        break label_3;
      case ESC:
        t = jj_consume_token(ESC);
          processEsc(t);
        break;
      case BSL:
        t = jj_consume_token(BSL);
                retString[ndx] += "\\\\";
        break;
      case DANY:
        t = jj_consume_token(DANY);
                retString[ndx] += t.image;
        break;
      case EOF:
        jj_consume_token(EOF);
                if (ndx < 3) {
                    error = String.format("Double quote at position [%d] is unmatched", startAt + 1);
                }
                return;
      default:
        jj_la1[4] = jj_gen;
        jj_consume_token(-1);
        throw new ParseException();
      }
      switch ((jj_ntk == -1) ? jj_ntk_f() : jj_ntk) {
      case EOF:
      case VAR:
      case SQ:
      case DQ:
      case ESC:
      case BSL:
      case DANY:
        ;
        break;
      default:
        jj_la1[5] = jj_gen;
        break label_3;
      }
    }
  }

  /**
   * Reads the character after the first one in the ESC image. A '#' is stored bare, and any other
   * character gets three backslashes in front; for example, an escaped 'n' appends \\\n, four
   * characters.
   */
  final public void processEsc(Token t) throws ParseException {
    /****
     * Escapes - # and character immediately following stuff into string
     */
    char escaped = t.image.charAt(1);
        if (escaped == '#') {                           // Escaped # - just tuck it away
            retString[ndx] += escaped;
        } else {                                        // Anything else: stuff backslashes
            retString[ndx] += "\\\\\\" + escaped;
        }
  }

  /** Generated Token Manager. */
  public DVMacroInlineParserTokenManager token_source;
  SimpleCharStream jj_input_stream;
  /** Current token. */
  public Token token;
  /** Next token. */
  public Token jj_nt;
  /**
   * Kind of the next token, or -1 when it has not been peeked at yet. Every consume resets it to
   * -1, so jj_ntk_f fetches again.
   */
  private int jj_ntk;
  /**
   * Counts successful consumes; it is compared against jj_la1 to tell which choice points were
   * visited since the last match.
   */
  private int jj_gen;
  /**
   * One entry for each of the six choice points: two in start, two in processSQ and two in
   * processDQ.
   */
  final private int[] jj_la1 = new int[6];
  static private int[] jj_la1_0;
  static {
      jj_la1_init_0();
   }
   private static void jj_la1_init_0() {
      // Bit n stands for token kind n. 0x1fff sets bits 0 to 12 (EOF through PARMS). 0xfd sets
      // bits 0 and 2 to 7 (EOF, VAR, SQ, DQ, ESC, BSL, DANY) and leaves out START_COMM.
      jj_la1_0 = new int[] {0x1fff,0x1fff,0xfd,0xfd,0xfd,0xfd,};
   }

  /** Constructor with InputStream. */
  public DVMacroInlineParser(java.io.InputStream stream) {
     this(stream, null);
  }
  /** Constructor with InputStream and supplied encoding */
  public DVMacroInlineParser(java.io.InputStream stream, String encoding) {
    // Lines and columns count from 1, which the beginColumn tests in start() rely on. An
    // unsupported encoding is rethrown unchecked.
    try { jj_input_stream = new SimpleCharStream(stream, encoding, 1, 1); } catch(java.io.UnsupportedEncodingException e) { throw new RuntimeException(e); }
    token_source = new DVMacroInlineParserTokenManager(jj_input_stream);
    token = new Token();
    jj_ntk = -1;
    jj_gen = 0;
    // -1 never equals jj_gen, which starts at 0 and only grows, so no choice point counts as
    // visited yet.
    for (int i = 0; i < 6; i++) jj_la1[i] = -1;
  }

  /** Reinitialise. */
  public void ReInit(java.io.InputStream stream) {
     ReInit(stream, null);
  }
  /** Reinitialise. */
  public void ReInit(java.io.InputStream stream, String encoding) {
    try { jj_input_stream.ReInit(stream, encoding, 1, 1); } catch(java.io.UnsupportedEncodingException e) { throw new RuntimeException(e); }
    token_source.ReInit(jj_input_stream);
    token = new Token();
    jj_ntk = -1;
    jj_gen = 0;
    for (int i = 0; i < 6; i++) jj_la1[i] = -1;
  }

  /** Constructor. */
  public DVMacroInlineParser(java.io.Reader stream) {
    jj_input_stream = new SimpleCharStream(stream, 1, 1);
    token_source = new DVMacroInlineParserTokenManager(jj_input_stream);
    token = new Token();
    jj_ntk = -1;
    jj_gen = 0;
    for (int i = 0; i < 6; i++) jj_la1[i] = -1;
  }

  /** Reinitialise. */
  public void ReInit(java.io.Reader stream) {
    // Both objects are null when the parser was built from a token manager alone, so they are
    // created here.
    if (jj_input_stream == null) {
      jj_input_stream = new SimpleCharStream(stream, 1, 1);
    } else {
      jj_input_stream.ReInit(stream, 1, 1);
    }
    if (token_source == null) {
      token_source = new DVMacroInlineParserTokenManager(jj_input_stream);
    }

    token_source.ReInit(jj_input_stream);
    token = new Token();
    jj_ntk = -1;
    jj_gen = 0;
    for (int i = 0; i < 6; i++) jj_la1[i] = -1;
  }

  /** Constructor with generated Token Manager. */
  public DVMacroInlineParser(DVMacroInlineParserTokenManager tm) {
    token_source = tm;
    token = new Token();
    jj_ntk = -1;
    jj_gen = 0;
    for (int i = 0; i < 6; i++) jj_la1[i] = -1;
  }

  /** Reinitialise. */
  public void ReInit(DVMacroInlineParserTokenManager tm) {
    token_source = tm;
    token = new Token();
    jj_ntk = -1;
    jj_gen = 0;
    for (int i = 0; i < 6; i++) jj_la1[i] = -1;
  }

  final private Token jj_consume_token(int kind) throws ParseException {
    Token oldToken;
    // Reuses a token already fetched by lookahead; otherwise it pulls a new one and links it into
    // the chain.
    if ((oldToken = token).next != null) token = token.next;
    else token = token.next = token_source.getNextToken();
    jj_ntk = -1;
    if (token.kind == kind) {
      jj_gen++;
      return token;
    }
    // On a mismatch the current token is restored, so the exception points at the last matched
    // token, and jj_kind records the kind that was wanted.
    token = oldToken;
    jj_kind = kind;
    throw generateParseException();
  }

  /** Get the next Token. */
  final public Token getNextToken() {
    if (token.next != null) token = token.next;
    else token = token.next = token_source.getNextToken();
    jj_ntk = -1;
    jj_gen++;
    return token;
  }

  /** Get the specific Token. */
  final public Token getToken(int index) {
    // Index 0 returns the current token. Each step links in a new token from the token manager
    // when none has been fetched yet.
    Token t = token;
    for (int i = 0; i < index; i++) {
      if (t.next != null) t = t.next;
      else t = t.next = token_source.getNextToken();
    }
    return t;
  }

  /**
   * Peeks at the next token without consuming it, caching the token in jj_nt and its kind in
   * jj_ntk.
   */
  final private int jj_ntk_f() {
    if ((jj_nt=token.next) == null)
      return (jj_ntk = (token.next=token_source.getNextToken()).kind);
    else
      return (jj_ntk = jj_nt.kind);
  }

  private java.util.List<int[]> jj_expentries = new java.util.ArrayList<int[]>();
  private int[] jj_expentry;
  private int jj_kind = -1;

  /** Generate ParseException. */
  public ParseException generateParseException() {
    jj_expentries.clear();
    // One flag for each token kind, 0 to 13.
    boolean[] la1tokens = new boolean[14];
    if (jj_kind >= 0) {
      la1tokens[jj_kind] = true;
      jj_kind = -1;
    }
    for (int i = 0; i < 6; i++) {
      // Only choice points visited at the current generation, that is since the last successful
      // consume, add their masks.
      if (jj_la1[i] == jj_gen) {
        for (int j = 0; j < 32; j++) {
          if ((jj_la1_0[i] & (1<<j)) != 0) {
            la1tokens[j] = true;
          }
        }
      }
    }
    for (int i = 0; i < 14; i++) {
      if (la1tokens[i]) {
        jj_expentry = new int[1];
        jj_expentry[0] = i;
        jj_expentries.add(jj_expentry);
      }
    }
    int[][] exptokseq = new int[jj_expentries.size()][];
    for (int i = 0; i < jj_expentries.size(); i++) {
      exptokseq[i] = jj_expentries.get(i);
    }
    return new ParseException(token, exptokseq, tokenImage);
  }

  /**
   * Never assigned in this class, so trace_enabled() returns false, and the two tracing methods do
   * nothing.
   */
  private boolean trace_enabled;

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
