/*
 * Assembles a relocatable ELF object image in memory, in a 32-bit or 64-bit layout and in the byte
 * order given by the ABI object. During getElfBinary, DVSections fills the image through
 * startSection and addRelocationSection. getElfBinary then lays out each section and its
 * relocation table, the symbol string table, the symbol table and the section-name string table
 * one after another behind the header, and puts the section header table last. Section header
 * indices come from the shared maxIndex counter. Header entries, symbols and strings build up in
 * the instance's lists and inner tables until one byte array is assembled.
 */
package framework;

import java.math.BigInteger;
import java.util.ArrayList;

public class DVSectionTable {

	/**
	 * A bit count of 32 gives ELF32 sizes: a 52-byte header, 40-byte section headers, 12-byte
	 * relocation entries with addend and 16-byte symbols. Any other bit count takes the ELF64
	 * sizes. The symbol table is created only after symbolTableEntryLength is set, because its
	 * constructor reads that length.
	 */
	protected DVSectionTable(DVAbi abi, DVSections sections, DVSymbols symbols, String fileName) {
		this.abi = abi;
		this.elfBits = abi.getElfBits();
		this.elfEndianness = abi.getElfEndianness();
		this.sections = sections;
		this.symbols = symbols;
		this.inputFileName = fileName;

		if (elfBits == 32) {
			this.elfHeaderLength = 32 + 20;
			this.sectionTableEntryLength = 40;
			this.relocationSectionEntryLength = 12;
			this.symbolTableEntryLength = 16;
			this.headerAlign = 4;
			this.symbolSectionAlign = 4;
			this.relocationSectionAlign = 4;
		} else {
			this.elfHeaderLength = 32 + 32;
			this.sectionTableEntryLength = 64;
			this.relocationSectionEntryLength = 24;
			this.symbolTableEntryLength = 24;
			this.headerAlign = 8;
			this.symbolSectionAlign = 8;
			this.relocationSectionAlign = 8;
		}
		symbolSection = new SymbolSection();		
		// Index 0 of the section header table is a zero-filled null entry, so real sections start
		// at index 1.
		sectionTableList.add(new byte[sectionTableEntryLength]);
	}

	protected byte[] getElfBinary() {
		// buildBinaries is handed this table so it can create sections and relocation sections,
		// which fixes maxIndex before the three trailing tables take the next indices.
		sections.buildBinaries(this);
		// The string table, symbol table and section-name table take the three indices after the
		// last section or relocation section; e.g. with maxIndex 4 they get 5, 6 and 7, and the
		// header table holds 8 entries.
		BigInteger stringTableIndex = BigInteger.valueOf(maxIndex + 1);
		BigInteger symbolTableIndex = BigInteger.valueOf(maxIndex + 2);

		// set elf section contents, offsets and attributes
		int offset = elfHeaderLength;
		// Header entries are appended in list order, each section followed by its relocation
		// entry, so positions match the maxIndex indices when a section's relocation section is
		// added before the next section is started.
		for (ElfSection elfSection : elfSectionList) {
			// set section offset
			int align = elfSection.align.intValue();
			// Rounds up to a multiple of align, which must be at least 1; e.g. offset 52 with
			// align 16 gives (52 + 15) / 16 * 16 = 64.
			offset = (((offset + align - 1) / align) * align);
			elfSection.setOffset(offset);

			// add section symbol
			symbolSection.addSymbol(null, BigInteger.ZERO, BigInteger.ZERO, DVUtil.symbolBindLocal, DVUtil.symbolTypeSection, elfSection.index);

			// add section attributes			
			addSectionTableEntry(sectionStringSection.addString(elfSection.name), elfSection.type, elfSection.attribute, BigInteger.valueOf(offset), BigInteger.valueOf(elfSection.binary.length), BigInteger.ZERO, BigInteger.ZERO, elfSection.align, BigInteger.ZERO);

			// move offset for programs
			if (elfSection.type.equals(DVUtil.sectionTypeNobits)) {
				//	nothing to do
			} else {
				// Only sections with file contents advance the offset; a NOBITS section still
				// reports binary.length as its size above but takes no bytes, and any relocation
				// table it has is neither placed nor listed.
				offset += elfSection.binary.length;

				// set relocation section offset
				if (elfSection.relocationSection != null) {

					// set section offset
					offset = (((offset + relocationSectionAlign - 1) / relocationSectionAlign) * relocationSectionAlign);
					// The relocation table is rounded up past the end of its section's contents
					// before it is placed.
					elfSection.relocationSection.setOffset(offset);

					// add relocation attributes			
					// The relocation entry links to .symtab (maxIndex+2), and its info field holds
					// the index of the section it patches.
					int relocationSize = relocationSectionEntryLength * elfSection.relocationSection.relocationList.size();
					addSectionTableEntry(sectionStringSection.addString(".rela" + elfSection.name), DVUtil.sectionTypeRela, BigInteger.valueOf(abi.getRelocationSectionAttributes()), BigInteger.valueOf(offset), BigInteger.valueOf(relocationSize), symbolTableIndex, elfSection.index, BigInteger.valueOf(relocationSectionAlign), BigInteger.valueOf(relocationSectionEntryLength));
					
					// move offset
					offset += relocationSize;
					
				}
			}
		}

		// set symbol contents, offsets and attributes
		symbols.fillElfSymbolSection(symbolSection, inputFileName);

		// set offsets for string section
		int strtabOffset = offset;
		// Measured only after fillElfSymbolSection, since every named symbol appends its name to
		// stringSection; alignment 1 means no rounding.
		addSectionTableEntry(sectionStringSection.addString(".strtab"), DVUtil.sectionTypeStrtab, BigInteger.ZERO, BigInteger.valueOf(offset), BigInteger.valueOf(stringSection.length), BigInteger.ZERO, BigInteger.ZERO, BigInteger.ONE, BigInteger.ZERO);

		// set offsets for symbol section		
		offset += stringSection.length;
		// The symbol table, unlike the string table before it, is rounded up to its entry
		// alignment.
		offset = (((offset + symbolSectionAlign - 1) / symbolSectionAlign) * symbolSectionAlign);
		int symtabOffset = offset;
		// The info field is endLocalIndex, so markLocal must have run before this point, since
		// that field starts null.
		addSectionTableEntry(sectionStringSection.addString(".symtab"), DVUtil.sectionTypeSymtab, BigInteger.ZERO, BigInteger.valueOf(offset), BigInteger.valueOf(symbolSection.length), stringTableIndex, symbolSection.endLocalIndex, BigInteger.valueOf(symbolSectionAlign), BigInteger.valueOf(symbolTableEntryLength));

		// set offsets for section string section
		offset += symbolSection.length;
		// The section-name table follows the symbol table directly, with no rounding.
		int shstrtabOffset = offset;
		// The .shstrtab name is added before its size is taken on the next line, so its own name
		// is counted.
		BigInteger shstrtabNameIndex = sectionStringSection.addString(".shstrtab");
		addSectionTableEntry(shstrtabNameIndex, DVUtil.sectionTypeStrtab, BigInteger.ZERO, BigInteger.valueOf(offset), BigInteger.valueOf(sectionStringSection.length), BigInteger.ZERO, BigInteger.ZERO, BigInteger.ONE, BigInteger.ZERO);

		// set section table offset
		offset += sectionStringSection.length;
		// The section header table is aligned to headerAlign and ends the image.
		offset = (((offset + headerAlign - 1) / headerAlign) * headerAlign);
		int sectionTableOffset = offset;
		
		// build elf binary
		offset += (sectionTableEntryLength * sectionTableList.size());
		// Bytes not written below stay zero, which covers padding, e_entry and the program header
		// fields.
		byte[] elfBinary = new byte[offset];

		// set elf identification values
		elfBinary[0] = (byte) 0x7f;
		elfBinary[1] = (byte) 'E';
		elfBinary[2] = (byte) 'L';
		elfBinary[3] = (byte) 'F';
		
		// set elf file header values
		int flagsOffset;
		// e_shoff sits at byte 32 (ELF32) or 40 (ELF64). flagsOffset is the e_flags offset, 36 or 48.
		// e_shentsize, e_shnum and e_shstrndx follow it at +10, +12 and +14.
		if (elfBits == 32) {
			// EI_CLASS 1 marks ELF32; e_shoff gets the header table offset and e_ehsize the
			// 52-byte header length.
			elfBinary[4] = (byte) 1;
			flagsOffset = 36;
			DVUtil.addCode(elfBinary, 32, BigInteger.valueOf(sectionTableOffset).toByteArray(), 4, 1, elfEndianness);
			DVUtil.addCode(elfBinary, 40, BigInteger.valueOf(elfHeaderLength).toByteArray(), 2, 1, elfEndianness);
		} else {
			// EI_CLASS 2 marks ELF64, whose 8-byte e_shoff and 64-byte e_ehsize sit at 40 and 52.
			elfBinary[4] = (byte) 2;
			flagsOffset = 32 + 16;
			DVUtil.addCode(elfBinary, 40, BigInteger.valueOf(sectionTableOffset).toByteArray(), 8, 1, elfEndianness);
			DVUtil.addCode(elfBinary, 52, BigInteger.valueOf(elfHeaderLength).toByteArray(), 2, 1, elfEndianness);
		};
		// EI_DATA is 1 for little-endian and 2 for big-endian, matching the elfEndianness used for
		// every multi-byte field.
		if (elfEndianness == DVUtil.Endianness.LITTLE) {
			elfBinary[5] = (byte) 1;
		} else {
			elfBinary[5] = (byte) 2;
		};
		// EI_VERSION is 1; bytes 7 and 8 take the OS ABI and ABI version.
		elfBinary[6] = (byte) 1;
		elfBinary[7] = (byte) abi.getOsAbi();
		elfBinary[8] = (byte) abi.getAbiVersion();	
		// e_type, e_machine and e_version sit at the same offsets in both classes.
		DVUtil.addCode(elfBinary, 16, BigInteger.valueOf(abi.getType()).toByteArray(), 2, 1, elfEndianness);
		DVUtil.addCode(elfBinary, 18, BigInteger.valueOf(abi.getMachine()).toByteArray(), 2, 1, elfEndianness);
		DVUtil.addCode(elfBinary, 20, BigInteger.valueOf(abi.getVersion()).toByteArray(), 4, 1, elfEndianness);
		DVUtil.addCode(elfBinary, flagsOffset, BigInteger.valueOf(abi.getProcessorFlags()).toByteArray(), 4, 1, elfEndianness);
		DVUtil.addCode(elfBinary, flagsOffset + 10, BigInteger.valueOf(sectionTableEntryLength).toByteArray(), 2, 1, elfEndianness);
		// e_shnum counts the null entry, all maxIndex sections and relocation sections, and the
		// three trailing tables; e_shstrndx points at .shstrtab, the last of them.
		DVUtil.addCode(elfBinary, flagsOffset + 12, BigInteger.valueOf(maxIndex + 4).toByteArray(), 2, 1, elfEndianness);
		DVUtil.addCode(elfBinary, flagsOffset + 14, BigInteger.valueOf(maxIndex + 3).toByteArray(), 2, 1, elfEndianness);
		
		// set program contents
		for (ElfSection elfSection : elfSectionList) {
			// NOBITS sections have no file bytes to copy.
			if (elfSection.type.equals(DVUtil.sectionTypeNobits)) {				
				// nothing to do
			} else {
				System.arraycopy(elfSection.binary, 0, elfBinary, elfSection.offset, elfSection.binary.length);				
				if (elfSection.relocationSection != null) {
					// Relocation bytes are built now from the relocation list; their length was
					// fixed when the RelocationSection was created.
					System.arraycopy(elfSection.relocationSection.getBinary(), 0, elfBinary, elfSection.relocationSection.offset, elfSection.relocationSection.length);
				}
			}
		}
		
		// set string contents
		ArrayList<byte[]> strChunks = stringSection.getBinary();
		// Each string table is kept as chunks, the leading zero byte and then each terminated
		// name, laid down back to back from the table's offset.
		int stroffset = 0;
		for (int idx = 0; idx < strChunks.size(); idx++) {
			byte[] temp = strChunks.get(idx);
			System.arraycopy(temp, 0, elfBinary, strtabOffset + stroffset, temp.length);
			stroffset += temp.length;
		}
		
		// set symbol contents
		ArrayList<byte[]> symChunks = symbolSection.getSection();
		// Symbol entries are copied the same way, null entry first, so each lands at symtabOffset
		// plus its index times the entry length.
		stroffset = 0;
		for (int idx = 0; idx < symChunks.size(); idx++) {
			byte[] temp = symChunks.get(idx);
			System.arraycopy(temp, 0, elfBinary, symtabOffset + stroffset, temp.length);
			stroffset += temp.length;
		}
		
		// set section string contents
		ArrayList<byte[]> shstrChunks = sectionStringSection.getBinary();
		stroffset = 0;
		for (int idx = 0; idx < shstrChunks.size(); idx++) {
			byte[] temp = shstrChunks.get(idx);
			System.arraycopy(temp, 0, elfBinary, shstrtabOffset + stroffset, temp.length);
			stroffset += temp.length;
		}
		
		// set section table contents
		stroffset = 0;
		for (int idx = 0; idx < sectionTableList.size(); idx++) {
			byte[] temp = sectionTableList.get(idx);
			System.arraycopy(temp, 0, elfBinary, sectionTableOffset + stroffset, temp.length);
			stroffset += temp.length;
		}
		
		return elfBinary;
	}

	/**
	 * Writes one section header. ELF32 uses nine 4-byte fields from 0 to 36. ELF64 uses 4-byte
	 * name, type, link and info, and 8-byte flags, offset, size, alignment and entry size. In
	 * both, the address field stays zero. The entry is appended, so its index is its position in
	 * sectionTableList.
	 */
	private void addSectionTableEntry(BigInteger name, BigInteger type, BigInteger flags, BigInteger offset, BigInteger size, BigInteger link, BigInteger info, BigInteger addressAlign, BigInteger entrySize) {
		byte[] temp = new byte[sectionTableEntryLength];
		if (elfBits == 32) {
			DVUtil.addCode(temp, 0, name.toByteArray(), 4, 1, elfEndianness);
			DVUtil.addCode(temp, 0 + 4, type.toByteArray(), 4, 1, elfEndianness);
			DVUtil.addCode(temp, 0 + 8, flags.toByteArray(), 4, 1, elfEndianness);
			DVUtil.addCode(temp, 0 + 16, offset.toByteArray(), 4, 1, elfEndianness);
			DVUtil.addCode(temp, 0 + 20, size.toByteArray(), 4, 1, elfEndianness);
			DVUtil.addCode(temp, 0 + 24, link.toByteArray(), 4, 1, elfEndianness);
			DVUtil.addCode(temp, 0 + 28, info.toByteArray(), 4, 1, elfEndianness);
			DVUtil.addCode(temp, 0 + 32, addressAlign.toByteArray(), 4, 1, elfEndianness);
			DVUtil.addCode(temp, 0 + 36, entrySize.toByteArray(), 4, 1, elfEndianness);
		} else {
			DVUtil.addCode(temp, 0, name.toByteArray(), 4, 1, elfEndianness);
			DVUtil.addCode(temp, 0 + 4, type.toByteArray(), 4, 1, elfEndianness);
			DVUtil.addCode(temp, 0 + 8, flags.toByteArray(), 8, 1, elfEndianness);
			DVUtil.addCode(temp, 0 + 24, offset.toByteArray(), 8, 1, elfEndianness);
			DVUtil.addCode(temp, 0 + 32, size.toByteArray(), 8, 1, elfEndianness);
			DVUtil.addCode(temp, 0 + 40, link.toByteArray(), 4, 1, elfEndianness);
			DVUtil.addCode(temp, 0 + 44, info.toByteArray(), 4, 1, elfEndianness);
			DVUtil.addCode(temp, 0 + 48, addressAlign.toByteArray(), 8, 1, elfEndianness);
			DVUtil.addCode(temp, 0 + 56, entrySize.toByteArray(), 8, 1, elfEndianness);
		}
		sectionTableList.add(temp);
	}

	/**
	 * Creating the section registers it and hands out the next header index, so sections are
	 * numbered in the order they are started.
	 */
	protected ElfSection startSection(String name, BigInteger type, BigInteger attribute, BigInteger align, int sectionSize) {
		return new ElfSection(name, type, attribute, align, sectionSize);
	}

	/**
	 * One section's contents, attributes and file placement; binary is sized up front and filled
	 * through copyBytes.
	 */
	public class ElfSection {

		private ElfSection(String name, BigInteger type, BigInteger attribute, BigInteger align, int sectionSize) {
			this.name = name;
			this.type = type;
			this.attribute = attribute;
			this.align = align;
			// maxIndex is shared with relocation sections; e.g. after two sections, one with a
			// relocation section, maxIndex is 3 and this section gets 4.
			maxIndex ++;
			this.index = BigInteger.valueOf(maxIndex);
			this.binary = new byte[sectionSize];
			elfSectionList.add(this);
		}

		protected BigInteger getIndex() {
			return this.index;
		}

		/**
		 * Copies all of bytes into the section at offset; arraycopy throws if they run past
		 * sectionSize.
		 */
		protected void copyBytes(byte[] bytes, int offset) {
			System.arraycopy(bytes, 0, binary, offset, bytes.length);
		}

		/**
		 * Set by getElfBinary during layout and used there to copy the contents into place.
		 */
		private void setOffset(int offset) {
			this.offset = offset;
		}

		/**
		 * Reserves the header index right after this section's for its .rela table.
		 */
		protected void addRelocationSection(ArrayList<DVSections.Section.Relocation> relocationList) {
			maxIndex ++;
			relocationSection = new RelocationSection(relocationList);
		}

		private final String name;
		private final BigInteger type;
		private final BigInteger attribute;
		private final BigInteger align;
		private final BigInteger index;
		private final byte[] binary;
		private int offset;
		/**
		 * Stays null when the section has no relocations, and then getElfBinary writes no .rela
		 * entry.
		 */
		private RelocationSection relocationSection = null;
	}

	/**
	 * A string table that hands out byte offsets; offset 0 is the empty string formed by the zero
	 * byte the constructor adds.
	 */
	public class StringSection {
		protected StringSection() {
			stringList.add(new byte[1]);
		}

		protected BigInteger addString(String string) {
			// A null name maps to offset 0, the empty string, as used for the unnamed section
			// symbols.
			if (string == null) {
				return BigInteger.ZERO;
			} else {
				// The returned value is the byte offset of the string. For example, after "" and
				// ".text", adding ".data" returns 7. The length is counted in encoded bytes.
				int index = length;
				// Names are not looked up, so adding the same string twice stores two copies at
				// different offsets; getBytes uses the platform default charset.
				length += (string + "\0").getBytes().length;
				stringList.add((string + "\0").getBytes());
				return BigInteger.valueOf(index);
			}
		}

		/**
		 * Returns the live chunk list, so later addString calls show up in it.
		 */
		protected ArrayList<byte[]> getBinary() {
			return stringList;
		}

		/**
		 * Starts at 1 to count the zero byte; it is both the next offset to hand out and the table
		 * size in bytes.
		 */
		private int length = 1;
		private final ArrayList<byte[]> stringList = new ArrayList<byte[]>();
	}

	/**
	 * Symbol table built entry by entry; entry 0 is the zero-filled null symbol that ELF reserves,
	 * and length tracks the total bytes.
	 */
	public class SymbolSection {
		protected SymbolSection() {
			length = symbolTableEntryLength;
			binaryList.add(new byte[length]);
		}

		protected BigInteger addSymbol(String name, BigInteger value, BigInteger size, BigInteger bind, BigInteger type, BigInteger sectionIndex) {
			byte[] nameBytes = stringSection.addString(name).toByteArray();
			// st_info packs bind into the high four bits and type into the low four; e.g. bind 1
			// and type 2 give 0x12.
			byte[] infoBytes = type.or(bind.shiftLeft(4)).toByteArray();
			// ELF32 orders name, value, size, info, other and section index; ELF64 moves info,
			// other and section index ahead of the 8-byte value and size.
			if (elfBits == 32) {
				byte[] temp = new byte[symbolTableEntryLength];
				DVUtil.addCode(temp, 0, nameBytes, 4, 1, elfEndianness);
				DVUtil.addCode(temp, 4, value.toByteArray(), 4, 1, elfEndianness);
				DVUtil.addCode(temp, 8, size.toByteArray(), 4, 1, elfEndianness);
				DVUtil.addCode(temp, 12, infoBytes, 1, 1, elfEndianness);
				DVUtil.addCode(temp, 13, new byte[1], 1, 1, elfEndianness);
				DVUtil.addCode(temp, 14, sectionIndex.toByteArray(), 2, 1, elfEndianness);
				binaryList.add(temp);
				length += symbolTableEntryLength;
			} else {
				byte[] temp = new byte[symbolTableEntryLength];
				DVUtil.addCode(temp, 0, nameBytes, 4, 1, elfEndianness);
				DVUtil.addCode(temp, 4, infoBytes, 1, 1, elfEndianness);
				DVUtil.addCode(temp, 5, new byte[1], 1, 1, elfEndianness);
				DVUtil.addCode(temp, 6, sectionIndex.toByteArray(), 2, 1, elfEndianness);
				DVUtil.addCode(temp, 8, value.toByteArray(), 8, 1, elfEndianness);
				DVUtil.addCode(temp, 16, size.toByteArray(), 8, 1, elfEndianness);
				binaryList.add(temp);
				length += symbolTableEntryLength;
			}
			// Returns the new entry's index; e.g. the first symbol after the null entry gets 1.
			return BigInteger.valueOf(binaryList.size() - 1);
		}

		protected void markLocal() {
			// Records the entry count so far as the first non-local index, which becomes the
			// .symtab info field; it belongs after the last local symbol and before any global
			// one.
			this.endLocalIndex = BigInteger.valueOf(binaryList.size());
		}
		
		protected ArrayList<byte[]> getSection() {
			return this.binaryList;
		}

		private final ArrayList<byte[]> binaryList = new ArrayList<byte[]>();
		private int length = 0;
		/**
		 * Null until markLocal runs.
		 */
		private BigInteger endLocalIndex;
	}

	public class RelocationSection {
		protected RelocationSection(ArrayList<DVSections.Section.Relocation> relocationList) {
			index = BigInteger.valueOf(maxIndex);
			this.relocationList = relocationList;
			// length is fixed from the list size now, so the list must keep that many entries
			// until getBinary runs.
			length = relocationSectionEntryLength * this.relocationList.size();
		}

		/**
		 * Builds RELA entries of offset, info and addend, 4 bytes each in ELF32 and 8 in ELF64.
		 */
		protected byte[] getBinary() {
			byte[] temp = new byte[length];
			int offset = 0;
			for (DVSections.Section.Relocation relocation : relocationList) {
				BigInteger id = BigInteger.valueOf(relocation.relocationID.ID);
				if (elfBits == 32) {
					DVUtil.addCode(temp, offset, relocation.offset.toByteArray(), 4, 1, elfEndianness);	
					// ELF32 r_info is the symbol index shifted left 8 with the type in the low
					// byte; e.g. symbol 5, type 2 gives 0x502.
					DVUtil.addCode(temp, offset + 4, relocation.symbol.index.shiftLeft(8).or(id).toByteArray(), 4, 1, elfEndianness);
					DVUtil.addCode(temp, offset + 8, relocation.addEnd.toByteArray(), 4, 1, elfEndianness);
					offset += relocationSectionEntryLength;
				} else {
					DVUtil.addCode(temp, offset, relocation.offset.toByteArray(), 8, 1, elfEndianness);	
					// ELF64 r_info puts the symbol index in the upper 32 bits; e.g. symbol 5, type
					// 2 gives 0x500000002.
					DVUtil.addCode(temp, offset + 8, relocation.symbol.index.shiftLeft(32).or(id).toByteArray(), 8, 1, elfEndianness);
					DVUtil.addCode(temp, offset + 16, relocation.addEnd.toByteArray(), 8, 1, elfEndianness);
					offset += relocationSectionEntryLength;
				}
			}
			return temp;
		}

		private void setOffset(int offset) {
			this.offset = offset;
		}

		private final ArrayList<DVSections.Section.Relocation> relocationList;
		private final BigInteger index;
		private int offset;
		private final int length;

		/**
		 * Size in bytes, entry length times entry count as of construction.
		 */
		protected BigInteger length() {
			return BigInteger.valueOf(length);
		}
	}

	/**
	 * 32 selects the ELF32 layout; any other value is laid out as ELF64.
	 */
	private final int elfBits;
	private final int symbolSectionAlign;
	private final int relocationSectionAlign;
	private final int headerAlign;
	private final int elfHeaderLength;
	private final int sectionTableEntryLength;
	private final int relocationSectionEntryLength;
	private final int symbolTableEntryLength;
	private final DVAbi abi;
	private final DVUtil.Endianness elfEndianness;
	private final DVSections sections;
	private final DVSymbols symbols;
	/**
	 * Symbol-name table written out as .strtab; symbols add their names to it.
	 */
	private final StringSection stringSection = new StringSection();
	private final SymbolSection symbolSection;
	private final String inputFileName;
	/**
	 * Highest section header index handed out so far; 0 before any section exists.
	 */
	private int maxIndex = 0;
	/**
	 * Holds section names for .shstrtab, apart from symbol names.
	 */
	private final StringSection sectionStringSection = new StringSection();
	/**
	 * Raw section header entries in index order, starting with the null entry.
	 */
	private final ArrayList<byte[]> sectionTableList = new ArrayList<byte[]>();
	private final ArrayList<ElfSection> elfSectionList = new ArrayList<ElfSection>();
}
