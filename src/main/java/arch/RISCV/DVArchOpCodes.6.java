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
import java.util.HashMap;
import java.util.LinkedList;

public class DVArchOpCodes extends DVOpCodes {
	
	private int xLen = 0;						// 32, 64, 128
	private int regFileNoBits = 0;
	private boolean cExt = false;
	private DVAbi abi = null;
	
	private boolean useCExtension;
	private boolean regUpdateFlags[] = new boolean[64];
	
	private class BranchStmt {
		private final DVStatements.Statement owner;
		private final BigInteger toOffset;
		private final boolean conditional;
		
		private BranchStmt(DVStatements.Statement owner, BigInteger toOffset, boolean conditional) {
			this.owner = owner;
			this.toOffset = toOffset;
			this.conditional = conditional;
		}
	}
	
	private HashMap<BigInteger, LinkedList<BranchStmt>> branchStmtList = new HashMap<>();
	
	private static final EnumSet<DVUtil.ImmType> immIntExtPCRel = EnumSet.of(DVUtil.ImmType.INTEGER,
			DVUtil.ImmType.EXTERNAL, DVUtil.ImmType.PCREL);
	
	enum CiImm {
		I,
		I16,
		L32,
		L64,
		L128
	}
	
	enum CssImm {
		L32,
		L64,
		L128
	}
	
	enum ClsImm {
		L32,
		L64,
		L128
	}
	
	enum CbImm {
		B,
		I,
		S
	}

	public class JFormat extends DVOpCodeProcessor {
		private final long mask;
		private final String description;
		
		public JFormat(long mask, String description) {
			this.mask = mask;
			this.description = description;
		}
		
		@Override
		public DVCode generateCode(DVStatements.Statement statement) { 
			
			Long rd = null;

			// With two positional parameters the first is rd. With one, the only parameter is the
			// target and rd defaults to register 0, so its immediate index shifts from 1 to 0.
			if (statement.getOpCodeParm().getPositionalParmListSize() > 1) {
				if ((rd = DVUtil.getRegister(statement, regFileNoBits, 0)) == null)
					return null;
				// Marks rd as written by this statement. The flag array has 64 entries, so it
				// relies on register numbers below 64.
				if (regUpdateFlags != null)
					regUpdateFlags[rd.intValue()] = true;
			}
			
			DVImmediateOperand immediate = DVUtil.getImmediate(statement, (rd == null) ? 0 : 1, 21, true, immIntExtPCRel);
			
			if (immediate == null)
				return null;
			
			if (rd == null)
				rd = 0L;
			
			// An external target cannot be encoded yet, so the immediate fields stay zero and only
			// rd goes into the word. The ABI's relocation entries fill the offset in later, and a
			// null relocation list aborts the statement.
			if (immediate.immType == DVUtil.ImmType.EXTERNAL) {
				String relocations = "";
				DVAbi.RelocationID relocationID[] = abi.getRelocationID(statement, immediate.externalToken.getQualifier(), "J");
				if (relocationID == null)
					return null;
				for (int i = 0; i < relocationID.length; i++) {
					relocations += " : " + relocationID[i].nameID;
					statement.addRelocation(immediate.externalToken.getSymbol(), immediate.externalToken.getIntConstant(), relocationID[i]);
				}
				
				long t = mask | (rd << 7);
				// The second string lists the instruction bytes low byte first, matching
				// little-endian memory order. The listing text shows the same word big-endian.
				return new DVCode(
						convertLongToCode(t),
						String.format("%02X%02X%02X%02X", 
								t & 0xFF, (t >> 8) & 0xFF, (t >> 16) & 0xFF, (t >> 24) & 0xFF),
						String.format("%s\n" 
								+ " Machine Instruction....... %08X [BIG ENDIAN]\n"
								+ " Destination Register...... %2d\n"
								+ " External Symbol........... %s\n"
								+ " Relocation Add-on......... %s [HEX]\n"
								+ " Relocation ID............. %s",
							description,
							t,
							rd,
							immediate.externalToken.getSymbol().getName(),
							immediateToHex(immediate.externalToken.getIntConstant(), 6),
							relocations.substring(3) // Skip over the inital " : "
							)
						);
			}
			
			// The 21-bit mask keeps the PC-relative offset in the J-type range. A jump target must
			// be 2-byte aligned, so an odd offset is rejected before any encoding is tried.
			long immValue = maskImmediate(immediate.integer.longValue(), 21);
			if ((immValue & 1) != 0)
				return statement.putErrorNoCode("Immediate low bit [%05X] low bit is on", immValue);
			
			// Every resolved jump is recorded under its own section offset along with its absolute
			// target (offset plus statement offset). Several statements can share one offset, so
			// each offset keeps a list.
			LinkedList<BranchStmt> stmtList = branchStmtList.get(statement.getOffset());
			
			if (stmtList == null) {
				stmtList = new LinkedList<>();
				branchStmtList.put(statement.getOffset(), stmtList);
			}
			stmtList.add(new BranchStmt(statement, immediate.integer.add(statement.getOffset()), false));
			
			// The compressed form is tried only after the branch has been recorded. A null result
			// from cJFormat falls through to the full 4-byte encoding.
			if (useCExtension) {
				DVCode dvCode;
				if ((dvCode = cJFormat(statement, rd, immediate.integer)) != null)
					return dvCode;
			}
			
			// Packs the J-type immediate into its scattered fields: bit 20 goes to 31, bits 10:1
			// to 30:21, bit 11 to 20, and bits 19:12 stay in place. Example: offset 0x800 sets
			// only bit 11, which lands at instruction bit 20 (0x00100000).
			long t = mask | (rd << 7)| ((immValue & 0x00100000L) << 11) |
					((immValue & 0x000007FEL) << 20) | ((immValue & 0x00000800L) << 9) |
					(immValue & 0x000FF000L) ;
			return new DVCode(
					convertLongToCode(t), 
					String.format("%02X%02X%02X%02X",
							t & 0xFF, (t >> 8) & 0xFF, (t >> 16) & 0xFF, (t >> 24) & 0xFF
							),
					String.format("%s\n" 
							+ " Machine Instruction....... %08X [BIG ENDIAN]\n"
							+ " Destination Register...... %2d\n"
							+ " Immediate PCRel........... %s [HEX]\n"
							+ " Immediate Sect. Offset.... %08X [HEX]\n"
							+ " Immediate Encoded......... %s [BIN] Bits [20:1]",
						description,
						t,
						rd,
						immediateToHex(immediate.integer, 6),
						immediate.integer.add(statement.getOffset()),
						immediateToBinary(immediate.integer.shiftRight(1), bitSections)
					) 
					);
			};
		
			
		
		@Override
		public BigInteger getLength() {
			return BI_4;
		}
		
		@Override
		public BigInteger getAlign() {
			// When compressed instructions are enabled, 2-byte alignment is enough because 4-byte
			// instructions may follow 2-byte ones. Otherwise 4-byte alignment is required.
			if (cExt)
				return BI_2;
			return BI_4;
		}
		
		@Override
		public int[] getPosParmMinMax() {
			return new int[] {1, 2};
		}
		
		/**
		 * Display grouping of the encoded bits 20:1 as 1, 8, 1 and 10 bits, which follows the
		 * J-type field order: imm[20], imm[19:12], imm[11], imm[10:1].
		 */
		private final int bitSections[] = {1, 8, 1, 10};
	}
	
	
	// Any destination/source1 that is not X0
	// Any source2 that is not X0
	
	
	private DVCode cRFormat(DVStatements.Statement statement, long rd, long rs1, long rs2) {
		
		String opCode = statement.getOpCode();
		
		// ADD with one zero source turns into a move of the other source. ADD with rd equal to
		// either source turns into C.ADD, since addition is commutative. rd of 0 has no compressed
		// form here.
		if (opCode.contentEquals("ADD")) {
			if (rd == 0)
				return null;
			if (rs1 == 0 && rs2 != 0)
				return crEncode(statement, 0x8002, rd, rs2, statement.getOpCode() + " -> C.MV: copy value from source register to destination register");
			if (rs1 != 0 && rs2 == 0)
				return crEncode(statement, 0x8002, rd, rs1, statement.getOpCode() + " -> C.MV: copy value from source register to destination register");
			if (rd == rs1)
				return crEncode(statement, 0x9002, rd, rs2, statement.getOpCode() + " -> C.ADD: add value from source register to destination register");
			if (rd == rs2)
				return crEncode(statement, 0x9002, rd, rs1, statement.getOpCode() + " -> C.ADD: add value from source register to destination register");
			return null;
		}
	
		// The remaining forms only reach registers 8 through 15, and the destination must also be
		// one of the sources.
		if (rd < 8 || rd > 15 || rs1 < 8 || rs1 > 15 || rs2 < 8 || rs2 > 15 || (rd != rs1 && rd != rs2))
			return null;
		
		// rs is whichever source is not rd. For commutative operations the order does not matter;
		// SUB requires rd == rs1.
		long rs = rd == rs1 ? rs2 : rs1;
		
		switch (opCode) {
			case "AND":
				return caEncode(statement, 0x9002, rd, rs, "AND -> C.AND: and value from source register with destination register");
			case "OR":
				return caEncode(statement, 0x9002, rd, rs, "OR -> C.OR: or value from source register with destination register");
			case "XOR":
				return caEncode(statement, 0x9002, rd, rs, "XOR -> C.XOR: xor value from source register with destination register");
			case "SUB":
				if (rd == rs1)
					return caEncode(statement, 0x9002, rd, rs2, "SUB -> C.SUB: subtract value of source register from destination register");
				return null;
			case "ADD.W":
				return caEncode(statement, 0x9002, rd, rs, "ADD.W -> C.AND.W: add value from source register with destination register and sign extend low 32 bits");
			case "SUB.W":
				if (rd == rs1)
					return caEncode(statement, 0x9002, rd, rs, "SUB.W -> C.SUB.W: subtract value of source register from destination register and sign extend low 32 bits");
				return null;
			default:
				return null;
		}
	}
	
	private DVCode cIFormat(DVStatements.Statement statement, long rd, long rs1, BigInteger imm) {
		
		String opCode = statement.getOpCode();
		// For a negative or zero value, bitLength excludes the sign bit, so one is added to give
		// the two's-complement width. Example: -32 has bitLength 5, so it becomes 6 bits and fails
		// the "< 6" test for C.ADDI.
		int bitLen = imm.bitLength();
		int signum = imm.signum();

		if (signum <= 0)
			bitLen++;
		
		switch (opCode) {
		case "ADDI":
			// A zero immediate or a zero rd has no C.ADDI encoding, and the compressed form
			// requires rd == rs1.
			if (rd != rs1 || rd == 0 || signum == 0)
				return null;
			if (bitLen < 6) {
				return ciEncode(statement, 0x0001, rd, imm, CiImm.I, "ADDI -> C.ADDI: add immediate value to destination register");
			}
			if (rd == 2) {
				// C.ADDI16SP takes a multiple of 16 within a signed 10-bit range, for example -512
				// through 496.
				if (bitLen < 10 && immLowBitsZero(imm, 4)) {
					return ciEncode(statement, 0x6001, rd, imm, CiImm.I16, "ADDI -> C.ADDI16SP: add immediate value multiplied by 16 to register 2");
				}
				if (validCReg(rd) && signum > 0 && bitLen < 11 && immLowBitsZero(imm, 2)) {
					return ciwEncode(statement, 0x0000, rd, imm, "ADDI -> C.ADDI4SPN: add immediate value multiplied by 4 to register 2 and store result to destination register");
				}
			}
			return null;
		
		case "ADDI.W":
			if (rd != rs1 || bitLen >= 6)
				return null;
			return ciEncode(statement, 0x2001, rd, imm, CiImm.I, "ADDI.W -> C.ADDIW: add value from source register to destination register and sign extend low 32 bits");
			
			
		case "SLLI":
			if (rd != rs1 || signum <= 0)
				return null;
			// On xLen above 64, a shift amount of 64 is encoded as a zero field, so it is passed
			// separately.
			if (xLen > 64 && imm.equals(BigInteger.valueOf(64))) {
				return ciEncode(statement, 0x0002, rd, BigInteger.valueOf(64), CiImm.I, "C.SLLI -> SLLI: left logical shift value of 64 in destination register encoded as zero");
			}
			// Shift amounts must fit in 5 bits, or in 6 bits when xLen is above 64.
			if (bitLen < 5 || ((xLen > 64) && (bitLen < 6))) {
				return ciEncode(statement, 0x0002, rd, imm, CiImm.I, "C.SLLI -> SLLI: left logical shift value in destination register by immediate");
			}
			return null;
		
		case "SRLI":
			if (!matchCRegPair(rd, rs1) || signum <= 0)
				return null;
			if (xLen > 64 && immAllBitsOne(imm, new int[] {6})) {
				return ciEncode(statement, 0x8001, rd, BigInteger.valueOf(64), CiImm.I, "C.SRLI -> SRLI: right logical shift value of 64 in destination register encoded as zero");
			}
			if (bitLen < 5 || (xLen > 64 && ((signum > 0 && bitLen < 6) ||
					(bitLen < 8 && immAllBitsOne(imm, new int[] {6, 5}))))) {
				return ciEncode(statement, 0x8001, rd, imm, CiImm.I, "C.SRLI -> SRLI: right logical shift value in destination register by immediate (sign extended to 7 bits)");
			}
			return null;
			
		case "SRAI":
			// Both SRAI and ANDI check rd against itself, so only the register class is tested and
			// rs1 is not compared.
			if (!matchCRegPair(rd, rd) || signum <= 0)
				return null;
			if (xLen > 64 && immAllBitsOne(imm, new int[] {6})) {
				return cbEncode(statement, 0x8401, rd, BigInteger.valueOf(64), CbImm.S, "C.SRAI -> SRAI: right arithmetic shift value in destination register by 64 encoded as zero");
			}
			if (bitLen < 5 || ((xLen > 64) &&  ((signum > 0 && bitLen < 6) ||
					(bitLen < 8 && immAllBitsOne(imm, new int[] {6, 5}))))) {
				return cbEncode(statement, 0x8401, rd, imm, CbImm.S, "C.SRAI -> SRAI: right arithmetic shift value in destination register by immediate (sign extended to 7 bits)");
			}
			return null;
			
		case "ANDI":
			if (!matchCRegPair(rd, rd) || signum <= 0)
				return null;
			return cbEncode(statement, 0x8801, rd, imm, CbImm.I, "C.ANDI -> SAND: and value in destination register by immediate (sign extended to 7 bits)");
			
		case "JALR":
			// JALR with zero offset maps to C.JR when rd is 0 and to C.JALR when rd is 1. rs1 must
			// be nonzero.
			if (rd == 0 && rs1 != 0 && signum == 0)
				return crEncode(statement, 0x8002, rs1, rd, "C.J -> JALR: branch to source resgister address");
			if (rd == 1 && rs1 != 0 && signum == 0)
				return crEncode(statement, 0x9002, rd, rs1, "C.J -> JALR: branch to source resgister address and store return address in register 1");
			return null;
			
		case "LW":
			// Loads take a non-negative scaled offset whose low bits are zero to match the access
			// size. The stack-pointer form (rs1 == 2) is tried before the 3-bit-register form.
			if (signum < 0 || bitLen >= 8 || !immLowBitsZero(imm, 2))
				return null;
			if (rs1 == 2 && rd != 0)
				return ciEncode(statement, 0x4002, rd, imm, CiImm.L32, "C.LWSP -> LW: load 32 bit value at offset Immediate[7:2] off register 2 into RegD");
			if (validCRegPair(rs1, rd))
				return clEncode(statement, 0x4000, rd, rs1, imm, ClsImm.L32, "C.LW -> LW: load 32 bit value at offset Immediate[6:2] off Reg1 into RegD");
			return null;
			
		case "LD":
			if (signum < 0 || bitLen >= 9 || !immLowBitsZero(imm, 3))
				return null;
			if (rs1 == 2 && rd != 0)
				return ciEncode(statement,  0x6002, rd, imm, CiImm.L64, "C.LDSP -> LD: load 64 bit value at offset Immediate[9:3] off register 2 into RegD");
			if (validCRegPair(rs1, rd))
				return clEncode(statement, 0x6000, rd, rs1, imm, ClsImm.L64, "C.LD -> LD: load 64 bit value at offset Immediate[7:3] off Reg1 into RegD");
			return null;
			
		case "LQ":
			if (signum < 0 || bitLen >= 10 || !immLowBitsZero(imm, 4))
				return null;
			if (rs1 == 2 && rd != 0)
				return ciEncode(statement, 0x2002, rd, imm, CiImm.L128, "C.LQSP -> LQ: load 128 bit value at offset Immediate[10:4] off register 2 into RegD");
			if (validCRegPair(rs1, rd))
				return clEncode(statement, 0x6000, rd, rs1, imm, ClsImm.L128, "C.LQ -> LQ: load 128 bit value at offset Immediate[8:4] off Reg1 into RegD");
			return null;

		case "FLW":
			if (signum < 0 || bitLen >= 8 || !immLowBitsZero(imm, 2))
				return null;
			// The single-precision float forms apply only when xLen is 32. The double-precision
			// forms apply only when xLen is at most 64, because those opcodes are reused at larger
			// xLen.
			if (xLen == 32 && rs1 == 2)
				return ciEncode(statement, 0x6002, rd, imm, CiImm.L32, "C.FLWSP -> FLW: load 32 bit value at offset Immediate[7:2] off register 2 into float RegD");
			if (xLen == 32 && validCRegPair(rs1, rd))
				return clEncode(statement, 0x6000, rd, rs1, imm, ClsImm.L32, "C.FLW -> FLW: load 32 bit value at offset Immediate[6:2] off Reg1 into float RegD");
			return null;

		case "FLD":
			if (signum < 0 || bitLen >= 9 || !immLowBitsZero(imm, 3))
				return null;
			if (xLen <= 64 && rs1 == 2 && rd != 0)
				return ciEncode(statement, 0x2002, rd, imm, CiImm.L64, "C.FLDSP -> FLD: load 64 bit value at offset Immediate[9:3] off register 2 into float RegD");
			if (xLen <= 64 && validCRegPair(rs1, rd))
				return clEncode(statement, 0x2000, rd, rs1, imm, ClsImm.L64, "C.FLD -> FLD: load 64 bit value at offset Immediate[7:3] off Reg1 into float RegD");
			return null;

		default:
			return null;
		}
	}
	
	private DVCode cSFormat(DVStatements.Statement statement, long rs1, long rs2, BigInteger offset) {
		
		String opCode = statement.getOpCode();
		int signum = offset.signum();
		int bitLen = offset.bitLength();
		
		switch (opCode) {
		
		case "SW":
			// The SP-relative store allows one more offset bit than the register-pair form.
			// Example: SW offsets up to 252 via register 2, but only up to 124 otherwise.
			if (rs1 == 2 && signum >= 0 &&  bitLen < 8 && immLowBitsZero(offset, 2)) {
				return cssEncode(statement, 0xC002, rs2, offset, CssImm.L32, "C.SWSP -> SW: store 32 bit value in Reg2 (Source) at offset Immediate[7:2] off register 2 (Base)");
			}
			if (validCRegPair(rs1, rs2) && signum >= 0 && bitLen < 7 && immLowBitsZero(offset, 2))
				return csEncode(statement, 0xC000, rs2, rs1, offset, ClsImm.L32, "C.SW -> SW: store 32 bit value in Reg2 (Source) at offset Immediate[6:2] off Reg1 (Base)");
			return null;

		case "SD":
			if (rs1 == 2 && signum >= 0 &&  bitLen < 9 && immLowBitsZero(offset, 3)) {
				return cssEncode(statement, 0xE002, rs2, offset, CssImm.L64, "C.SDSP -> SD: store 64 bit value in Reg2 (Source) at offset Immediate[9:3] off register 2 (Base)");
			}
			if (validCRegPair(rs1, rs2) && signum >= 0 &&  bitLen < 8 && immLowBitsZero(offset, 3)) {
				return csEncode(statement, 0xE000, rs2, rs1, offset, ClsImm.L64, "C.SD -> SD: store 64 bit value in Reg2 (Source) at offset Immediate[7:3] off Reg1 (Base)");
			}
			return null;

		case "SQ":
			if (rs1 == 2 && signum >= 0 &&  bitLen < 10 && immLowBitsZero(offset, 4)) {
				return cssEncode(statement, 0xA002, rs2, offset, CssImm.L128, "C.SQSP -> SQ: store 128 bit value in Reg2 (Source) at offset Immediate[10:4] off register 2 (Base)");
			}
			if (validCRegPair(rs1, rs2) && signum >= 0 &&  bitLen < 9 && immLowBitsZero(offset, 4)) {
				return csEncode(statement, 0xA000, rs2, rs1, offset, ClsImm.L128, "C.SQ -> SQ: store 128 bit value in Reg2 (Source) at offset Immediate[8:4] off Reg1 (Base)");
			}
			return null;

		case "FSW":
			if (xLen == 32 && rs1 == 2 && signum >= 0 &&  bitLen < 8 && immLowBitsZero(offset, 2))
				return cssEncode(statement, 0xE002, rs2, offset, CssImm.L32, "C.FSWSP -> FSW: store 32 bit value in float Reg2 (Source) at offset Immediate[7:2] off register 2 (Base)");
			if (xLen == 32 && validCRegPair(rs1, rs2) && signum >= 0 &&  bitLen < 7 && immLowBitsZero(offset, 2))
				return csEncode(statement, 0xE000, rs2, rs1, offset, ClsImm.L32, "C.FSW -> FSW: store 32 bit value in float Reg2 (Source) at offset Immediate[6:2] off Reg1 (Base)");
			return null;

		case "FSD":
			if (xLen <= 64 && rs1 == 2 && signum >= 0 &&  bitLen < 9 && immLowBitsZero(offset, 3))
				return cssEncode(statement, 0xA002, rs2, offset, CssImm.L64, "C.FSDSP -> FSD: store 64 bit value in float Reg2 (Source) at offset Immediate[9:3] off register 2 (Base)");
			if (xLen <= 64 && validCRegPair(rs1, rs2) && signum >= 0 &&  bitLen < 8 && immLowBitsZero(offset, 3))
				return csEncode(statement, 0xA000, rs2, rs1, offset, ClsImm.L64, "C.FSD -> FSD: store 64 bit value in float Reg2 (Source) at offset Immediate[7:3] off Reg1 (Base)");
			return null;

		default:
			return null;
		}
	}
	
}
