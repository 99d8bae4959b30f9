package framework;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.LinkedList;

/**
 * 
 * <h2>Statement processing for Assembler framework</h2>
 * <p>It keeps the list of statements of a compilation unit, loads
 * architecture and extension opCodes, validates opCode parameters,
 * creates symbols, manages active base registers, generates code and
 * collects messages and log lines for both translation phases.</p>
 *
 */
public class DVStatements {
	protected final String inputFileName;
	protected final String archDirectory;
	protected final String extDirectory;
	protected final DVParseInput parseInput;
	protected final DVMacros macros;
	protected final DVMacroJSApi jSApi;

	/**
	 * Field initializers run before this body, so the outer statement list, base list and log
	 * lists already exist when DVSymbols and DVSections receive this instance; symbols must be
	 * built before sections, which take it as an argument.
	 */
	protected DVStatements(String inputFileName, ArrayList<String> macroDirectories,
							String archDirectory, String extDirectory,
							DVParseInput parseInput, DVMacros macros) {
		this.parseInput = parseInput;
		this.inputFileName = inputFileName;
		this.archDirectory = archDirectory;
		this.extDirectory = extDirectory;
		this.macros = macros;
		this.jSApi = new DVMacroJSApi(parseInput, macros);
		this.symbols = new DVSymbols(this);
		this.sections = new DVSections(this, this.symbols);
		if (DVUtil.isClassInJar(this.getClass())) {
			logMsg(String.format("Framework JAR file is [%s]",
					DVUtil.getClassLocation(this.getClass())));
		} else {
			logMsg(String.format("Framework base directory is [%s]",
					DVUtil.getClassLocation(this.getClass())));
		}
		if (this.archDirectory != null) {
			logMsg(String.format("User architectural directory is [%s]",
					this.archDirectory));
		}
		if (this.extDirectory != null) {
			logMsg(String.format("User arch. extension directory is [%s]",
					this.extDirectory));
		}
		// Directory numbering in the log starts at 1, so the first directory in the list is
		// reported as [1].
		int i = 1;
		for(String d: macroDirectories) {
			logMsg(String.format("User macro directory[%d] is: [%s]", i, d));
			i++;
		}			
	}

	
	/**
   * Statement class is nested so it can access outer class fields,
   * like for instance sections list, and so on.
   * Object instance should not be instatiated except by ths outer
   * class since each statement belongs to an instance of 
   * DVStatements class.
   */
	//----------------------------------------------------------------
	// User available methods providing access to current statement
	// private sections
	//----------------------------------------------------------------
	public class Statement {
		//--------------------------------------
		// User side methods for error handling
		//--------------------------------------
		public void putInfo(String line, Object... args) {
			putInfo(String.format(line, args));
		}
		
		public void putInfo(String line) {
			addMessage("Note:    " + line);
		}
		
		public void putWarning(String line, Object... args) {
			putWarning(String.format(line, args));
		}
		
		/**
		 * Warnings are counted per phase so that resetSecondPhase can restore the warning count to
		 * the first-phase total before statements are processed again.
		 */
		public void putWarning(String line) {
			addMessage("Warning: " + line);
			if (secondPhase == true) {
				warning = true;
				warnings++;
			} else {
				firstPhaseWarning = true;
				firstPhaseWarnings++;
				warnings++;
			}
		}
		
		public boolean putErrorFalse(String line, Object... args) {
			putError(String.format(line, args));
			return false;
		}
		
		public DVCode putErrorNoCode(String line, Object... args) {
			putError(String.format(line, args));
			return null;
		}
		
		public void putError(String line, Object... args) {
			putError(String.format(line, args));
		}
		
		/**
		 * Errors are not split by phase, so the error count keeps growing across both passes.
		 */
		public void putError(String line) {
			addMessage("Error:   " + line);
			error = true;
			errors++;
		}
		
		/**
		 * Splits a possibly multi-line message into separate list entries; every line after the
		 * first is indented by nine blanks so it lines up under the text after the fixed-width
		 * "Error:   ", "Warning: " or "Note:    " prefix.
		 */
		private void addMessage(String message) {
			// Messages go to the first-phase list until the outer secondPhase flag is set; only
			// the second-phase list is cleared by resetStatement, so first-phase messages survive
			// both passes.
			ArrayList<String> messageList = (secondPhase == false) ? firstPhaseMessages : secondPhaseMessages;
			// A trailing newline is forced so the loop below always finds one and stops on the
			// last line; "a\nb" becomes the entries "a" and "         b".
			if (!message.endsWith("\n")) {
				message = message + "\n";
			}
			for (;;) {
				int end = message.indexOf('\n');
				messageList.add(message.substring(0, end));
				if (end == message.length() - 1) {
					break;
				}
				message = "         " + message.substring(end + 1);
			}
		}
		//-------------------------------------------------
		// APIs to return basic (common to all statements)
		// fields of statement context - lines and offset
		//-------------------------------------------------
		public BigInteger getOffset() {
			// The statement offset is the value of its own symbol, plus offsetCurr when an opCode
			// processor has set one during code generation; for a symbol at 0x100 and offsetCurr 4
			// the result is 0x104. It needs a symbol, so it can't be used on statements created
			// without one.
			return (offsetCurr != null) ? symbol.resultValue.intConstant.add(offsetCurr) : symbol.resultValue.intConstant;
		}

		public BigInteger getAlignment() {
			return symbol.align;
		}

		//--------------------------------------------------
		// Current opCode and parameters, possibly overridden
		//--------------------------------------------------
		public String getOpCode() {
			// opCodeCurr and opCodeParmCurr let a processor override the opCode and its parameters
			// while generating code; genCode clears them before and after each call, so an
			// override never leaks into another statement.
			return (opCodeCurr != null) ? opCodeCurr : opCode.image.toUpperCase();
		}

		public DVOpCodeParm getOpCodeParm() {
			return (opCodeParmCurr != null) ? opCodeParmCurr : opCodeParm;
		}

		public DVSections.Section getOwnerSection() {
			return ownerSection;
		}

		//-----------------------------------------------------------
		// APIs returning information on current statement structure
		//-----------------------------------------------------------
		public String getFirstLineNumber() {
				// lines must have been set by add before this call; the first line number
				// identifies the statement in base and error messages.
				return lines[0].lineNo;
		}
		/**
			 * Load instruction set opCode tables for selected architecture and ABI,
			 * optionally loaded from a directory tree
			 * @param architecture
			 * @param variant
			 * @param abi
			 * @param abiVariant
			 */
		protected boolean setEnv(String architecture, String variant, String abi, String abiVariant) {
			// Check we are not getting SETENV again
			if (architectureOpCodes != null) {
				return putErrorFalse("Duplicate SETENV opcope");
			}
			// Get architecture opCodes
			if ((architectureOpCodes = getOpCodes(architecture, archDirectory,
												variant, abi, abiVariant)) == null) {
				return false;
			}
			if (DVUtil.isClassInJar(architectureOpCodes.getClass())) {
				logMsg(String.format("Architecture JAR file selected  is [%s]",
						DVUtil.getClassLocation(architectureOpCodes.getClass())));
			} else {
				logMsg(String.format("Architecture directory selected is [%s]",
						DVUtil.getClassLocation(architectureOpCodes.getClass())));
			}
			// Verify selected architecture
			if (!architectureOpCodes.verifyArchitecture(this, architecture)) {
				return false;
			}
			// The hex code header has to be copied into the framework opCodes before any listing
			// is produced; until then the outer field keeps its default text.
			hexCodeHeader = architectureOpCodes.getHexCodeHeader();
			frameworkOpCodes.putHexCodeHeader(hexCodeHeader);
			// Set Application Binary Interface from Architecture opCodes
			if ((DVStatements.this.abi = architectureOpCodes.getAbi()) == null) {
				return putErrorFalse("Abi ["+ abi + "] not supported by architecture ["+ architecture + "]");
			}
			// Load OpCodes for Architecture optional Extension
			String extension = architectureOpCodes.getExtension();
			if (extension != null) {
				if ((extensionOpCodes = getOpCodes(architecture, extDirectory)) == null) {
					return false;
				}
				if (DVUtil.isClassInJar(extensionOpCodes.getClass())) {
					logMsg(String.format("Architecture extension JAR file selected is [%s]",
							DVUtil.getClassLocation(extensionOpCodes.getClass())));
				} else {
					logMsg(String.format("Architecture extension directory selected is [%s]",
							DVUtil.getClassLocation(extensionOpCodes.getClass())));
				}
				// Verify selected architecture extension
				if (!extensionOpCodes.verifyArchitecture(this, architecture)) {
					return false;
				}
				// Verify selected extension
				if (!extensionOpCodes.verifyExtension(this, extension)) {
					return false;
				}
			} else {
				logMsg("No architecture extension used");
			}
			// Add Environment macro for running selected Architecture and ABI
			if (!macros.addArchitectureMacro(this, jSApi, architecture, extension,
					variant, abi, abiVariant,
					DVStatements.this.abi.getEnv(), architectureOpCodes, DVStatements.this.archDirectory,
					extensionOpCodes, DVStatements.this.extDirectory)) {
				return false;
			}
			// Set default enddianness for selected ABI
			setEndianness(DVStatements.this.abi.getDefaultEndianness());
			return true;				
		}

		/**
		 * Obtains an opCode object from archiecture or architectural extension directories
		 * @param arch
		 * @param directory
		 * @param variant
		 * @param abi
		 * @param abiVariant
		 */
		private DVOpCodes getOpCodes(String arch, String directory,
									String variant, String abi, String abiVariant) {
			return getOpCodes(arch, directory, variant, abi, abiVariant, true);
		}
		
		private DVOpCodes getOpCodes(String arch, String directory) {
			return getOpCodes(arch, directory, null, null, null, false);
		}

		/**
		 * fullOrExt true loads arch.<arch>.DVArchOpCodes through a constructor taking the
		 * statement, variant, abi and abiVariant; false loads arch.<arch>.ext.DVExtOpCodes through
		 * a constructor taking only the statement. With a null directory the class comes from the
		 * framework class path, otherwise from a URLClassLoader over a file URL.
		 */
		private DVOpCodes getOpCodes(String arch, String directory,
									String variant, String abi, String abiVariant,
									boolean fullOrExt) {
			String className =
					(fullOrExt == true) ?
							"arch." + arch + ".DVArchOpCodes"
							:
							"arch." + arch + ".ext.DVExtOpCodes";
			ClassLoader loader;
			Object opCodes = null;
			String msg = "";
			try {
				if (directory == null) {
					if (fullOrExt == true) {
						opCodes = Class.forName(className).
								getConstructor(Statement.class, String.class, String.class, String.class).
								newInstance(this, variant, abi, abiVariant);
					} else {
						opCodes = Class.forName(className).
								getConstructor(Statement.class).
								newInstance(this);						
					}
				} else {
					// Architecture classes are looked up in the given directory or JAR file before
					// the framework class path, which holds the default ones.
					loader = new URLClassLoader(new URL[] { new File(directory).toURI().toURL() },
							getClass().getClassLoader()) {
						protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
							synchronized (getClassLoadingLock(name)) {
								Class<?> c = findLoadedClass(name);
								if (c == null && name.startsWith("arch.")) {
									try {
										c = findClass(name);
									} catch (ClassNotFoundException e) {
										// not in the directory or JAR file: use the framework class path
									}
								}
								return (c != null) ? c : super.loadClass(name, resolve);
							}
						}
						// and so are resources under arch/ (macros, index, the class files themselves)
						public URL getResource(String name) {
							URL u = name.startsWith("arch/") ? findResource(name) : null;
							return (u != null) ? u : super.getResource(name);
						}
					};
					msg = "\n  URL [" + directory + "]";
					if (fullOrExt == true) {
						opCodes = loader.loadClass(className).
								getConstructor(Statement.class, String.class, String.class, String.class).
								newInstance(this, variant, abi, abiVariant);
					} else {
						opCodes = loader.loadClass(className).
								getConstructor(Statement.class).
								newInstance(this);						
					}
				}
				return (DVOpCodes) opCodes;
			} catch (Exception e) {
				Throwable e1 = e.getCause();
				if (e1 == null) {
					putError(DVUtil.formatException("Unable to load DVOpCodes class ["+ className + "]" + msg + "\n", e));
				} else {
					StringWriter sw = new StringWriter();
					PrintWriter pw = new PrintWriter(sw);
					e1.printStackTrace(pw);
					putError("Unable to load DVOpCodes class ["+ className + "]" + msg + "\n" +
							 	"%s\n" +
							 	"%s\n",
							 	e1.toString(), sw.toString());
				}
				return null;
			} catch (NoClassDefFoundError e) {
				putError("Unable to load DVOpCodes class ["+ className + "]" + msg + "\n", e);
				return null;
			}
		}
		
		//--------------------------------
		// Methods for managing endianness
		//--------------------------------
		/**
		 * Set current endianness. The first endianness set also
		 * becomes the default one.
		 */
		protected void setBigEndianness() {
			setEndianness(DVUtil.Endianness.BIG);
		}

		protected void setLittleEndianness() {
			setEndianness(DVUtil.Endianness.LITTLE);
		}
		
		/**
		 * The first endianness ever set also becomes the default, because the default changes only
		 * while it is UNDEFINED; every call changes the current endianness.
		 */
		protected void setEndianness(DVUtil.Endianness defaultEndianness) {
			if (DVStatements.this.defaultEndianness == DVUtil.Endianness.UNDEFINED) {
				DVStatements.this.defaultEndianness = defaultEndianness;
			}
			DVStatements.this.currentEndianness = defaultEndianness;
		}
		
		protected void setDefEndianness(DVUtil.Endianness endianness) {
			DVStatements.this.currentEndianness = DVStatements.this.defaultEndianness;
		}
		
		public DVUtil.Endianness getEndianness() {
			return DVStatements.this.currentEndianness;
		}
		
		
		protected boolean initializeMacro(Token label, Token opCode) {
			isMacro = true;
			this.label = label;
			this.opCode = opCode;
			return true;
		}
		
		/**
		 * A register or a non-null id may be active in only one base at a time; a duplicate of
		 * either adds nothing and reports an error naming the statement that defined the existing
		 * base.
		 */
		protected void addBase(String id, DVSections.Section section, BigInteger offset, BigInteger baseRegister) {
			for (Base base: activeBaseList) {
				if (baseRegister.equals(base.register)) {
					putError("Base for register [%s] already active - defined in statement [%s]\n",
								 baseRegister.toString(), base.owner.lines[0].lineNo);
					return;
				}
				if (id != null && id.equals(base.id)) {
					putError(
						String.format("Base for id [%s] already active - defined in statement [%s]\n",
								 id, base.owner.lines[0].lineNo));
					return;
				}
			}
			activeBaseList.add(new Base(this, id, section, offset, baseRegister));
			if (id == null) {
				putInfo("Base register [%d] added for section [%s] at offset [%012X]",
						baseRegister.intValue(), section.name, offset.longValue());
			} else {
				putInfo("Base register [%d] added for section [%s] at offset [%012X] with ID [%s]",
						baseRegister.intValue(), section.name, offset.longValue(), id);
			}
		}
		
		/**
		 * Only the first base found on the register is removed; when none matches an error is
		 * reported, but true is still returned.
		 */
		protected boolean dropBase(BigInteger baseRegister) {
			for (int i = 0; i < activeBaseList.size(); i++) {
				Base base = activeBaseList.get(i);
				if (baseRegister.equals(base.register)) {
					putInfo("Base set in statement " + base.owner.lines[0].lineNo + " dropped");
					activeBaseList.remove(i);
					return true;
				}
			}
			putError("Base with base register " + baseRegister.toString() + " not droppped: it was not set");
			return true;
		}

		/**
		 * Bases are removed from the head one at a time so each drop is logged with its owning
		 * statement; dropping when none is active gives a warning, not an error.
		 */
		protected boolean dropAllBases() {
			int count = 0;
			while (!activeBaseList.isEmpty()) {
				Base base = activeBaseList.get(0);
				putInfo("Base register [%d] set in statement %s dropped",
						base.register, base.owner.lines[0].lineNo);
				activeBaseList.remove(0);
				count++;
			}
			if (count == 0) {
				putWarning("NO active base registers found");
			}
			return true;
		}
		
		/**
		 * Returns the active base with the given id, or null
		 * 
		 * @param id
		 */
		public Base getBase(String id) {
			// Only bases with an id are compared, so a null id matches nothing; id must not be
			// null while any base with an id is active.
			for (int i = 0; i < activeBaseList.size(); i++) {
				Base base = activeBaseList.get(i);
				if (base.id != null) {
					if (id.equals(base.id)) {
						return base;
					}
				}
			}
			return null;
		}
		
		/**
		 * Searches giver offset and returns the base without id in
		 * the given section that is closest to it, or null if none.
		 * If nonNegative = true, a base located at a higher
		 * offset is ignored, otherwise, it is considered.
		 * 
		 * @param section
		 * @param displacementOffset
		 * @param nonNegative
		 */
		public Base getBase(DVSections.Section section, BigInteger displacementOffset, boolean nonNegative) {
			BigInteger minDisplacement = null;
			Base minBase = null;
			for (int i = 0; i < activeBaseList.size(); i++) {
				Base base = activeBaseList.get(i);
				if (base.id == null && (section == base.section)) {
					BigInteger disp = displacementOffset.subtract(base.offset);
					if (disp.signum() >= 0 || !nonNegative) {
						if (minBase == null ||
								disp.abs().compareTo(minDisplacement.abs()) < 0) {
							minDisplacement = disp;
							minBase = base;
						}
					}
				}
			}
			return minBase;
		}
		
		/**
		 * Assembler passes label, opCode and operands, then this method
		 * finds the opCode processor, validates positional parameters,
		 * sub-parameters and key-word parameters, creates the statement
		 * symbol if needed, attaches the statement to the current
		 * section if required and finally pre-processes the opCode.
		 */
		protected boolean processOpCode(Token label, Token opCode, DVOpCodeParm opCodeParm) {
			this.label = label;
			this.opCode = opCode;
			this.opCodeParm = opCodeParm;
			// Assign proper endianness to statement buffer
			endianness = DVStatements.this.currentEndianness;
			// Issue errors if needed
			if (endOpCode) {
				putError("Only comments allowed after END opCode");
				return false;
			}
			if (abi == null && !this.opCode.image.toUpperCase().equals("SETENV")) {
				return putErrorFalse("Missing or failed preeceding SETENV statement - only macros are allowed before SETENV opCode");
			}
			//------------------------------------------
			// Get OpCode processor for specified opCode
			//------------------------------------------
			// Try framework opCodes first
			opCodeProcessor = frameworkOpCodes.getOpCodeProcessor(this, opCode); 
			if (opCodeProcessor == null) {
				// Try extension opCodes
				if (extensionOpCodes != null) {
					opCodeProcessor = extensionOpCodes.getOpCodeProcessor(this, opCode); 							
				}
			}
			if (opCodeProcessor == null) {
				// Try architecture opCode
				opCodeProcessor = architectureOpCodes.getOpCodeProcessor(this, opCode); 
			}
			if (opCodeProcessor == null) {
				return putErrorFalse(String.format("Invalid opCode [%s] at line %s column %d",
						opCode.image, lines[opCode.beginLine - 1].lineNo, opCode.beginColumn));
			}
			// Issue error is label specified when it cannot be used
			boolean noLabel = opCodeProcessor.getNoLabel();
			boolean needSection = opCodeProcessor.getNeedSection();
			boolean needLabel = opCodeProcessor.getNeedLabel();
			// A symbol is created unless the opCode allows no label
			// and does not need a section
			int symMode = 
					(noLabel == false || needSection == true) ?
							1	// Symbol is required
							:
							0;	// Symbol not required
			if (opCodeProcessor.getNoLabel() == true) {
				if (this.label != null) {
					return putErrorFalse("Label specified but not allowed for this opCode");
				}
			}  
			//-------------------------------------------
			// At this point there is not an unrecognized
			// opCode, we can validate parameters
			//-------------------------------------------
			// First, get number of parameters
			int posMinMax[];
			boolean posDefault[];
			int posIndex, keyIndex;
			int posNum = opCodeParm.getPositionalParmListSize();
			int subNum;
			int subMinMax[][];
			boolean subDefault[][];
			DVOpCodeParm.SubParm[] subParmList;
			// Positional
			if ((posMinMax = opCodeProcessor.getPosParmMinMax()) == null) {
				if (posNum > 0) {
					return putErrorFalse("No positional parameters allowed for this opCode\n");
				}
			} else {
				if (posNum < posMinMax[0] || posNum > posMinMax[1]) {
					return posMinMax[0] == posMinMax[1] ?
							putErrorFalse(String.format("Number of positional parameters is [%d] - it must be %d\n",
									posNum, posMinMax[0]))
								:
							putErrorFalse(String.format("Number of positional parameters is [%d] - it must be between %d and %d included\n",
									posNum, posMinMax[0],posMinMax[1]));
				} else {
					posDefault = opCodeProcessor.getPosParmDefault();
					subMinMax = opCodeProcessor.getSubParmMinMax();
					subDefault = opCodeProcessor.getSubParmDefault();
					for (posIndex = 0; posIndex < posNum; posIndex++) {
						// Check positional parameter
						if (posDefault == null || posDefault != null && posDefault[posIndex] == false) {
							if (opCodeParm.getPositionalParameter(posIndex).isEmpty()) {
								return putErrorFalse(String.format("Positional parameter in position [%d] is defaulted - default not available", posIndex + 1));
							}
						}
						// Check sub parameters if any
						subNum = opCodeParm.getSubParmListSize(posIndex);
						if (subMinMax == null) {
							if (subNum > 0) {
								return putErrorFalse(String.format("Positional parameter [%d] cannot have any sub-parameters\n", posIndex + 1));
							}
						} else {
							if (subNum < subMinMax[posIndex][0] ||
									subNum > subMinMax[posIndex][1]) {
								return subMinMax[posIndex][0] == subMinMax[posIndex][1] ?
										putErrorFalse(String.format("Number of sub-parameters for positional parameter [%d] is [%d] - it must be %d\n",
												posIndex + 1, subNum, subMinMax[posIndex][0]))
											:
										putErrorFalse(String.format("Number of sub-parameters for positional parameter [%d] is [%d] - it must be between %d and %d included\n",
												posIndex + 1, subNum, subMinMax[posIndex][0],subMinMax[posIndex][1]));
									}
									subParmList = opCodeParm.getSubParmList(posIndex);
									for (int subIndex = 0; subIndex < subNum; subIndex++) {
										// Sub-parameters follow the same rule as positional ones,
										// using the default table row of their positional
										// parameter.
										if (subDefault == null || subDefault != null && subDefault[posIndex][subIndex] == false) {
											if (subParmList[subIndex].getSubParm().isEmpty()) {
												return putErrorFalse(String.format("Sub-parameter for positional parameter [%d] in position [%d] is defaulted - default not available", posIndex, subIndex));
											}
										}
									}
							}
						}
					}
				}
			// Key words
			String[] validKeyWord = opCodeProcessor.getKeyWordList(); // Get allowed key-words
			String keyValue, allValues;
			if (validKeyWord != null) { // Key-words allowed
				int keyNum = opCodeParm.getKeyWordParmListSize();
				// keyWordParmIndex is indexed by the position of each key-word in the list allowed by the
				// processor, not by the order it was written, so processors can read a key-word at
				// a fixed index; key-words that were not written stay null.
				DVOpCodeParm.KeyWordParm[] keyWordParmIndex = new DVOpCodeParm.KeyWordParm[validKeyWord.length];
				DVOpCodeParm.KeyWordParm[] keyWordParms = opCodeParm.getKeyWordParmList();
				for (posIndex = 0; posIndex < keyNum; posIndex++) {
					keyValue = keyWordParms[posIndex].getKeyValue().toUpperCase();
					if (keyWordParms[posIndex].parameter.isEmpty()) {
						return putErrorFalse("Key-word paramter [%s=] has not been assigned any valaue", keyValue);
					}
					// Key-words are compared in upper case, so the allowed list must be in upper
					// case to match anything.
					for(keyIndex = 0; keyIndex < validKeyWord.length; keyIndex++) {
						if (keyValue.equals(validKeyWord[keyIndex])) {
							keyWordParmIndex[keyIndex] = keyWordParms[posIndex];
							break;
						}
					}
					if (keyIndex >= validKeyWord.length) {
						allValues = "";
						for(keyIndex = 0; keyIndex < validKeyWord.length; keyIndex++) {
							allValues = allValues + " " + validKeyWord[keyIndex];
						}
						return putErrorFalse(String.format("Key-word parameter [%s=] is not allowed - possible key-words are" + allValues,
									keyValue));
					}
				}
				opCodeParm.keyWordParmIndex = keyWordParmIndex;
			}
			if (symMode != 0) {
				// Create and add symbol
				symbol = symbols.getSymbol(label, this);
				if (symbol == null) {
					return putErrorFalse("Duplicate symbol [" + label + "]");
				}
				// Abort if the symbol is unnamed ("#" prefix) but a label is required
				if (needLabel == true && symbol.name.startsWith("#")) {
					return putErrorFalse("Label required but missing");
				}
				// Set symbol alignment and length
				symbol.align = opCodeProcessor.getAlign();
				symbol.length = opCodeProcessor.getLength();
				if (opCodeProcessor.getValueInParm() == true) {
					symbol.valueExpression = opCodeProcessor.getValueExpression(this);
				}
				// processing of optional REPL parameter
				if (opCodeProcessor.getRepl() != null) {
					symbol.replExpression = DVExpression.getConstantExpression(opCodeProcessor.getRepl(), this);
				} else { 
					symbol.replExpression = opCodeProcessor.getReplExpression(opCodeParm, this);
				}
			}
			// Set effective alignment value of owner section, if any
			if (needSection == true) {
				if (sections.currSection == null) {
					putError("An active section/memory map is required but none has been started");
					return false;
				}
				// A section is aligned to the largest alignment of any statement it owns; symbol
				// is set at this point because needSection forces symMode to 1.
				sections.currSection.alignValue =
					sections.currSection.alignValue.max(symbol.align);
				ownerSection = sections.currSection;
				if (counterAlign != null)
					counterAlign.intConstant = symbol.align;
				// Set symbol value expressions referring to section segments
				sections.setNextSymbolValueExpression(this);
			}
			// A symbol without a value expression gets the constant 0, so later evaluation always
			// has an expression to read.
			if (symbol != null && symbol.valueExpression == null) {
				// Make 0 the value of explicit initial value if no value expression has bee generated
				symbol.valueExpression = DVExpression.getConstantExpression(BigInteger.ZERO, this);
			}
			// Process opCode
			return opCodeProcessor.preProcessOpCode(this);
		}

		
		/**
		 * Set alignment bigger than specified, if needed
		 * 
		 * @param requiredAlign
		 */
		public void guaranteeAlignment(BigInteger requiredAlign) {
			// Alignment can only be raised here, never lowered, and it needs an owner section.
			ownerSection.alignValue = ownerSection.alignValue.max(requiredAlign);
		}		
		
		/**
		 * Utility methods to get sections and symbols
		 */
		protected DVSections getSections() {
			return sections;
		}
		
		protected DVSymbols getSymbols() {
			return symbols;
		}
		
		/**
		 * Get statement label
		 */
		public String getLabel() {
			return (label == null) ? null : label.image;
		}

		public DVSymbols.Symbol getSymbol() {
			return symbol;
		}
		
		/**
		 * Set User Object same value is returned by APIs
		 * 
		 * @param value
		 */
		public void setUserObject(Object value) {
			userObject = value;
		}
		
		/**
		 * Return value previously set with setUserObject() API
		 */
		public Object getUserObject() {
			return userObject;
		}
		
		/**
		 * Adds a relocation value to current section at the
		 * current statement offset
		 * 
		 * @param symbol
		 * @param displacement
		 * @param relocationID
		 */
		public void addRelocation(DVSymbols.Symbol symbol, BigInteger displacement, DVAbi.RelocationID relocationID) {
			ownerSection.addRelocation(this, symbol, getOffset(), displacement, relocationID);
		}
		
		/**
		 * Get PC Relative displacement, if one is available. Validate
		 * length and if needed alignment by requiring that a multiple
		 * is specified as parameter. No multiple specified is
		 * equivalent of no alignment
		 * 
		 */
		public Object getRelativeDisplacement(int posParmNum, int length) {
			return getRelativeDisplacement(posParmNum, length, 0);
		}

		/**
		 * The result is an integer masked to length bits, or the expression token itself when the
		 * target is in another section or external and can only be resolved later; errors return
		 * null.
		 */
		public Object getRelativeDisplacement(int posParmNum, int length, int multiple) {
			// Get expression
			DVExpression.ExprToken tok = this.getOpCodeParm().getPositionalParameterValue(posParmNum);
			BigInteger pcRel;
			if (tok == null) {
				putError("PC Relative displacement is required but it is missing");
				return null;
			}
			// Move in the form of PC relative displacement
			if (DVExpression.INT_VALUE.contains(tok.type)) {
				pcRel = tok.intConstant;
			} else if (tok.type == DVExpression.TokenType.OFFSET) {
				if (tok.getOffsetSection() != this.ownerSection) {
					// Return TokOffset as it is for later processing
					// when section positioning is know
					return tok;
				} else {
					// Note: tok.intConstant points to a symbol whose value is section displacement
					// Current statement followed by its symbol is guaranteed to be in the same section
					pcRel = tok.intConstant.subtract(this.symbol.resultValue.intConstant);
				}
			} else if (tok.type == DVExpression.TokenType.EXTERNAL_VALUE) {
				return tok;				
			} else {
				putError("PC Relative displacement resolves to invalid type [%s]",
						tok.type.name());
				return null;
			}
			// Width is checked against length bits including the sign: for length 12, a
			// displacement of 2047 has 11 significant bits and is accepted, while 2048 has 12 and
			// is rejected.
			if (pcRel.bitLength() >= length) {
				putError("PC Relative displacement is [%d] wide - maximum allowed is [%d]",
						pcRel.bitLength() + 1, length);
				return null;
			}
			// With multiple 2, an odd displacement is reported as out of alignment; multiple 0
			// skips the check.
			if (multiple > 0 &&
				pcRel.divideAndRemainder(BigInteger.valueOf(multiple))[1].intValue() != 0) {
				putError("PC Relative displacement is out of alignment");
				return null;
			}
			// Masking keeps a negative displacement in two's complement form: -2 with length 12
			// gives 0xFFE.
			return pcRel.and(BigInteger.valueOf((1l << length) - 1)); // Mask as needed to build opCode
		}

		
		/**
		 * Get the closest statement, starting from this one and going
		 * backwards, that belongs to a section
		 */
		protected Statement getPrevSectStatement() {
			Statement stmt;
			// The search starts from this statement, so a statement that owns a section returns
			// itself.
			for (int i = statementList.indexOf(this); i >= 0; i--) {
				if ((stmt = statementList.get(i)).ownerSection != null) {
					return stmt;
				}
			}
			return null;
		}
		
		//-------------------------------------------
		// Methods for messages and trace of opCodes
		//-------------------------------------------
		public void logMsg(String line) {
			DVStatements.this.log(line, false);
		}

		public void logErr(String line) {
			DVStatements.this.log(line, true);
		}
		
		public void logTrace(String line) {
			if (traceFlag == true) {
				DVStatements.this.log(line, false);
			}
		}
		
		//---------------------------------------------------
		// Clean up statement so it can be re-run in phase II
		//---------------------------------------------------

		protected void resetStatement() {
			// Only second-phase messages are cleared; warning goes back to its first-phase value,
			// but error is kept, so a statement that failed in the first phase is still skipped by
			// genCode.
			secondPhaseMessages.clear();
			warning = firstPhaseWarning;
		}
		//------------------------------------
		// Members of Statement inner calss
		//------------------------------------
		protected final DVStatements statements = DVStatements.this;
		protected boolean isMacro  = false;
		protected int sectionIndex = -1;
		protected DVParseInput.Line[] lines = null;
		protected ArrayList<String> firstPhaseMessages = new ArrayList<String>();
		protected ArrayList<String> secondPhaseMessages = new ArrayList<String>();
		protected boolean firstPhaseWarning = false;
		protected boolean warning = false;
		protected boolean error = false;
		protected Token label;
		protected Token opCode = null;
		protected String opCodeCurr;
		protected DVOpCodeParm opCodeParm;
		protected DVOpCodeParm opCodeParmCurr;
		protected BigInteger offsetCurr;
		protected DVOpCodeProcessor opCodeProcessor;
		protected DVCode genCode;
		protected DVSymbols.Symbol symbol = null;
		protected DVUtil.Endianness endianness = DVUtil.Endianness.UNDEFINED;
		protected DVSections.Section ownerSection = null;
		protected DVExpression.ExprToken counterAlign = null;
		protected Object userObject = null;
	}
	
	/**
	 * Get statement added to list most recently
	 */
	protected Statement getLastStatement() {
		int last = statementList.size() - 1;
		if (last < 0) {
			return null;
		}
		return statementList.get(last);
	}

	/*
	 * Add a new statement from first phase of translation 
	 */
	protected Statement add(DVParseInput.Line[] lines) {
		currStatement = new Statement();
		currStatement.lines = lines;
		statementList.add(currStatement);
		return currStatement;
	}
		
	/**
	 * Check if at least an END statement as been issued
	 */
	protected void checkEndStatement() {
		if (endOpCode == false) {
			Statement end = getLastStatement();
			if (end == null) {
				// no statement to show it on: the log of the listing shows it
				logMsg("Error:   Missing END statement");
				end = currStatement;
			}
			end.putError("Missing END statement");
		}
	}
	
	//--------------------------------
	// Methods for messages and trace
	//--------------------------------
	/**
	 * Log method
	 * 
	 * @param line
	 */
	public void logMsg(String line) {
		log(line, false);
	}
	
	public void logErr(String line) {
		log(line, true);
	}
	
	public void logTrace(String line) {
		if (traceFlag == true) {
			log(line, false);
		}
	}
	
	/**
	 * Error lines also go to standard error; every line ends up in the log list of the current
	 * phase with a trailing newline.
	 */
	protected void log(String line, boolean error) {
		if (!line.endsWith("\n")) {
			line = line + "\n";
		}
		if (error == true) {
			System.err.print(line);
		}
		if (secondPhase == true) {
			logListSecondPhase.add(line);
		} else {
			logListFirstPhase.add(line);
		}
	}

	public void setLogTrace(boolean traceFlag) {
		this.traceFlag = traceFlag;
	}

	//-----------------------------------
	// Generate code and update statement
	//-----------------------------------
	protected void genCode() {
		// Parameter expressions are evaluated again for every statement, even ones in error,
		// before code generation, so values reflect the symbol values of the current pass.
		DVCode next;
		for (Statement stmt: statementList) {
			if (stmt.opCodeProcessor != null) {
				if (stmt.opCodeParm != null) {
					// Evaluate expressions for all parameters and sub-parameters
					for (DVOpCodeParm.PositionalParm pp: stmt.opCodeParm.posParmList) {
						pp.parameterValue = pp.parameter.evaluate(false);
						for (DVOpCodeParm.SubParm sp: pp.subParmList) {
							sp.subParmValue = sp.subParm.evaluate(false);
						}
					}
					for (DVOpCodeParm.KeyWordParm kp: stmt.opCodeParm.keyWordParmList) {
						kp.value = kp.parameter.evaluate(false);
					}
				}
				if (stmt.error == true) {
					continue;
				}
				// Reset offsetCurr, opCodeCurr and opCodeParmCurr
				// before and after code generation
				stmt.opCodeCurr = null;
				stmt.opCodeParmCurr = null;
				stmt.offsetCurr = null;
				stmt.genCode = stmt.opCodeProcessor.generateCode(stmt);
				stmt.opCodeCurr = null;
				stmt.opCodeParmCurr = null;
				stmt.offsetCurr = null;
				if (stmt.genCode != null) {
					if (stmt.genCode.next != null) {
						// Process continuation buffers
						for (next = stmt.genCode.next; next != null; next = next.next) {
							if (stmt.genCode.code == null) {
								if (next.code != null) {
									stmt.genCode.code = next.code;
								}
							} else {
								if (next.code != null) {
									byte[] temp = stmt.genCode.code;
									int oldLength = stmt.genCode.code.length;
									stmt.genCode.code = new byte[oldLength + next.code.length];
									for (int i = 0; i < oldLength; i++) {
										stmt.genCode.code[i] = temp[i];
									}
									for (int i = 0; i < next.code.length; i++) {
										stmt.genCode.code[oldLength + i] = next.code[i];
									}
								}
							}
						}
					}
					if (stmt.genCode.code != null) {
						// The stored length is per repetition: 12 bytes generated with REPL 3 give
						// length 4. When the total differs from length times REPL,
						// changedLengthFlag is set so another pass can lay the sections out again.
						if (stmt.genCode.code.length != 
								stmt.symbol.length.multiply(stmt.symbol.resultRepl.intConstant).intValue()) {
							changedLengthFlag = true;
							// New length is available and guaranteed to be different
							// from old one, set it in statement
							stmt.symbol.length = BigInteger.valueOf(stmt.genCode.code.length).divide(stmt.symbol.resultRepl.intConstant);
						}
					}
				}
			}
		}
		// Call post-process code hook
		architectureOpCodes.postProcess();
	}
	
	/**
	 * Return ELF file binary
	 */
	protected byte[] generateElfBinary() {
		return new DVSectionTable(
				abi, sections, symbols, (setFile == true) ? inputFileName : null).getElfBinary();
	}

	
	/**
	 * The following class is used to manage bases created dynamically
	 * during the assembly of a compilation unit. An opCode encountering
	 * a symbol can then use the following APIs:
	 * Base getBase(String)
	 * Base getBase(DVSections.Section, BigInteger, boolean)
	 */
	public class Base {
		protected final Statement owner;
		protected final String id;
		protected final DVSections.Section section;
		protected final BigInteger offset;
		protected final BigInteger register;

		protected Base(Statement owner, String id, DVSections.Section section, BigInteger offset, BigInteger register) {
			this.owner = owner;
			this.id = id;
			this.section = section;
			this.offset = offset;
			this.register = register;
		}

		public Statement getOwner() {
			return owner;
		}
		
		public String getID() {
			return id;
		}
		
		public DVSections.Section getSection() {
			return section;
		}
		
		public BigInteger getOffset() {
			return offset;
		}
		
		public BigInteger getRegister() {
			return register;
		}
	}
	
	//------------------------------
	// Methods managing second phase
	//------------------------------
	protected void setSecondPhase() {
		secondPhase = true;
	}
	
	/**
	 * Restores the state in which the second pass can process every statement again: bases are
	 * cleared, the warning count goes back to the first-phase total and each statement and section
	 * is reset.
	 */
	protected void resetSecondPhase() {
		changedLengthFlag = false;
		activeBaseList.clear();
		warnings = firstPhaseWarnings;
		for (Statement stmt: statementList) {
			stmt.resetStatement();
		}
		sections.resetSections();
	}
	
	//================================
	// Statement fields of outer class
	//================================
	// Framework OpCodes managing Architecture and Extension
	protected String hexCodeHeader = "--- Architecture/Abi no found ---";
	protected final DVFrameworkOpCodes frameworkOpCodes = new DVFrameworkOpCodes();
	protected DVOpCodes architectureOpCodes = null;
	protected DVOpCodes extensionOpCodes = null;
	protected DVAbi abi = null;
	protected final DVSymbols symbols;
	protected final DVSections sections;
	protected DVUtil.Endianness defaultEndianness = DVUtil.Endianness.UNDEFINED;
	protected DVUtil.Endianness currentEndianness = DVUtil.Endianness.UNDEFINED;
	protected int currStatementFirstLineIndex = 0;
	/**
	 * currStatement starts as a placeholder statement with no lines, so the outer methods have a
	 * Statement to report through before add is called.
	 */
	protected Statement currStatement = new Statement();
	protected boolean endOpCode = false;
	protected boolean setFile = false;
	protected final ArrayList<Statement> statementList = new ArrayList<Statement>();
	protected boolean changedLengthFlag = false;
	protected int firstPhaseWarnings = 0;
	protected int warnings = 0;
	protected int errors = 0;
	protected final ArrayList<Base> activeBaseList = new ArrayList<Base>();
	// Log messages
	protected final LinkedList<String> logListFirstPhase = new LinkedList<String>();
	protected final LinkedList<String> logListSecondPhase = new LinkedList<String>();
	protected boolean secondPhase = false;
	protected boolean traceFlag = false;
}
