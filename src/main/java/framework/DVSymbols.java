package framework;

import java.math.BigInteger;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;

/*
 * This class keeps all the details for symbols.  This is also where all the 
 * resolution and dependency work is done.
 */

public class DVSymbols {

	
	/*
	 * Main data is kept in a Symbol - this is a class unto itself.
	 */

	public class Symbol {
		/*
		 * Where we defined it and what the name is.
		 */

        protected Token token;
		protected String name;

		protected DVStatements.Statement owner = null;

		/*
		 * The index - this will only be filled in when the ELF symbol section is built,
		 * and only for symbols that are placed in the symbol table.
		 */

		protected BigInteger index = null;

		/*
		 * All symbols will have a value as well as a length.
		 */

		protected Symbol(Token token) {
            this.token = token;
			// Upper-casing makes lookups case-insensitive: "abc" and "ABC" name the same symbol.
			name = token.image.toUpperCase();
			// All symbol names are kept upper case.
			symbolMap.put(name, this);
		}

		/**
		 * Used when only a name is known; the token may be null and is filled in later when the
		 * symbol is defined.
		 */
		protected Symbol(Token token, String s) {
            this.token = token;
			name = s.toUpperCase();
			// All symbol names are kept upper case.
			symbolMap.put(name, this);
		}

		/*
		 * A symbol is resolved in two parts - value and repl. Each part has an
		 * expression that may reference other symbols, so both values and repls
		 * may depend on the values or repls of other symbols.
		 *
		 * Each symbol keeps the lists of symbols that depend on its value and on
		 * its repl, and counts how many dependencies it still waits for. Symbols
		 * with nothing to wait for are put on a ready list; resolving a part
		 * lowers the counts of its dependents and readies those that reach zero.
		 *
		 * NOTE: repl MUST resolve to either an absolute or a displacement -
		 * anything else is an error.
		 */

		// Tokens and expression representing symbol value
		protected DVExpression valueExpression = null;
		protected DVExpression.ExprToken resultValue = null;
		/**
		 * Allocated lazily by the set...Dependency methods, so null means no dependents. Every
		 * reader checks for null first.
		 */
		protected HashSet<DVSymbols.Symbol> valueValueDependentList = null;  // Symbols whose value depends on this value
		protected HashSet<DVSymbols.Symbol> valueReplDependentList = null;   // Symbols whose repl depends on this value
		protected int valueNumberDependencies = 0; 

		// Expression representing symbol repl
        // Repl is how many times something is repeated. It too is an evaluation.
		protected DVExpression replExpression = null;
		protected DVExpression.ExprToken resultRepl = null;
		protected HashSet<Symbol> replReplDependentList = null;  // Symbols whose repl depends on this repl
		protected HashSet<Symbol> replValueDependentList = null;   // Symbols whose value depends on this repl
		protected int replNumberDependencies = 0; 

		// Length of a single item of the symbol
		protected BigInteger length = null;

		// Alignment of the symbol, null when it has none
		protected BigInteger align = null;


		/*
		 * After an expression is analysed and the dependant symbols are noted, the count of how many references
		 * are made to other labels is squirrelled away in these values - this is used to set the initial counters
		 * before evaluation commences. 
		 */
		protected int originalValueNumberDependencies;
		/**
		 * Counts survive evaluation; evaluate() copies them into the working counters on each run
		 * so it can be repeated.
		 */
		protected int originalReplNumberDependencies;

		protected BigInteger prevLength = null;   // length before evaluation


					/*
					 * Each symbol may be defined:
					 * 
					 * local. That is, it is defined within the file.
					 * 
					 * common. That is, a size and alignment are kept for it
					 * rather than a value.
					 * 
					 * external. That is, it is defined by another file.
					 * 
					 * exported. A locally defined symbol that is made available
					 * to other files.
					 */

		protected boolean isExternal = false;
		protected boolean isCommon = false;

				/*
				 * External symbols: the name and bind used in the ABI.
				 */

		protected String externalName = null;    // The name by which this EXTERNAL is known in ABI
		protected BigInteger externalBind = null;

				/*
				 * Common symbols: size and alignment.
				 */

		protected BigInteger commonSize = null;
		protected BigInteger commonAlign = null;

		// This is for those symbols that have been defined locally and exported.
		protected boolean isExported = false;

		protected boolean isLocalExported = false;  // Exported as a local symbol


		// Export info

		protected String exportName = null;           // The name that will be exported
		protected BigInteger exportBind = null;          // how it will be bound
		protected BigInteger exportType = null;          // the type of symbol
		protected BigInteger exportSize = null;          // size given for the export


		/*
		 * While the symbol information is available, it is very nice to know
		 * where the symbols were referenced from.
		 */

		protected TreeMap<String, DVStatements.Statement> referenceMap = new TreeMap<String, DVStatements.Statement>();


                /*
                 * Record that 'symbol' depends on this symbol and count the
                 * dependency against 'symbol'. A dependency is only counted once.
                 */		
		protected void setValueValueDependency (Symbol symbol)
		{
			if (valueValueDependentList == null)
				valueValueDependentList = new HashSet<DVSymbols.Symbol> ();
			
			// HashSet.add returns false for a duplicate, so a symbol that references this one
			// twice is counted only once. Otherwise its counter would never reach zero.
			if (!valueValueDependentList.add (symbol))
				return;
			
			symbol.originalValueNumberDependencies++;
		}
		
		protected void setValueReplDependency (Symbol symbol)
		{
			if (valueReplDependentList == null)
				valueReplDependentList = new HashSet<DVSymbols.Symbol> ();
			
			if (!valueReplDependentList.add (symbol))
				return;
			
			symbol.originalReplNumberDependencies++;
		}
		
		protected void setReplValueDependency (Symbol symbol)
		{
			if (replValueDependentList == null)
				replValueDependentList = new HashSet<DVSymbols.Symbol> ();
			
			if (!replValueDependentList.add (symbol))
				return;
			
			// A value that depends on a repl waits on its value counter, so this raises the value
			// count, not the repl count.
			symbol.originalValueNumberDependencies++;
		}
		
		protected void setReplReplDependency (Symbol symbol)
		{
			if (replReplDependentList == null)
				replReplDependentList = new HashSet<DVSymbols.Symbol> ();
			
			if (!replReplDependentList.add (symbol))
				return;
			
			// Counted against the dependent's repl counter; the repl side of evaluate() decrements
			// the same counter.
			symbol.originalReplNumberDependencies++;
		}
		
		/*
		 * If someone marks a symbol as COMMON then it comes here. There are checks to make sure
		 * the symbol has not already been defined as part of this file.
		 */
		protected void markSymbolCommon(DVStatements.Statement line) {

			// Any owner means the symbol is already defined locally, so this check comes before
			// the COMMON and EXTERNAL checks.
			if (owner != null) {
				line.putError("Symbol [" + name
						+ "] defined as LOCAL - cannot be redefined as COMMON");
				return;
			}

			if (isCommon) {
				line.putError("Symbol [" + name
						+ "] already defined as COMMON - statement ignored");
				return;
			}

			if (isExternal) {
				line.putError("Symbol ["
						+ name
						+ "] has already been defined as EXTERNAL - cannot be redefined as COMMON");
				return;
			}

			isCommon = true;
		}

		
		/*
		 * Record the size, alignment and external name of a COMMON symbol.
		 */
		protected void setSymbolCommon(BigInteger commonSize, BigInteger commonAlign, String externalName) {
			this.commonSize = commonSize;
			this.commonAlign = commonAlign;
			this.externalName = (externalName == null) ? name : externalName;
			this.externalBind = DVUtil.symbolBindGlobal;
		}


		/*
		 * Mark a symbol as exported. 
		 */
		protected void markSymbolExported(DVStatements.Statement line) {

			if (isExported) {
				line.putError("Symbol [" + name
						+ "] has already been EXPORTED - statement ignored");
				return;
			}

			isExported = true;
		}
		
		/*
		 * Set the export details of a symbol. Size and name default from the
		 * symbol itself when not given.
		 */
		protected void exportSymbol(
				DVStatements.Statement line, 
				BigInteger exportBind, 
				BigInteger exportType,
				BigInteger exportSize, 
				String exportName)
		{

			// Only symbols defined inside a section can be in an MMAP; a symbol with no owner or
			// section skips this check.
			if (owner != null  && owner.ownerSection != null)
			{
				if (owner.ownerSection.type == DVSections.SectionType.MMAP) {
					line.putError("Symbol [" + name + "] is defined in an MMAP and cannot be exported");
					return;
				}
			}

			if (!statements.abi.verifySymbolType (exportType))
			{
				line.putError("External symbol type [0x" + exportType.toString(16) + "] is invalid");
				return;
			}

			this.exportType = exportType;

			if (!statements.abi.verifyExportedSymbolBind(exportBind)) {
				line.putError(
						"External symbol bind [0x"
								+ exportBind.toString(16)
								+ "] is invalid");
				return;
			}

			this.exportBind = exportBind;

			if (exportSize == null) 
			{
				// The default export size is item length times repl, e.g. length 4 with repl 10
				// gives 40. This needs both length and resultRepl to be set, so the call must
				// follow evaluation.
				exportSize = length.multiply (resultRepl.intConstant); // default length unless stated
			}
			this.exportSize = exportSize;

			if (exportName == null) {
				this.exportName = name; // default export name
			}else
			{
				this.exportName = exportName;
			}
		}

		
		/*
		 * Mark a symbol as being external.
		 */
		protected void markSymbolExternal(DVStatements.Statement line) {

			if (owner != null) {
				line.putError("Symbol [" + name
						+ "] is LOCAL - cannot be redefined as EXTERNAL");
				return;
			}

			if (isCommon) {
				line.putError("Symbol ["
						+ name
						+ "] has already been defined as COMMON - cannot be redefined as EXTERNAL");
				return;
			}

			if (isExternal) {
				line.putError("Symbol ["
						+ name
						+ "] has already been defined as EXTERNAL - statement ignored");
				return;
			}

			isExternal = true;
		}

		protected void setSymbolExternal(DVStatements.Statement line, BigInteger externalBind,
				String externalName) {

			if (!statements.abi.verifyExternalSymbolBind(externalBind)) {
				line.putError("External symbol bind [0x"
						+ externalBind.toString(16) + "] is invalid");
				return;
			}

			this.externalBind = externalBind;

			if (externalName == null) {
				this.externalName = name; // default external name
			} else {
				this.externalName = externalName;
			}
		}

                /*
                 * Mark the symbol as exported locally under its own name.
                 */
		 void setLocalExport()
		  {
		  isLocalExported   = true;
		  exportName			= name;
		  // Uses the length of a single item, not length times repl as exportSymbol does.
		  exportSize        = length;
		  }

		/*
		 * Add a symbol reference to the list, keyed by the line number of the
		 * referencing statement.
		 */

		protected void addReference(DVStatements.Statement line) {
			// Keyed by the line number string, so a second reference from the same line replaces
			// the first. Keys sort as strings, not as numbers.
			referenceMap.put(line.lines[0].lineNo, line);
		}


		/*
		 * The name of the symbol and the section containing it.
		 */

		public String getName() {
			return name;
		}

		public DVSections.Section getSection() {
			// Needs an owner; a symbol that is only external or common has none.
			return owner.ownerSection;
		}

		/*
		 * Return the value of the symbol available for those wanting to scan the
		 * symbol table for info.
		 */

		public BigInteger getValue() {
			// Valid only after evaluate() has resolved the value.
			return resultValue.intConstant;
		}

	}

        
	/**
	 * Every Symbol constructor registers itself here under its upper-cased name, so a later symbol
	 * with the same name replaces the earlier entry. Being a TreeMap, iteration is in name order,
	 * which fixes the order of evaluation and of symbol table entries.
	 */
	protected final TreeMap<String, Symbol> symbolMap = new TreeMap<> ();

	protected final DVStatements statements;

	protected DVSymbols(DVStatements statements) {
		this.statements = statements;
	}

	/*
	 * symbol looked up by name rather than token - created if it does not exist
	 */
	protected Symbol getSymbol (String name)
	{
		// Upper-case to match the keys stored by the constructors. A miss creates and registers an
		// unowned symbol.
		Symbol symbol = symbolMap.get(name.toUpperCase());
		if (symbol == null)
			symbol = new Symbol (null, name);
		return symbol;
	}
	
	
	/*
	 * Get a symbol - if it does not exist it is created. If it already has an
	 * owner null is returned; errors are reported if it is EXTERNAL, COMMON or
	 * exported from an MMAP. Otherwise it is given this owner and returned.
	 */
	protected Symbol getSymbol (Token token, DVStatements.Statement owner) {
		Symbol symbol = null;
		
		// A statement with no label still gets a unique hidden symbol.
		if (token == null)
			return getHiddenSymbol (owner);

		symbol = symbolMap.get(token.image.toUpperCase());

		if (symbol == null) {
			symbol = new Symbol(token);
			symbol.owner = owner;
			return symbol;
		}

		// Null here means a duplicate definition; the caller is expected to report it.
		if (symbol.owner != null)
			return null; // already defined

		if (symbol.isExternal) {
			owner.putError("Symbol [" + symbol.name + "] has been defined as External");
			return null;
		}

		if (symbol.isCommon) {
			owner.putError("Symbol [" + symbol.name + "] has been defined as Common");
			return null;
		}
		// An exported symbol may not be defined inside an MMAP section. exportSymbol applies the
		// same rule in the other order.
		if (symbol.isExported &&  owner.ownerSection != null)
		{
			if (owner.ownerSection.type
					== DVSections.SectionType.MMAP) {
				owner.putError("Symbol [" + symbol.name + "] is defined in an MMAP and cannot be exported");
				return null;
			}
		}

		symbol.owner = owner;
		// Takes the defining token, so positions refer to the definition rather than a reference.
		if (symbol.token == null)
			symbol.token = token;  // symbol was created by name only
		return symbol;
	}

	protected enum SymbolComponent {VALUE, LENGTH, REPL, SIZE};





	/**
	 * Working counters and derived export data are reset before the dependency lists are rebuilt.
	 */
	protected void setDependencies() {

		for (Symbol symbol : symbolMap.values())
		{
			symbol.valueNumberDependencies = 0;
			symbol.replNumberDependencies = 0;
			
			symbol.externalName
			=
			null;
		}
		
		for (Symbol symbol : symbolMap.values()) {
			// Only locally defined symbols have expressions; external, common and undefined ones
			// have none to scan.
			if (!symbol.isExternal && !symbol.isCommon && symbol.owner != null) {
				symbol.valueExpression.setValueDependencies (symbol);
				symbol.replExpression.setReplDependencies (symbol);

				symbol.externalName
				=
				null;
				symbol.exportName = null;
				symbol.exportType = null;
				symbol.exportSize =  null;
				symbol.isLocalExported = false;
			}
		}

		/*
		 * Trace the dependency lists
		 */
		for (Symbol symbol : symbolMap.values()) {

			if (symbol.valueValueDependentList != null)
			{
				statements.logTrace ("Value on Value dependent list - Symbol: " + symbol.name);
				for (Symbol dependent : symbol.valueValueDependentList)
					statements.logTrace ("                          Dependent Symbol: " + dependent.name);
			}

			if (symbol.valueReplDependentList != null)
			{
				statements.logTrace ("Value on Repl  dependent list - Symbol: " + symbol.name);
				for (Symbol dependent : symbol.valueReplDependentList)
					statements.logTrace ("                          Dependent Symbol: " + dependent.name);
			}

			if (symbol.replValueDependentList != null)
			{
				statements.logTrace ("Repl  on Value dependent list - Symbol: " + symbol.name);
				for (Symbol dependent : symbol.replValueDependentList)
					statements.logTrace ("                          Dependent Symbol: " + dependent.name);
			}

			if (symbol.replReplDependentList != null)
			{
				statements.logTrace ("Repl  on Repl  dependent list - Symbol: " + symbol.name);
				for (Symbol dependent : symbol.replReplDependentList)
					statements.logTrace ("                          Dependent Symbol: " + dependent.name);
			}
		}

	}

	/*
	 * We will scan all the symbols and produce a list of symbols to evaluate and
	 * then evaluate them
	 */

	protected  boolean evaluate ()
	{
		LinkedList <Symbol> readyList = new LinkedList <Symbol> ();
		// Each counter that is not yet zero adds a failure, and each one that reaches zero removes
		// it. Undefined symbols stay counted, so true is returned only if everything resolved.
		int failures = 0;   // Zero unless there are symbols that could not be resolved

		for (Symbol symbol : symbolMap.values())
		{       
			// Undefined symbols are reported once for each referencing line, then skipped; they
			// never reach the ready list.
			if (symbol.owner == null)              // symbol referenced but not defined here
			{
				if (symbol.isExternal || symbol.isCommon)
					continue;                      // defined elsewhere

				// Report every reference to the undefined symbol
				for (Map.Entry <String, DVStatements.Statement> ref : symbol.referenceMap.entrySet()) {
					ref.getValue().putError("Symbol [%s] has not been defined and is unresolved", symbol.name);
				}
				failures ++;          // counted it as a failure
				continue;
			}

			symbol.resultValue = null;
			symbol.valueNumberDependencies = symbol.originalValueNumberDependencies;
			symbol.resultRepl = null;
			symbol.replNumberDependencies = symbol.originalReplNumberDependencies;

			boolean ready = false;

			// A symbol goes on the list once if either part is free. The loop below then resolves
			// only the parts whose own counter is zero.
			if (symbol.valueNumberDependencies == 0) {
				ready = true;
			} else
				failures++;

			if (symbol.replNumberDependencies == 0) {
				ready = true;
			} else
				failures++;

			if (ready) {
				readyList.addLast(symbol);
			}

			statements.logTrace (String.format ("*** Symbol %16s is resdy to be solved: %b", symbol.name,  ready));

			// Saved so a caller can compare lengths after the pass and decide whether to evaluate
			// again.
			symbol.prevLength = symbol.length; // so we can spot changes in length
		}

                /*
                 * Solve the lot. Keep looping till the ready list is empty.
                 */		
		while (!readyList.isEmpty()) {
			Symbol symbol = readyList.removeFirst();
			/*
			 * if the symbol is not resolved AND value dependency count is zero then
			 * there are two possible consequences which must both be separately
			 * allowed for
			 */
			if (symbol.resultValue == null && symbol.valueNumberDependencies <= 0) {
				statements.logTrace("--- Resolving value: " + symbol.name);

				symbol.resultValue = symbol.valueExpression.evaluate (false);

				if (symbol.valueValueDependentList != null)
					for (Symbol dependent : symbol.valueValueDependentList) {
						dependent.valueNumberDependencies--;
						// <= 0 rather than == 0 because a symbol could otherwise be missed if
						// counts were ever overcounted downward. Each entry at zero queues the
						// symbol again.
						if (dependent.valueNumberDependencies <= 0) {
							failures -- ;
							readyList.addLast(dependent);
						}
					}

				if (symbol.valueReplDependentList != null)
					for (Symbol dependent : symbol.valueReplDependentList) {
						dependent.replNumberDependencies--;
						if (dependent.replNumberDependencies <= 0) {
							failures--;
							readyList.addLast(dependent);
						}
					}
			}
			if (symbol.resultRepl == null && symbol.replNumberDependencies <= 0) {

				statements.logTrace("--- Resolving repl : " + symbol.name);

				// true asks the expression for a repl evaluation; a repl must be ABSOLUTE or
				// DISPLACEMENT, that is a type in INT_VALUE.
				symbol.resultRepl = symbol.replExpression.evaluate (true);
				if (symbol.resultRepl == null) {
					symbol.replNumberDependencies = 1; // evaluate reported the error; not evaluated again
					continue;
				}

                if (!DVExpression.INT_VALUE.contains(symbol.resultRepl.type))
                {
                    symbol.owner.putError(String.format(
                            "Replication for symbol [%s] resolves to [%s} - must resolve to either ABSOLUTE or DISPLACEMEN",
                            symbol.name, symbol.resultRepl.type.name()));

                    // On a bad type resultRepl is cleared and no dependents are released, so they
                    // remain unresolved and are reported below.
                    symbol.resultRepl = null;
                    symbol.replNumberDependencies = 1; // not evaluated again
                    failures++;
                    continue;
                }
                
				if (symbol.replValueDependentList != null)
					for (Symbol dependent : symbol.replValueDependentList) {
						dependent.valueNumberDependencies--;
						if (dependent.valueNumberDependencies <= 0) {
							failures--;
							readyList.addLast(dependent);
						}
					}

				if (symbol.replReplDependentList != null)
					for (Symbol dependent : symbol.replReplDependentList) {
						dependent.replNumberDependencies--;
						if (dependent.replNumberDependencies <= 0) {
							failures--;
							readyList.addLast(dependent);
						}
					}
			}
		}
		statements.logTrace("--- List of symbols");
		// Get a list of symbols that wre not resolved (if any)

		for (Symbol symbol : symbolMap.values())
		{       
			if (symbol.isExternal ||  symbol.isCommon)
				continue;

				if (symbol.resultValue == null) {
					statements.logTrace("--- Unresolved value: " + symbol.name);
					if (symbol.valueValueDependentList != null)
						for (Symbol dependent : symbol.valueValueDependentList) {
							// An unowned symbol here was never defined, so its dependents are told
							// why. Otherwise they are blamed on the unresolved part.
							if (symbol.owner == null)
								dependent.owner.putError("Symbol [" + dependent.name + "->Value]" + " unresolved due to undefined symbol ["
										+ symbol.name + "]");
							else
								dependent.owner.putError("Symbol [" + dependent.name + "->Value]" + " unresolved due to unresolved symbol ["
										+ symbol.name + "->Value]");
						}
					if (symbol.valueReplDependentList != null)
						for (Symbol dependent : symbol.valueReplDependentList) {
							if (symbol.owner == null)
								dependent.owner.putError("Symbol [" + dependent.name + "->Repl]" + " unresolved due to undefined symbol ["
										+ symbol.name + "]");
							else
								dependent.owner.putError("Symbol [" + dependent.name + "->Repl]" + " unresolved due to unresolved symbol ["
										+ symbol.name + "->Value]");
						}
				}
				else
					statements.logTrace("--- Resolved   value: "+ symbol.name + " Value: "+ symbol.resultValue.getValue());

				if (symbol.resultRepl == null) {
					statements.logTrace("--- Unresolved repl : " + symbol.name);
					if (symbol.replValueDependentList != null)
						for (Symbol dependent : symbol.replValueDependentList) {
							if (symbol.owner == null)
								dependent.owner.putError("Symbol [" + dependent.name + "->Value]" + " unresolved due to undefined symbol ["
										+ symbol.name + "]");
							else
								dependent.owner.putError("Symbol [" + dependent.name + "->Value]" + " unresolved due to unresolved symbol ["
										+ symbol.name + "->Repl]");
						}
					if (symbol.replReplDependentList != null)
						for (Symbol dependent : symbol.replReplDependentList) {
							if (symbol.owner == null)
								dependent.owner.putError("Symbol [" + dependent.name + "->Repl]" + " unresolved due to undefined symbol ["
										+ symbol.name + "]");
							else
								dependent.owner.putError("Symbol [" + dependent.name + "->Repl]" + " unresolved due to unresolved symbol ["
										+ symbol.name + "->Repl]");
						}
				}
				else
					statements.logTrace("--- Resolved   repl : "+ symbol.name + " Repl:  "+ symbol.resultRepl.getValue());
		}

		// Errors found by the loops above do not change this result; only the counter does.
		return failures == 0;
	}



        protected static Token getParseToken (String image)
        {
            // Kind -1 and position -1 mark a synthetic token that does not come from source text.
            Token token = new Token (-1, image);
            token.beginColumn = -1;
            token.beginLine = -1;
            return token;
        }
        
	/*
	 * Provide a hidden symbol for this statement
	 */

	protected Symbol getHiddenSymbol(DVStatements.Statement line) {

		// '#' plus the statement's line number gives a unique name for each line, e.g. "#12".
		Symbol symbol = new Symbol(getParseToken("#" + line.lines[0].lineNo.trim()));
                symbol.owner = line;
		return symbol;
	}



			/*
			 * Fill the symbol table in: the source file entry, the locally
			 * exported symbols, then the external, common and exported symbols.
			 */

			protected void fillElfSymbolSection(
					DVSectionTable.SymbolSection symbolSection, String sourceName) {
				BigInteger index;

				// The file entry comes first, as a LOCAL FILE symbol in the absolute section.
				if (sourceName != null)            // FILE entry for the source
					symbolSection.addSymbol(sourceName, BigInteger.ZERO,  BigInteger.ZERO,
							DVUtil.symbolBindLocal, 
							DVUtil.symbolTypeFile,
							DVUtil.specialSectionIndexAbsolute);

				for (Map.Entry<String, Symbol> entry : symbolMap.entrySet()) {
					Symbol symbol = entry.getValue();

					if (symbol.isLocalExported) {

						// Integer-valued results are absolute, so they use the special absolute
						// index. Others use their section's index.
						if (DVExpression.INT_VALUE.contains (symbol.resultValue.type))
							index = DVUtil.specialSectionIndexAbsolute;
						else
                                                {
							index = symbol.owner.ownerSection.elfSection.getIndex();
                                                }
                                               
						symbol.index = symbolSection
								.addSymbol(symbol.exportName, // Name of symbol as it will be exported
										symbol.resultValue.intConstant, 
										symbol.exportSize == null
												? symbol.length
												: symbol.exportSize, 
												DVUtil.symbolBindLocal,
										DVUtil.symbolTypeObject, index);
					}
				}

				// All LOCAL entries must come before any global one, so the table is split here
				// and the first pass must finish first.
				symbolSection.markLocal ();  // No more "LOCAL" entries from here on

				for (Map.Entry<String, Symbol> entry : symbolMap.entrySet()) {
					Symbol symbol = entry.getValue();

					BigInteger sectionIndex;
					String name;
					BigInteger value = BigInteger.ZERO;
					BigInteger size = BigInteger.ZERO;
					BigInteger bind = null;
					BigInteger type = null;

					// Undefined symbols have value and size zero; common symbols carry their
					// alignment as value and their size.
					if (symbol.isExternal || symbol.isCommon) {
						name = symbol.externalName;
						bind = symbol.externalBind;
						type = DVUtil.symbolTypeNoType;

						if (symbol.isExternal)
							sectionIndex = DVUtil.specialSectionIndexUndefined;
						else {
							sectionIndex = DVUtil.specialSectionIndexCommon;
							value = symbol.commonAlign;
							size = symbol.commonSize;
						}
					}

					else {
						if (symbol.isExported) {
							name = symbol.exportName;
							value = symbol.resultValue.intConstant;
							size = symbol.exportSize;
							bind = symbol.exportBind;
							type = symbol.exportType;

							if (DVExpression.INT_VALUE.contains (symbol.resultValue.type))
								sectionIndex = DVUtil.specialSectionIndexAbsolute;
							else
                                                        {
								sectionIndex = symbol.owner.ownerSection.elfSection.getIndex();
                                                        }
						} else
							continue;
					}

					symbol.index = symbolSection.addSymbol(name
							, value, size, bind, type, sectionIndex);
				}
			}
		}
