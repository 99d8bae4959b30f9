package arch.RISCV;

import framework.DVAbi;
import framework.DVCode;
import framework.DVImmediateOperand;
import framework.DVOpCodeProcessor;
import framework.DVOpCodes;
import framework.DVStatements;
import framework.DVUtil;

import java.math.BigInteger;
import java.util.EnumSet;

public class DVArchOpCodes extends DVOpCodes {

	
	
	private int regFileNoBits = 0;
	private boolean cExt = false;
	
	private DVAbi abi = null;
	
	private boolean useCExtension;

 	private boolean [] regUpdateFlags = new boolean[64];
 	/**
 	 * Register 0 is excluded as an R4 destination.
 	 */
 	private static final BigInteger[] destRegExclList = {BigInteger.ZERO}; 	
 	
	public enum IFormatType {NORMAL, CONDITIONAL, IMM_NOT_ZERO, FLOAT_REG};
	private	static final EnumSet<DVUtil.ImmType> immInt = EnumSet.of(DVUtil.ImmType.INTEGER);
	
	
	
	//	R4 - type format processor
	
		public class R4Format extends DVOpCodeProcessor {
		
		private final long mask;
		private final boolean rmFlag;
		private final boolean floatDestReg;
		
		private final String description;
		
		/**
		 * These constructors leave funct3 out of the mask because the round-mode field fills bits
		 * 14:12.
		 */
		public R4Format(long mask, String description) {
			this.mask = mask;
			rmFlag = true;
			floatDestReg = false;
			this.description = description;
		}
		
		public R4Format(long mask, boolean floatDestReg, String description) {
			this.mask = mask;
			rmFlag = true;
			this.floatDestReg = floatDestReg;
			this.description  = description;
		}
		
	

		/**
		 * This constructor sets funct3 in the mask and disables RM, so bits 14:12 come only from
		 * the mask.
		 */
		public R4Format(long opBits, long funct3, String description) {
			this.mask = opBits | funct3 << 12;
			rmFlag = false;
			floatDestReg = false;
			this.description = description;
		}
		
		public DVCode generateCode(DVStatements.Statement statement) {
			
			
			Long destReg, src2Reg, src3Reg, src1Reg;
			
			if ((destReg = DVUtil.getRegister(statement, regFileNoBits, destRegExclList, 0)) ==null) return null;
			// Float destinations are tracked in the upper half of the 64-entry table (index
			// 32..63) so integer and float register numbers never collide.
			if (regUpdateFlags!=null) regUpdateFlags[destReg.intValue() + (floatDestReg ? 32 : 0)] = true;
			
			
			// With only three positional operands the destination doubles as the first source, so
			// "op d, a, b" encodes as if written "op d, d, a, b".
			if (statement.getOpCodeParm().getPositionalParmListSize()<4) {
				
				src1Reg = destReg;
				
				if ((src2Reg = DVUtil.getRegister(statement, regFileNoBits, 1)) ==null) return null;
				if ((src3Reg = DVUtil.getRegister(statement, regFileNoBits, 2)) ==null) return null;
			} else {
				
				if ((src1Reg = DVUtil.getRegister(statement, regFileNoBits, 1)) ==null) return null;
				if ((src2Reg = DVUtil.getRegister(statement, regFileNoBits, 2)) ==null) return null;
				if ((src3Reg = DVUtil.getRegister(statement, regFileNoBits, 3)) ==null) return null;
			}
			
			
			
			
		
			Long roundMode = null;
			if (rmFlag && (roundMode = DVUtil.getAbsoluteKeyWordValue(statement, 0, "RM", validRM, 7L)) == null)
				return null;
			
		
			// without a round mode the funct3 bits come from the mask
			long word = mask | src1Reg << 27 | src3Reg << 20 | src2Reg << 15 | (roundMode == null ? 0L : roundMode) << 12 | destReg << 7;
			
			// The second string lists the word's bytes low byte first, i.e. the little-endian
			// order written to memory, while the listing shows the word big-endian.
			return new DVCode (	convertLongToCode(word),
						String.format("%02X%02X%02X%02X", word & 0xff, (word >>  8) & 0xff, (word >> 16) & 0xff, (word >> 24) & 0xff),
						String.format("%s\n" +
								" Machine Instruction....... %08X [BIG ENDIAN]\n" +
								" Destination Register...... %2d\n" +
								" Source 3    Register...... %2d\n" +
								" Source 1    Register...... %2d\n" +
								" Source 2    Register...... %2d" +
								(roundMode == null ? "" : 
									"\n Round Mode................ " +
												String.format("%3s", Long.toString(roundMode, 2)).replace(' ', '0')),
								description,
								word,
								destReg, src1Reg, src2Reg, src3Reg, roundMode
								));	
		
		}
		
		public BigInteger getLength() {
			return cExt ? BI_2 : BI_4;
		}
		
		public BigInteger getAlign() {
			return cExt ? BI_2 : BI_4;
		}
		
		public int [] getPosParmMinMax() {return new int [] {3,4};}
		public String [] getKeyWordList() {return new String [] {"RM"};}
		
		/**
		 * Round-mode values 5 and 6 are not accepted; 7 is also the default when RM is omitted.
		 */
		private final long [] validRM = {0, 1, 2, 3, 4, 7};
	}
	
	

	//	I - type format processor
	
	
	
	public class IFormat extends DVOpCodeProcessor {

		
		private final long mask;
		private final boolean conditional;
		private final EnumSet<DVUtil.ImmType> immType;
		private final EnumSet<DVUtil.ImmType> immTypeNoBase;
		private final boolean immNZ;
		private final boolean floatReg;
		private final String description;
		
		public IFormat(long opBits, long funct3, EnumSet<DVUtil.ImmType> immType, String description) {
			
			this.mask  = opBits | funct3 << 12;
			this.immType = immType;
			// Cloning keeps the caller's EnumSet unchanged when BASEDSP is removed for the
			// subparameter case.
			EnumSet <DVUtil.ImmType> tmpImmTypeNoBase = immType.clone();
			tmpImmTypeNoBase.remove(DVUtil.ImmType.BASEDSP);
			this.immTypeNoBase = tmpImmTypeNoBase;
			this.conditional = false;
			this.immNZ = false;
			this.floatReg = false;
			this.description = description;
		}
		
		public IFormat(long opBits, long funct3, EnumSet<DVUtil.ImmType> immType, 	EnumSet<IFormatType>formatTypes, String description) {
			
			this.mask  = opBits | funct3 << 12;
			
			this.immType = immType; 
			EnumSet <DVUtil.ImmType> tmpImmTypeNoBase = immType.clone();
			tmpImmTypeNoBase.remove(DVUtil.ImmType.BASEDSP);
			this.immTypeNoBase = tmpImmTypeNoBase;
			this.conditional = formatTypes.contains(IFormatType.CONDITIONAL);
			this.immNZ = formatTypes.contains(IFormatType.IMM_NOT_ZERO);
			this.floatReg = formatTypes.contains(IFormatType.FLOAT_REG);
			
			this.description = description;
		}
		
		
		public DVCode generateCode(DVStatements.Statement statement) {
			
			Long destReg, src1Reg = null;
			Long cond=0L;
		
			if (statement.getOpCodeParm().getKeyWordParmListSize()>0) {
				if (!conditional)
					return statement.putErrorNoCode("Key-word parameter [COND] specified but not allowed for this opCode");
						
				// COND defaults to 0, so without the keyword the statement behaves as
				// unconditional.
				if ((cond=DVUtil.getBooleanKeyWordValue(statement, 0, "COND", 0L)) == null) return null;
			}
			
		
			if ((destReg = DVUtil.getRegister(statement, regFileNoBits, 0)) == null) return null;
		
			// An unconditional form marks its destination as written; a later COND form targeting
			// the same register is encoded only after that.
			if (cond == 0) regUpdateFlags [destReg.intValue() + (floatReg ? 32 : 0)] = true;
			
			// A conditional opcode whose destination was never written emits no machine code, and
			// getLength reports zero for conditional processors so the location counter does not
			// advance.
			if (cond == 1 && !regUpdateFlags [destReg.intValue() + (floatReg ? 32 : 0)]) return 
						new DVCode (null, null, 
							String.format("OpCode [%s] skipped due to destination register not having been updated", statement.getOpCode()));							
		
			DVImmediateOperand immediate;
			
			// A base-register subparameter supplies the source register directly, and the
			// immediate is then parsed without BASEDSP so it cannot also carry a base.
			if (statement.getOpCodeParm().getSubParmListSize(1)>0) {
				if ((src1Reg = DVUtil.getRegister(statement, regFileNoBits, 1, 0)) == null) return null;		    
				if ((immediate = DVUtil.getImmediate(statement, 1, 12, true, immTypeNoBase)) == null) return null;
			} else {
				if ((immediate = DVUtil.getImmediate(statement, 1, 12, true, immType)) == null) return null;
			}
		
			
			// Base-displacement operands take the base register from the immediate itself, not
			// from a subparameter.
			if (immediate.immType == DVUtil.ImmType.BASEDSP) {
				
				// maskImmediate keeps the low 12 bits, so a negative displacement such as -1
				// encodes as 0xFFF in bits 31:20.
				long imm = maskImmediate(immediate.integer.longValue(), 12);
				Long baseReg = immediate.baseReg;
				
				if (useCExtension) {
					DVCode cCode;
					// When compressed encoding is enabled, the compressed form wins if cIFormat
					// produces one; only on null does the 32-bit encoding below proceed.
					if ((cCode = cIFormat(statement, destReg, baseReg, immediate.integer)) != null) return cCode;
				}
				
				// The nonzero-immediate check runs after the compressed attempt, so a compressed
				// form may still be chosen for a zero immediate.
				if (immNZ && immediate.integer.equals(BigInteger.ZERO))
					return statement.putErrorNoCode("Immediate for this opCode cannot be zero");

				// IMM_NOT_ZERO opcodes also require destination and base to be register 0.
				if (immNZ && (destReg != 0 || baseReg != 0))
					return statement.putErrorNoCode("Registers for this opCode must be zero");
			
				
				long word = mask | imm << 20 | baseReg << 15 | destReg << 7;
				
				return new DVCode (	convertLongToCode(word),
						String.format("%02X%02X%02X%02X", word & 0xff, (word >>  8) & 0xff, (word >> 16) & 0xff, (word >> 24) & 0xff),
						String.format("%s\n" +
									" Machine Instruction....... %08X [BIG ENDIAN]\n" +
									" Destination Register...... %2d\n" +
									" Src 1/Base  Register...... %2d\n" +
									" Immediate Displacement.... %s [HEX]\n" +
									"%s Immediate Encoded......... %s [BIN] Bits [11:0]",									
									description,
									word,
									destReg, baseReg,
									immediateToHex(immediate.integer, 3),
									(immediate.sectOffset!=null) ? String.format(" Immediate Offset.......... %s [HEX]\n",
													immediateToHex(immediate.sectOffset, 6)) : "",
									immediateToBinary(immediate.integer, bitSections)));
			}
			
			// With no explicit source the destination is reused, e.g. "addi x5, 3" encodes as
			// "addi x5, x5, 3".
			if (src1Reg == null) src1Reg = destReg;
			
			if (immediate.immType == DVUtil.ImmType.INTEGER) {

				long imm = maskImmediate(immediate.integer.longValue(), 12);					

				if (useCExtension) {
					DVCode cCode;
					if ((cCode = cIFormat(statement, destReg, src1Reg, immediate.integer)) != null) return cCode;
				}	
			
				if (immNZ && immediate.integer.equals(BigInteger.ZERO))
					return statement.putErrorNoCode("Immediate for this opCode cannot be zero");
			
				long word = mask | imm << 20 | src1Reg << 15 | destReg << 7;
				return new DVCode (	convertLongToCode(word),
								String.format("%02X%02X%02X%02X", word & 0xff, (word >>  8) & 0xff, (word >> 16) & 0xff, (word >> 24) & 0xff),
								String.format("%s\n" +
											" Machine Instruction....... %08X [BIG ENDIAN]\n" +
											" Destination Register...... %2d\n" +
											" Source 1    Register...... %2d\n" +
											" Immediate................. %s [HEX]\n" +
											" Immediate Encoded......... %s [BIN] Bits [11:0]",
											description, word,
											destReg, src1Reg,
											immediateToHex(immediate.integer, 3),
											immediateToBinary(immediate.integer, bitSections)));
			}
		
			// external symbol: immediate is left zero and resolved through relocations
		
			DVAbi.RelocationID [] relocationIDs;

			String symbolization = "";
		
			// The "I" argument selects relocation types for the 12-bit I-type immediate field.
			if ((relocationIDs = abi.getRelocationID(statement, immediate.externalToken.getQualifier(), "I")) == null) return null;
		
			for (int rel=0; rel<relocationIDs.length; rel++) {
				symbolization += " : " + relocationIDs[rel].nameID;
				statement.addRelocation(immediate.externalToken.getSymbol(),
										immediate.externalToken.getIntConstant(),
										relocationIDs[rel]);
			}
		
			// Each relocation ID is prefixed with " : ", so the first three characters are
			// dropped; this assumes getRelocationID returned at least one entry.
			symbolization = symbolization.substring(3);
		
			// Bits 31:20 stay zero here; the linker fills the immediate from the relocations added
			// above.
			long word = mask | src1Reg << 15 | destReg << 7;
		
			return new DVCode (	convertLongToCode(word),
							String.format("%02X%02X%02X%02X", word & 0xff, (word >>  8) & 0xff, (word >> 16) & 0xff, (word >> 24) & 0xff),
							String.format("%s\n" +
										" Machine Instruction....... %08X [BIG ENDIAN]\n" +
										" Destination Register...... %2d\n" +
										" Source      Register...... %2d\n" +
										" External Symbol........... %s\n" +
										" Relocation Add-on......... %s [HEX]\n" +
										" Relocation ID(s).......... %s",
										description,								// #00
										word,										// #01
										destReg, src1Reg,						// #02	#03
										immediate.externalToken.getSymbol().getName(),	// #04
										immediateToHex(immediate.integer, 3),	// #05
										symbolization));						// #06
		}



		public BigInteger getLength() {
			return conditional ? BigInteger.ZERO : cExt ? BI_2 : BI_4;
		}
		public BigInteger getAlign() {
			return cExt ? BI_2 : BI_4;
		}
		public int [] getPosParmMinMax() {return new int [] {2,2};}
		public int [][] getSubParmMinMax() {
			return new int [][] {{0,0},{0, 1}};
		}
		public String [] getKeyWordList() {return new String [] {"COND"};}

		private final int [] bitSections = {12};
			
	}
	
	public class IIFormat extends DVOpCodeProcessor {
		
		private final long mask;
		private final String description;
		
		public IIFormat(long opBits, long funct3, String description) {
			this.mask  = opBits | funct3 << 12;
			this.description = description;
		}
		
		public DVCode generateCode(DVStatements.Statement statement) {
			
			Long destReg;
			if ((destReg = DVUtil.getRegister(statement, regFileNoBits, 0)) == null) return null;
			// The update flag is set only for the integer half of the table; this format has no
			// float destination.
			if (regUpdateFlags!=null) regUpdateFlags[destReg.intValue()] = true;
			
			DVImmediateOperand imm1, imm2;
			Long maskedImm1, maskedImm2;
			
			if ((imm1 = DVUtil.getImmediate(statement, 1, 12, false, immInt)) == null) return null;
			maskedImm1 = maskImmediate(imm1.integer.longValue(), 12);
			
			if ((imm2 = DVUtil.getImmediate(statement, 2, 5, false, immInt)) == null) return null;
			maskedImm2 = maskImmediate(imm2.integer.longValue(), 5);
			
			// The first immediate occupies the rs1 field (bits 19:15) and the second the 5-bit
			// field at 24:20; both are range-checked as unsigned before masking.
			long word = mask | maskedImm2 << 20 | maskedImm1 << 15 | destReg << 7;
			
			return new DVCode (	convertLongToCode(word),
					String.format("%02X%02X%02X%02X", word & 0xff, (word >>  8) & 0xff, (word >> 16) & 0xff, (word >> 24) & 0xff),
					String.format("%s\n" +
								" Machine Instruction....... %08X [BIG ENDIAN]\n" +
								" Destination Register...... %2d\n" +
								" Immediate 1st operand..... %s [HEX]\n" +
								" Immediate 1st encoded..... %s [BIN] Bits [11:0]\n" +
								" Immediate 2nd operand..... %s [HEX]\n" +
								" Immediate 2nd encoded..... %s [BIN] Bits [4:0]\n",
								description,
								word,
								destReg,
								immediateToHex (imm1.integer,3),
								immediateToBinary(imm1.integer, bitSections1),
								immediateToHex (imm2.integer,2),
								immediateToBinary(imm2.integer, bitSections2)));
		
		}


		public BigInteger getLength() {
			return BI_4;
		}
		public BigInteger getAlign() {
			return BI_4;
		}
		public int [] getPosParmMinMax() {return new int [] {3,3};}
		private final int [] bitSections1 = {12};
		private final int [] bitSections2 = {5};
	}
	

	// 	SH - type format processor
	
	
	public class SHFormat extends DVOpCodeProcessor {
		
		private final long mask;
		private final String description;
		private final int noBits;
		
		public SHFormat(long opBits, long funct3, int noBits, String description) {
			this.mask  = opBits | funct3 << 12;
			this.noBits = noBits;
			this.description = description;
		}
		
		public DVCode generateCode(DVStatements.Statement statement) {
			
			Long destReg, sourceReg;

			if ((destReg = DVUtil.getRegister(statement, regFileNoBits, 0)) == null) return null;

			if (regUpdateFlags!=null) regUpdateFlags[destReg.intValue()] = true;

			if (statement.getOpCodeParm().getSubParmListSize(1)>0) {
				if ((sourceReg = DVUtil.getRegister(statement, regFileNoBits, 1, 0)) == null) return null;
			} else sourceReg = destReg;
		
			// The shift amount is the immediate of operand 1, checked against noBits before
			// masking.
			DVImmediateOperand shiftAmont = DVUtil.getImmediate(statement, 1, "Shift Amount", noBits, false, immInt);
			if (shiftAmont == null) return null;
			long imm = maskImmediate(shiftAmont.integer.longValue(), noBits);

			if (useCExtension) {
				DVCode cCode;
				if ((cCode = cIFormat(statement, destReg, sourceReg, shiftAmont.integer)) != null) return cCode;
			}
			
			// Shift encodings place the shift amount at bits 20 and up, the same position as an
			// I-type immediate.
			long word = mask | imm << 20 | sourceReg << 15 | destReg << 7;

			int [] bitSpan = new int [1];

			// The displayed bit span depends on noBits: 5 when noBits is 32, otherwise 6.
			bitSpan[0] = noBits == 32 ? 5 : 6;
		
			return new DVCode (	convertLongToCode(word),
							String.format("%02X%02X%02X%02X", word & 0xff, (word >>  8) & 0xff, (word >> 16) & 0xff, (word >> 24) & 0xff),
							String.format("%s\n" +
									" Machine Instruction....... %08X [BIG ENDIAN]\n" +
									" Destination Register...... %2d\n" +
									" Source 1    Register...... %2d\n" +
									" Shift Amount.............. %s [HEX]\n" +
									" Shift Amount Encoded...... %s [BIN] Bits ["+String.format("%d", bitSpan[0]) +":0]\n",
									description,
									word,
									destReg, sourceReg,
									immediateToHex (shiftAmont.integer,2),
									immediateToBinary(shiftAmont.integer, bitSpan)));
		}

		public BigInteger getLength() {
			return cExt ? BI_2 : BI_4;
		}
		public BigInteger getAlign() {
			return cExt ? BI_2 : BI_4;
		}
		public int [] getPosParmMinMax() {
			return new int [] {2,2};
		}
		public int [][] getSubParmMinMax() {
			return new int [][] {{0,0},{0, 1}};
		}
	}

}
