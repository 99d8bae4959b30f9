package framework;

/**
 * This exception is thrown when parse errors are encountered. You can
 * explicitly create objects of this exception type by calling the method
 * generateParseException in the generated parser.
 *
 * You can modify this class to customize your error reporting mechanisms so long
 * as you retain the public fields.
 */
public class ParseException extends Exception {

	/**
	 * This constructor is used by the method "generateParseException" in the generated
	 * parser.  Calling this constructor generates a new object of this type
	 * with the fields "currentToken", "expectedTokenSequences", and "tokenImage" set.
	 */
	public ParseException (Token currentTokenVal, int[][] expectedTokenSequencesVal, String[] tokenImageVal) {
		super (initialise (currentTokenVal, expectedTokenSequencesVal, tokenImageVal));
		currentToken = currentTokenVal;
		expectedTokenSequences = expectedTokenSequencesVal;
		tokenImage = tokenImageVal;
	}

	private static final long serialVersionUID = 1L;

	public ParseException () {
		super ();
	}

	/**
	 * The following constructors are for use by you for whatever
	 * purpose you can think of.  Constructing the exception in this
	 * manner makes the exception behave in the normal way - i.e., as
	 * documented in the class "Throwable".  The fields "currentToken",
	 * "expectedTokenSequences", and "tokenImage" do not contain
	 * relevant information.
	 */
	public ParseException (String message) {
		super (message);
	}

	/**
	 * This is the last token that has been consumed successfully.  If
	 * this object has been created due to a parse error, the token
	 * followng this token will (therefore) be the first error token.
	 */
	public Token currentToken;

	/**
	 * Each entry is a sequence of token kinds that could have been
	 * accepted at the point of the error.
	 */
	public int[][] expectedTokenSequences;

	/**
	 * This is a reference to the "tokenImage" array of the generated
	 * parser within which the parse error occurred.
	 */
	public String[] tokenImage;

	/**
	 * The end of line string for this machine.
	 */
	protected static String EOL = System.getProperty ("line.separator", "\n");

	/**
	 * It uses "currentToken" and "expectedTokenSequences" to generate a
	 * parse error message and returns it.
	 */
	private static String initialise (Token currentToken, int[][] expectedTokenSequences, String[] tokenImage) {
		StringBuilder expected = new StringBuilder ();
		int              maxSize    = 0;

		for (int i = 0; i < expectedTokenSequences.length; i++) {
			if (maxSize < expectedTokenSequences[i].length) {
				maxSize = expectedTokenSequences[i].length;
			}
			for (int j = 0; j < expectedTokenSequences[i].length; j++) {
				expected.append (tokenImage[expectedTokenSequences[i][j]]).append (' ');
			}
			// A sequence that does not end with kind 0, the end of input, might go on, so "..." is
			// added.
			if (expectedTokenSequences[i][expectedTokenSequences[i].length - 1] != 0) {
				expected.append ("...");
			}
			expected.append (EOL).append ("    ");
		}

		String retval = "Encountered \"";
		// The token after the last consumed one is where the error starts, so currentToken.next
		// must not be null.
		Token    tok    = currentToken.next;

		// Shows as many tokens as the longest expected sequence, and stops early at end of input.
		for (int i = 0; i < maxSize; i++) {
			if (i != 0) retval += " ";
			if (tok.kind == 0) {
				retval += tokenImage[0];
				break;
			}
			retval += " " + tokenImage[tok.kind];
			retval += " \"";
			retval += add_escapes (tok.image);
			retval += " \"";
			tok    = tok.next;
		}
		retval += "\" at line " + currentToken.next.beginLine + ", column " + currentToken.next.beginColumn;
		retval += "." + EOL;

		if (expectedTokenSequences.length != 0) {
			retval += "Was expecting" + ((expectedTokenSequences.length == 1) ? ":" : " one of:") + EOL + "    ";
			retval += expected.toString ();
		}
		return retval;
	}

	/**
	 * Used to convert raw characters to their escaped version when these
	 * raw versions cannot be used as part of an ASCII string literal.
	 */
	static String add_escapes (String str) {
		StringBuilder retval = new StringBuilder ();
		char            ch;
		for (int i = 0; i < str.length (); i++) {
			switch (str.charAt (i)) {
			case '\b':
				retval.append ("\\b");
				continue;
			case '\t':
				retval.append ("\\t");
				continue;
			case '\n':
				retval.append ("\\n");
				continue;
			case '\f':
				retval.append ("\\f");
				continue;
			case '\r':
				retval.append ("\\r");
				continue;
			case '\"':
				retval.append ("\\\"");
				continue;
			case '\'':
				retval.append ("\\\'");
				continue;
			case '\\':
				retval.append ("\\\\");
				continue;
			default:
				if ((ch = str.charAt (i)) < 0x20 || ch > 0x7e) {
					String s = "0000" + Integer.toString (ch, 16);
					retval.append ("\\u" + s.substring (s.length () - 4, s.length ()));
				} else {
					retval.append (ch);
				}
				continue;
			}
		}
		return retval.toString ();
	}

}
