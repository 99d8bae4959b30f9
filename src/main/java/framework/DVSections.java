/*
 * Groups assembler statements into named sections and turns them into ELF output. A Section is
 * created when a section-opening statement arrives: it registers itself in sectionMap and becomes
 * currSection. Each later statement is appended to currSection through
 * setNextSymbolValueExpression, which chains its symbol's value to the previous statement's.
 * setCounter and resetCounter fold statement end values into a running maximum, which
 * setExpressionLength stores as the section length; that length must be set before buildBinaries
 * evaluates it. buildBinaries then copies generated code and relocations into the section table,
 * and resetSections clears per-pass state so the same statements can be processed again.
 */
package framework;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class DVSections {

	/**
	 * MMAP sections take no relocations and get no ELF section; only SECTION ones are emitted by
	 * buildBinaries.
	 */
	public enum SectionType {
		MMAP, SECTION, NONE;
	}

	public class Section {
		protected final Token name;
		protected String externalName = null;
		protected final DVStatements.Statement owner;
		protected SectionType type = SectionType.NONE;
		protected BigInteger attributeValue;
		protected BigInteger typeValue;
		/**
		 * Starts at zero and setAttributes only ever raises it, so a section keeps the largest
		 * alignment it was given.
		 */
		protected BigInteger alignValue = BigInteger.ZERO;
		protected DVExpression lengthExpression;
		protected int size;
		protected DVSectionTable.ElfSection elfSection;
		protected DVExpression resetExpression;
		/**
		 * One relocation entry, held until buildBinaries hands the list to the ELF section; the
		 * private constructor means entries come only from addRelocation, after its checks.
		 */
		public class Relocation {
			protected final DVSymbols.Symbol symbol;
			protected final BigInteger offset, addEnd;
			protected final DVAbi.RelocationID relocationID;
			private Relocation(final DVSymbols.Symbol symbol, final BigInteger offset, final BigInteger addEnd, final DVAbi.RelocationID relocationID) {
				this.symbol = symbol;
				this.offset = offset;
				this.addEnd = addEnd;
				this.relocationID = relocationID;
			}			
		}
		protected final ArrayList<Relocation> relocationList = new ArrayList<Relocation>();
		protected final ArrayList<DVStatements.Statement> statementList = new ArrayList<DVStatements.Statement>();
		/**
		 * The owner statement becomes list entry 0 with sectionIndex 1, and its symbol marks the
		 * section start at offset 0 with repeat count 1. The new section replaces any earlier one
		 * of the same name in sectionMap and becomes currSection.
		 */
		protected Section(final DVStatements.Statement owner, final Token name, final SectionType type) {
			this.name = name;
			this.owner = owner;
			this.type = type;
			this.resetExpression = new DVExpression(this.owner);
			this.owner.ownerSection = this;
			this.owner.symbol.valueExpression = DVExpression.getOffsetConstantExpression(owner, this, BigInteger.ZERO);
			this.owner.symbol.replExpression = DVExpression.getConstantExpression(BigInteger.ONE, owner);
			sectionMap.put(this.name.image, this);
			currSection = this;
			this.owner.sectionIndex = addStatement(this.owner);
		}
		/**
		 * The alignment keeps the larger of the stored and given values, so 4 followed by 2 leaves
		 * 4; a null externalName falls back to the section's own name.
		 */
		protected void setAttributes(final BigInteger typeValue, final BigInteger attributeValue, final BigInteger alignValue, final String externalName) {
			this.typeValue = typeValue;
			this.attributeValue = attributeValue;
			if (this.alignValue.compareTo(alignValue)<0)
				this.alignValue = alignValue;
			this.externalName = externalName;
			if (externalName==null)
				this.externalName = name.image;
		}
		/**
		 * Returns the 1-based position: the owner gets 1 and the next statement 2, which is the
		 * sectionIndex convention the two lookups below rely on.
		 */
		protected int addStatement(final DVStatements.Statement statement) {
			statementList.add(statement);
			return statementList.size();
		}
		/**
		 * With index = position+1, get(sectionIndex) is the next statement; the last statement
		 * and a statement outside any section (index -1) have none.
		 */
		protected DVStatements.Statement getNextStatement(final int sectionIndex) {
			if (sectionIndex<statementList.size() && sectionIndex>=0)
				return statementList.get(sectionIndex);
			return null;
		}
		/**
		 * With index = position+1, get(sectionIndex-2) is the previous statement; an index of 2
		 * returns list entry 0, which is the section owner, and the owner itself has none.
		 */
		protected DVStatements.Statement getPrevStatement(final int sectionIndex) {
			if (sectionIndex<statementList.size()+1 && sectionIndex>=2)
				return statementList.get(sectionIndex-2);
			return null;
		}
		protected void clearRelocation() {
			relocationList.clear();
		}
		protected void addRelocation(final DVStatements.Statement statement, final DVSymbols.Symbol symbol, final BigInteger offset, final BigInteger addEnd, final DVAbi.RelocationID relocationID) {
			// NOBITS is checked on the adding statement's section but MMAP on this section; on
			// either, the error is reported and nothing is recorded.
			if (statement.ownerSection.typeValue.equals(DVUtil.sectionTypeNobits) || type == SectionType.MMAP) {
				statement.putError("A relocation cannot be added to an MMAP or an ELF section marked with type NOBITS");
				return;
			}
			// A symbol that is neither external nor common must be defined, and not in an MMAP; if
			// it is not yet exported, it is marked for local export before the entry is added.
			if (!symbol.isExternal && !symbol.isCommon) {
				if (symbol.owner == null) {
					statement.putError("Symbol ["+symbol.name+"] is not EXTERNAL nor COMMON and has not been defined");
					return;
				} else if (symbol.owner.ownerSection.type == SectionType.MMAP) {
					statement.putError("Symbol ["+symbol.name+"] cannot be marked locally exported - it is defined in a MMAP");
					return;
				} else if (!symbol.isExported && !symbol.isExternal && !symbol.isCommon)
					symbol.setLocalExport();
			}
			relocationList.add(new Relocation(symbol, offset, addEnd, relocationID));
		}
		public DVStatements.Statement getOwner() {
			return owner;
		}
		public String getName() {
			return name.image;
		}
		public SectionType getSectionType() {
			return type;
		}
		/**
		 * Keeps the statement list and drops only the relocations and the max-tracking expression,
		 * so a later pass rebuilds them over the same statements.
		 */
		protected void resetSection() {
			resetExpression = new DVExpression(owner);
			relocationList.clear();
		}
	}

	protected final DVStatements statements;
	protected final DVSymbols symbols;

	/**
	 * Section that new statements are appended to; it is null until the first section starts, and
	 * every method below except setExpressionLength and the two loops dereferences it.
	 */
	protected Section currSection = null;
	/**
	 * Insertion order decides the order in which buildBinaries emits sections.
	 */
	protected final LinkedHashMap<String, Section> sectionMap = new LinkedHashMap<String, Section>();
	
	protected DVSections(final DVStatements statements, final DVSymbols symbols) {
		this.statements = statements;
		this.symbols = symbols;
	}

	protected Section startSection(final DVStatements.Statement statement, final Token name, final SectionType type) {
		return new Section(statement, name, type);
	}
	
	/**
	 * After the add, the new statement is last, so size()-2 is the one before it (at least the
	 * owner). A symbol with no value expression of its own gets one built from that previous
	 * symbol.
	 */
	protected void setNextSymbolValueExpression(final DVStatements.Statement statement) {
		statement.sectionIndex = currSection.addStatement(statement);
		if (statement.symbol.valueExpression==null) 
			statement.symbol.valueExpression = DVExpression.getNewSymbolValueExpression(currSection.statementList.get(currSection.statementList.size()-2).symbol, statement.symbol);
	}

	/**
	 * Folds the end value of the last statement so far into the section's running maximum.
	 */
	protected void setCounter(final DVStatements.Statement statement) {
		currSection.resetExpression.maxExpression(DVExpression.getEndValueExpression(currSection.statementList.get(currSection.statementList.size()-1)));
	}

	/**
	 * Returns the maximum including the current last statement and starts a fresh one, so each
	 * call covers only the ends recorded since the previous call.
	 */
	protected DVExpression resetCounter() {
		final DVExpression resetExpression = currSection.resetExpression.maxExpression(DVExpression.getEndValueExpression(currSection.statementList.get(currSection.statementList.size()-1)));
		currSection.resetExpression = new DVExpression(currSection.owner);
		return resetExpression;
	}

	protected void setExpressionLength() {
		// With no section started there is no length to store.
		if (currSection==null)
			return;
		currSection.lengthExpression = resetCounter();
	}

	protected byte[] buildBinaries(final DVSectionTable sectionTable) {
		for (final Map.Entry<String, Section> entry : sectionMap.entrySet()) {
			final Section section = entry.getValue(); 
			// Every section's length is evaluated, MMAP ones included, so each needs a
			// lengthExpression from setExpressionLength first.
			section.size = section.lengthExpression.evaluate(false).intConstant.intValue();
			if (section.type==SectionType.SECTION) {
				section.elfSection = sectionTable.startSection(section.externalName, section.typeValue, section.attributeValue, section.alignValue, section.size);
				// Starts at 1 to skip the owner statement; each other statement's code is copied
				// at its symbol's resolved value, which is its offset in the section.
				for (int i=1; i<section.statementList.size(); ++i) {
					final DVStatements.Statement statement = section.statementList.get(i);
					if (statement.genCode != null && statement.genCode.code != null) 
						section.elfSection.copyBytes(statement.genCode.code, statement.symbol.resultValue.intConstant.intValue());
				}
				// Only sections that recorded relocations get a relocation section.
				if (!section.relocationList.isEmpty())
					section.elfSection.addRelocationSection(section.relocationList);
			}
		}
		return null;
	}

	protected void resetSections() {
		for (final Map.Entry<String, Section> entry : sectionMap.entrySet()) 
			entry.getValue().resetSection();
	}

}
