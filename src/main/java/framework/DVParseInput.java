/*
 * Reads a source file into lines and groups them into statements, each of which is fed to a
 * DVInputParser and collected in a DVStatements. parse() drains the pending line list from its
 * front, joining lines that end in a "/>" continuation and turning "#MACRO" … "#END" blocks into
 * inline macros. While a statement is parsed, the parser can call startMacro and then insertLine,
 * formatLine, formatLeft or formatComm to place generated lines at the front of the pending list,
 * so they are parsed next. startMacro must come first, because it resets the insert position and
 * the numbering prefix that those calls share.
 */
package framework;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;

public class DVParseInput {
	private String inputFileName;
	private ArrayList<String> macroDirectories;
	private String archDirectory;
	private String archExtDirectory;
	private DVMacros macros;

	public DVParseInput(String inputFileName, ArrayList<String> macroDirectories, String archDirectory, String archExtDirectory,
			DVMacros macros) throws IOException {
		this.inputFileName = inputFileName;
		this.macroDirectories = macroDirectories;
		this.archDirectory = archDirectory;
		this.archExtDirectory = archExtDirectory;
		this.macros = macros;

		// The whole file is read at once; LF and CRLF both end a line, and each Line takes the
		// next number from the lineNo counter, starting at 1.
		byte[] fileContents = Files.readAllBytes(Paths.get(inputFileName));
		int i = 0;
		for (int n = 0; n < fileContents.length; n++) {
			if (fileContents[n] == '\n') {
				if (n > 0 && fileContents[n - 1] == '\r')
					inputLines.add(new Line(fileContents, i, n - 1));
				else
					inputLines.add(new Line(fileContents, i, n));
				i = n + 1;
			}
		}
		// A final line without a trailing newline is still kept; for "A\r\nB" the lines are "A"
		// (bytes 0–1) and "B" (bytes 3–4).
		if (i < fileContents.length)
			inputLines.add(new Line(fileContents, i, fileContents.length));
	}
	
	protected DVStatements parse() {
		DVStatements statements = new DVStatements(inputFileName,macroDirectories,archDirectory,archExtDirectory,this,macros);
		
		InputData inputData = new InputData();
		ArrayList<Line> statementLines = new ArrayList<>(4);
		while (!inputLines.isEmpty()) {
			// Lines are taken from the front, so lines inserted at index macroLineNo by macro
			// expansion are consumed before the rest of the file.
			Line line = inputLines.remove(0);
			statementLines.add(line);
			byte[] content = line.getLine();

			// Check if starting In-Line Macro
			if (content.length >= 6 && content[0] == '#'
					&& new String(content).stripTrailing().equalsIgnoreCase("#MACRO")) {
				// An inline macro may only start a fresh statement; if lines from a "/>"
				// continuation are pending, the error branch below is taken.
				if (statementLines.size() <= 1) {
					String macroText = "";
					line = null;
					while (!inputLines.isEmpty()) {
						line = inputLines.remove(0);
						statementLines.add(line);
						content = line.getLine();
						if (content.length >= 4 && content[0] == '#'
								&& new String(content).stripTrailing().equalsIgnoreCase("#END"))
							break;
						// Body lines are joined with "\n" and exclude both the "#MACRO" and "#END"
						// lines.
						macroText += new String(line.line) + "\n";
						line = null;
					}
					// line is nulled before the loop and after each body line, so it stays non-null
					// only when the loop broke on "#END"; null here means the input ran out before
					// "#END".
					if (line == null) {
						statements.add(statementLines.toArray(new Line[statementLines.size()]))
								.putError("End of input reached while reading an In_Line macro");
						statementLines.clear();
						return statements;
					}
					DVStatements.Statement statement = statements.add(statementLines.toArray(new Line[statementLines.size()]));
					statementLines.clear();
					// The generated message uses the line numbers of the first and last lines of
					// statements.currStatement.
					macros.addInlineMacro(statement, statements.jSApi, String.format(
							"Inline macro from line %s to line %s included", statements.currStatement.lines[0].lineNo,
							statements.currStatement.lines[statements.currStatement.lines.length - 1].lineNo), macroText);
					continue;
				}
				statements
						.add(statementLines.toArray(new Line[statementLines.size()]))
						.putError(
								"Line %s is a Start Inline Macro line but follows a line with continuation comment",
								line.lineNo);
				statementLines.clear();
				continue;
			}

			// Scan the line for the end of its data: a "//" comment, a "/>" continuation or the end of the line
			int n = 0;
			while (true) {
				if (n < content.length) {
					// Quoted text is skipped, with a backslash escaping the next byte, so a "//"
					// or "/>" inside quotes does not end the data.
					if (content[n] == '"' || content[n] == '\'') {
						byte delim = content[n];
						int nStart = n;
						for (n++; n < content.length && content[n] != delim; n++)
							if (content[n] == '\\') n++;
						// A missing closing quote makes the pending lines an error statement, and
						// scanning moves on to the next input line.
						if (n >= content.length) {
							statements.add(statementLines.toArray(new Line[statementLines.size()]))
									.putError("String on line %s starting at position %d is missing ending quote",
											line.lineNo,
											nStart);
							statementLines.clear();
							break;
						}
						n++;
						continue;
					}
					if (content[n] != '/' || n >= content.length - 1 || (content[n + 1] != '/' && content[n + 1] != '>')) {
						n++;
						continue;
					}
				}
				// The scan stops at a two-byte marker or at the end; a "//" comment is cut off,
				// while "/>" also cuts the line but leaves it pending so the next line joins the
				// same statement.
				if (n < content.length - 1) {
					line.dataLength = n;
					if (content[n + 1] == '>')
						break;
				} else
					line.dataLength = line.line.length;
				DVStatements.Statement statement = statements
						.add(statementLines.toArray(new Line[statementLines.size()]));
				statementLines.clear();
				// A statement that DVStatements.add has already marked as an error is not handed
				// to the parser.
				if (statement.error)
					break;
				// Kept so that startMacro can derive the macro name and line-number prefix from
				// this statement's last line.
				currStatement = statement;
				inputData.reStart(statement.lines);
				DVInputParser parser = new DVInputParser(inputData);
				try {
					parser.start(statements);
				}
				catch (ParseException e) {
					// The appended "\n" makes every segment end in a newline, so indexOf always
					// finds one and each message line gets a nine-space indent.
					String message = e.getMessage()+"\n";
					String lines = "";
					while (message.length() > 0) {
						int v = message.indexOf('\n');
						lines = (lines + "         " + message.substring(0, v + 1)).replace("<EOF>","<END_OF_STATEMENT>");
						message = message.substring(v + 1);
					}
					statement.putError(
							"Input Parsing Exception\n   " +
							"Last line Processed [%s]\n   " +
							"Error: %s\n",
							statement.lines[statement.lines.length - 1].lineNo, lines);
				}
				catch (TokenMgrError e) {
					statement.putError(
							"Input Token Manager Error\n   " +
							"Last line Processed [%s]\n   " +
							"Lexical state: %s\n   " +
							"Error: %s",
							statement.lines[statement.lines.length - 1].lineNo,
							parser.getState(),
							e.toString().replace("<EOF>","<END_OF_STATEMENT>"));
				}
				break;
			}
		}
		statements.checkEndStatement();
		return statements;
	}
	
	/**
	 * @return the inputFileName
	 */
	protected String getFileName() {
		return inputFileName;
	}
	
	protected void startMacro(String macroName, DVStatements.Statement macroParent) {
		// For a top-level call the name is "|" + ":" + name, which becomes "|NAME"; a nested call
		// gives "|OUTER:NAME".
		macroExtendedName = currStatement.lines[currStatement.lines.length - 1].macroExtendedName+":"+macroName;
		if (macroExtendedName.startsWith("|:"))
			macroExtendedName = "|"+macroExtendedName.substring(2);
		macroLineNoPrefix = currStatement.lines[currStatement.lines.length - 1].lineNo + ".";
		macroLineNo = 0;
		commIndent = indent;
		this.macroParent = macroParent;
	}

	protected void endMacro() {
		macroExtendedName = "|";
		macroParent = null;
		macroLineNoPrefix = "";
	}

	protected void insertLine(byte[] lineText) {
		inputLines.add(macroLineNo, new Line(lineText));
	}

	protected void setIndentIn() {
		// Indentation moves in steps of 4 columns and never drops below 12.
		indent += 4;
	}

	protected void setIndentOut() {
		indent -= 4;
		if (indent < 12)
			indent = 12;
	}

	protected void formatLeft(String label, String instruction, String operands, String comment) {
		// Shifts the instruction one indent step (4 columns) to the left of the current indent.
		formatLine(label, instruction, operands, comment, -4);
	}

	protected void formatLine(String label, String instruction, String operands, String comment) {
		formatLine(label, instruction, operands, comment, 0);
	}

	private void formatLine(String label, String instruction, String operands, String comment, int indAdjust) {
		inputLines.add(macroLineNo,
				new Line(
						label == null ? "" : label,
						instruction == null ? "" : instruction,
						operands == null ? "" : operands,
						comment == null ? "" : comment,
						indAdjust));
	}

	protected void formatComm(String comment, int adjust) {
		// The comment is shifted from column 12 by commIndent plus adjust; if the total is below
		// 12, String.repeat throws.
		inputLines.add(macroLineNo, new Line((" ".repeat(adjust + commIndent - 12) + comment).getBytes()));
	}

	protected class Line {
		/**
		 * Control and non-ASCII bytes of the copy are turned into spaces, up to but not including
		 * the final byte.
		 */
		private Line(byte[] fileContents, int start, int end) {
			macroExtendedName = "|";
			lineNo = Integer.toString(DVParseInput.this.lineNo);
			DVParseInput.this.lineNo++;
			line = Arrays.copyOfRange(fileContents, start, end);
			for (int n = 0; n < line.length - 1; n++) {
				if (line[n] <= 31 || line[n] >= 127)
					line[n] = 32;
			}
		}

		/**
		 * Macro-generated lines inherit the current macro name and parent, and take the next
		 * number under the current prefix.
		 */
		private Line(byte[] lineContent) {
			macroExtendedName = DVParseInput.this.macroExtendedName;
			macroParent = DVParseInput.this.macroParent;
			lineNo = DVParseInput.this.macroLineNoPrefix + Integer.toString(DVParseInput.this.macroLineNo);
			DVParseInput.this.macroLineNo++;
			line = lineContent;
			for (int n = 0; n < line.length - 1; n++) {
				if (line[n] <= 31 || line[n] >= 127)
					line[n] = 32;
			}
		}

		/**
		 * The text is laid out only when getLine first needs it, so the indent in effect at that
		 * moment is used, not the one at insertion.
		 */
		private Line(String label, String instruction, String operands, String comment, int indAdjust) {
			macroExtendedName = DVParseInput.this.macroExtendedName;
			macroParent = DVParseInput.this.macroParent;
			// As in the byte[] constructor, the number is built before the counter is bumped.
			lineNo = DVParseInput.this.macroLineNoPrefix + Integer.toString(DVParseInput.this.macroLineNo);
			DVParseInput.this.macroLineNo++;
			line = null;
			comp = new String[] { label, instruction, operands, comment };
			this.indAdjust = indAdjust;
		}

		private byte[] getLine() {
			// expandComp returns at once when the text already exists, so in practice text is
			// built only when line is null.
			if (line == null || indAdjust > 0) {
				expandComp();
			}
			return line;
		}

		private void expandComp() {
			if (line != null)
				return;
			String work = comp[0] + " ";
			int space;
			// With indent 12 and label "L", 10 spaces are added and the instruction starts at
			// column 12; a 14-byte label leaves space at -3, which shortens the next field so the
			// later columns stay aligned.
			if ((space = Math.max(DVParseInput.this.indent + indAdjust - 1, 11) - comp[0].length()) > 0) {
				work += " ".repeat(space);
				space = 0;
			}
			work += comp[1] + " ";
			if ((space = 11 + space - comp[1].length()) > 0) {
				work += " ".repeat(space);
				space = 0;
			}
			work += comp[2] + " ";
			// Operands are padded to 36 columns, so with default widths the comment starts at
			// column 60.
			if ((space = 35 + space - comp[2].length()) > 0) {
				work += " ".repeat(space);
			}
			work += comp[3];
			line = work.getBytes();
			for (int n = 0; n < line.length - 1; n++) {
				if (line[n] <= 31 || line[n] >= 127)
					line[n] = 32;
			}
		}

		protected String macroExtendedName;
		protected DVStatements.Statement macroParent;
		protected String lineNo;
		protected byte line[];
		protected int dataLength = 0;
		protected String comp[] = null;
		protected String comm = null;
		protected int indAdjust = 0;
	}

	/**
	 * Presents the data portions of a statement's lines as one stream, with '\n' between lines but
	 * none after the last; lines "AB" and "C" read as A, B, '\n', C, then -1.
	 */
	public class InputData extends InputStream {
		public void reStart(Line[] lines) {
			this.lines = lines;
			line = 0;
			column = 0;
			markLine = 0;
			markColumn = 0;
		}
		public int read() {
			if (line >= lines.length)
				return -1;
	        if (column < lines[line].dataLength) {
	        	column++;
	            return lines[line].line[column - 1];
	        }
	        else {
	        	line++;
	        	column = 0;
	            return line < lines.length ? '\n' : -1;
	        }
	    }
	    /**
	     * Returns -1 only when no byte could be copied; the loop stops at the end of the last line
	     * instead of adding a newline.
	     */
	    public int read(byte[] buffByte,int off,int len) {
			if (line >= lines.length)
				return -1;
	        int n;
			for (n = off; n < off + len; n++) {
				if (column < lines[line].dataLength) {
	            	buffByte[n] = lines[line].line[column];
	            	column++;
	            }
		        else {
		        	line++;
		        	if (line >= lines.length)
		        		break;
		        	column = 0;
		            buffByte[n] = '\n';
		        }
	        }
	        return n - off > 0 ? n - off : -1;
	    }
	    public boolean   markSupported() {
	    	return true;
	    }
	    /**
	     * The read limit is ignored, and the mark can be reset to any number of times within the
	     * same statement.
	     */
	    public void      mark(int readlimit) {
	    	markLine = line;
	    	markColumn = column;
	    }
	    public void      reset() {
	    	line = markLine;
	    	column = markColumn;
	    }
	    private Line lines[];
	    private int line = 0;
	    private int column = 0;
	    private int markLine = 0;
	    private int markColumn = 0;		
	}

	/**
	 * Pending lines, consumed from the front by parse() and extended at index macroLineNo by macro
	 * expansion.
	 */
	private ArrayList<Line> inputLines = new ArrayList<>();
	private int lineNo = 1;
	private int totalByteUsed = 0;
	private int totalLineUsed = 0;

	private DVStatements.Statement currStatement;
	private String macroName;
	/**
	 * Serves both as the insert index into inputLines and as the next generated line number, so
	 * inserted lines keep their order.
	 */
	private int macroLineNo;
	private String macroExtendedName = "|";
	private String macroLineNoPrefix;
	private int indent = 12;
	private int commIndent = 12;
	private DVStatements.Statement macroParent;
}
