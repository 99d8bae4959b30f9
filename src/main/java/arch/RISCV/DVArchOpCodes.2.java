package arch.RISCV;

import framework.DVCode;
import framework.DVOpCodeProcessor;
import framework.DVOpCodes;
import framework.DVStatements;
import framework.DVUtil;
import java.util.EnumSet;
import java.util.HashMap;

/**
 * Instruction table for the RISC-V target. Which mnemonics exist depends on xLen and the extension
 * flags at the moment opCodeSetup runs. Each mnemonic maps to a processor object that builds its
 * code.
 */
public class DVArchOpCodes  extends DVOpCodes {
	/**
	 * Compared with ">= 64" and "> 32" when the table is built. With the three allowed sizes both
	 * tests give the same result. Left at 0, every 64-bit-only block is skipped.
	 */
	private int xLen = 0;		// Register size in bits = 32, 64 or 128
	/**
	 * Passed by value into the SLLI/SRLI/SRAI processors when they are built. A later change does
	 * not reach entries already in the table.
	 */
	private int xLenNoBits = 0;	// Number of available immediate value bits for shift amount
	private boolean mExt = false;	// Integer multiply/divide instructions
	private boolean aExt = false;	// Atomic
	private boolean dExt = false;	// Double precision FP
	private boolean fExt = false;	// Single precision FP
	private boolean nExt = false;	// User level interrupts
	private boolean qExt = false;	// Quad precision FP
	private boolean sExt = false;	// Supervisor instructions
	private boolean zicsrExt = false;	// Control/Status register
	private boolean zifenceiExt = false;	// FENCE.I
	/**
	 * Mnemonic to processor. A later put with the same key replaces the earlier entry, so the last
	 * registration of a mnemonic wins.
	 */
	private final HashMap<String,DVOpCodeProcessor> processOpCode = new HashMap<>();

	// Format processing types for the opcodes that need special processing 
	private static enum RFormatType {
			/**
			 * The kind of operand checking and field encoding RFormat applies beyond the plain
			 * opcode/funct3/funct7 fields.
			 */
			NORMAL,				// normal processing
			/**
			 * Reg2 is not written by the user. A constant goes into its field instead.
			 */
			CONST_SRC2REG,		// src2Reg constant, FP reg 0 default
			/**
			 * The destination register is forced to register zero.
			 */
			ZERO_DESTREG,		// dstReg = zero enforced
			/**
			 * Allows register zero as destination. The AMO entries use this so the loaded value
			 * can be discarded.
			 */
			ZERO_DESTREG_OK,	// dstReg zero allowed
			FBOOLEAN,			// destReg is fLoat
			/**
			 * The funct3 field carries a rounding mode instead of a fixed value.
			 */
			RM,					// Rounding mode in bits 12..14
			/**
			 * Both at once: constant Reg2 plus rounding mode in funct3. The single-operand float
			 * entries (FSQRT, FCVT) use this.
			 */
			CONST_SRC2REG_RM
	}

	// Format processing types for the opcodes that need special processing 
	public static enum IFormatType {
			NORMAL,			// normal processing
			/**
			 * Extra processing flags for I-type entries. Several may be combined in one EnumSet,
			 * as FLD does with CONDITIONAL and FLOAT_REG.
			 */
			CONDITIONAL,	// instruction exist for 64 and 128 bit bases only
			IMM_NOT_ZERO,	// constant not zero enforced for FENCE (R0 valid as register)
			FLOAT_REG		// dst register is float
	}
	/**
	 * Extra processing flags for S-type entries. They combine the same way as IFormatType.
	 */
	public static enum SFormatType {
			NORMAL,				// normal processing
			CONDITIONAL,		// instruction exist for 64 and 128 bit bases only
			FLOAT_REG			// srcReg2 is float
	}
		
	// Immediate types that can be used
	private static final EnumSet<DVUtil.ImmType> immInt = EnumSet.of(
			DVUtil.ImmType.INTEGER);
	/**
	 * Accepted by JALR: a plain integer or an external symbol, but not a base/displacement
	 * operand.
	 */
	private static final EnumSet<DVUtil.ImmType> immIntExt = EnumSet.of(
			DVUtil.ImmType.INTEGER,
			DVUtil.ImmType.EXTERNAL);
	/**
	 * Accepted by loads, stores and ADDI/ADDIW, which may also take a base/displacement operand.
	 * The logical and compare immediates (SLTI, XORI, ...) take only immInt.
	 */
	private static final EnumSet<DVUtil.ImmType> immIntExtBaseDsp = EnumSet.of(
			DVUtil.ImmType.INTEGER,
			DVUtil.ImmType.EXTERNAL,
			DVUtil.ImmType.BASEDSP);	

	
	/**
	 * Process the C.SUSPEND directive.
	 */
	public class SuspendCExtension extends DVOpCodeProcessor 
	{
		/**
		 * Sets useCExtension to false whether or not cExt is set. After this, a later C.RESUME is
		 * the only thing in this class that turns it back on. The message depends on cExt.
		 */
		@Override
		public DVCode generateCode( final DVStatements.Statement statement ) {
			
			useCExtension = false;	// Use of C extension no longer allowed
			return new DVCode( null,	// No code generated
						null,			// No Text generated
						cExt ? "Use of C extension has been suspended" : "C extension not specified: directive ignored " );			
		}
		
		// The directive needs no section and takes no label
		@Override
	    public boolean getNeedSection(){ return false; }	
		/**
		 * The directive cannot carry a label, because it produces no address of its own.
		 */
		@Override
	    public boolean getNoLabel(){ return true; } // has no label
	}
	
	/**
	 * Process the C.RESUME directive.
	 */
	public class ResumeCExtension extends DVOpCodeProcessor 
	{
		/**
		 * "true & cExt" is simply cExt. Resuming can never enable compression when the C extension
		 * was not specified.
		 */
		@Override
		public DVCode generateCode( final DVStatements.Statement statement ) {
			
			// The non-short-circuit & is harmless here because both operands are plain booleans.
			useCExtension = true & cExt;		// Use of C extension allowed again only if it was specified
			return new DVCode( null,	// No code generated
						null,			// No Text generated
						cExt ? "Use of C extension has been resumed" : "C extension not specified: directive ignored " );			
		}
		
		// The directive needs no section and takes no label
		@Override
	    public boolean getNeedSection(){ return false; }	
		@Override
	    public boolean getNoLabel(){ return true; } // has no label
	}
	
	
	/**
	 * Process the CLRREGFLAGS directive.
	 */
	public class ClearRegUpdateFlags extends DVOpCodeProcessor 
	{
		/**
		 * Text placed before the fixed confirmation in the listing output.
		 */
		private final String description;
		
		public ClearRegUpdateFlags( final String description ) {
			this.description = description;
		}
		
		/**
		 * Replaces the flags array with a new one of 64 entries, all false. Any code still holding
		 * the old array reference keeps the old values.
		 */
		@Override
		public DVCode generateCode( final DVStatements.Statement statement ) {
			regUpdateFlags = new boolean[ 64 ];
			return new DVCode( null, 
						description + "\n Regsiter upadate flags have been cleared" );			
		}
		
		/**
		 * Needs no section, but unlike the C directives it still accepts a label.
		 */
		@Override
	    public boolean getNeedSection(){ return false; }	
	}
	
	
	/**
	 * Load opcode mapping table.
	 * 
	 * @param map not used, the table is loaded into processOpCode
	 */
	
	private void opCodeSetup( final HashMap<String,DVOpCodeProcessor> map) {

		/* Directives */
		processOpCode.put( "C.SUSPEND", new SuspendCExtension() );	// Removes C extension compress/expand for pseudocode 
		// Directives are registered first. None of their names collides with an instruction
		// mnemonic, so the order does not matter for lookup.
		processOpCode.put( "C.RESUME", new ResumeCExtension() );	// resume C extension compress/expand for pseudocode 
		// The description string is shared by the instance for every use of the directive.
		processOpCode.put( "CLRREGFLAGS", new ClearRegUpdateFlags("Clear update flags for all registers") ); 		// Clear register update flags
		// Registered unconditionally, independent of xLen and the extension flags.
		processOpCode.put( "REGSAVE", new RegSaveArea( "Conditional register save area" ) ); 		// Save Integer register area for pseudocode  
		processOpCode.put( "FREGSAVE", new FloatRegSaveArea( "Conditional register save area" ) ); 	// Save float register area for pseudocode  
		// Fills with no-op codes, so the padding stays executable.
		processOpCode.put( "ALIGN", new OpCodeAlign( "ALIGN: Align on specified boundary using NoOp codes" ) ); 
 
		
		/*
		 *  !!!!!!!!!!!!!!!!!!!! Base instruction processing !!!!!!!!!!!!!!!!!!!!
		 *
		 *   Instruction   Format  Opcode funct3 funct7 OR [ Description ] 
		 */
		
		processOpCode.put( "ILLEGAL", new NPFormat( 0b0000000000000000000000000000000L, 
						"ILLEGAL: Illegal operation", 0b0000000000000000L, "ILLEGAL -> C.ILLEGAL: Illegal operation" ) );
		// U-type entries take only the 7-bit opcode. There is no funct3.
		processOpCode.put( "LUI", new UFormat(0b0110111, 	// LUI = 0110111
						"LUI: Load in RegD the sign extended Immediate value shifted left by 12 bits" ) );
		processOpCode.put( "AUIPC", new UFormat(0b0010111,	// AUIPC = 0010111
						"AUIPC: Add the sign extended Immediate value shifted left by 12 bits to "
							+ "the Program Counter and store result in RegD" ) );
		// J-type entry. The immediate is a PC-relative offset in multiples of 2.
		processOpCode.put( "JAL", new JFormat(0b1101111,	// JAL = 1101111 
						"JAL: Jump to PC relative sign extended Immediate shifted left by 1, and store link address in RegD" ) );
		// JALR shares I-type processing with loads. It differs only in its immediate set, which
		// lacks BASEDSP.
		processOpCode.put( "JALR", new IFormat(0b1100111, 0b000,	// JALR = 1100111 
						immIntExt,
						"JALR: Jump to ( Reg1 + immediate ) address, and store link address in RegD" ) );  
		// All branches share opcode 1100011 and differ only in funct3. Values 010 and 011 are not
		// used by any entry here.
		processOpCode.put( "BEQ", new BFormat(0b1100011, 0b000,	// BEQ = 1100011 
						"BEQ: Branch to PC relative signed extended Immediate multiplied by 2 if signed Reg1 == Reg2 (signed)" ) );	
		processOpCode.put( "BNE", new BFormat(0b1100011, 0b001,	// BNE = 1100011 
						"BNE: Branch to PC relative signed extended Immediate multiplied by 2 if Reg1 != Reg2 (signed)" ) );
		processOpCode.put( "BLT", new BFormat(0b1100011, 0b100,	// BLT = 1100011 
						"BLT: Branch to PC relative signed extended Immediate multiplied by 2 if Reg1 < Reg2 (signed)" ) );
		processOpCode.put( "BGE", new BFormat(0b1100011, 0b101,	// BGE = 1100011 
						"BGE: Branch to PC relative signed extended Immediate multiplied by 2 if Reg1 >= Reg2 (signed)" ) );
		processOpCode.put( "BLTU", new BFormat(0b1100011, 0b110,	// BLTU = 1100011 
						"BLTU: Branch to PC relative signed extended Immediate multiplied by 2 if Reg1 < Reg2 (unsigned)" ) );
		processOpCode.put( "BGEU", new BFormat(0b1100011, 0b111,	// BGEU = 1100011
						"BGEU: Branch to PC relative signed extended Immediate multiplied by 2 if Reg1 >= Reg2 (unsigned)" ) );
		// The loads all use opcode 0000011. Their funct3 gives the width and signedness: 000 byte,
		// 001 half, 010 word, 100 byte unsigned, 101 half unsigned, with 011 and 110 added in the
		// 64-bit block.
		processOpCode.put( "LB", new IFormat(0b0000011, 0b000,	// LB = 0000011 
						immIntExtBaseDsp,
						"LB: Load sign extended byte into RegD at Reg1 relative sign extended Immediate" ) );
		processOpCode.put( "LH", new IFormat(0b0000011, 0b001,	// LH = 0000011 
						immIntExtBaseDsp,
						"LH: Load sign extended half word into RegD at Reg1 relative sign extended Immediate" ) );
		// Carries the CONDITIONAL flag; the processor checks it against xLen when the statement is
		// processed.
		processOpCode.put( "LW", new IFormat(0b0000011, 0b010,	// LW = 0000011 
						immIntExtBaseDsp,
						EnumSet.of(IFormatType.CONDITIONAL),	// Only available in 64 and 128 bit mode
						"LW: Load sign extended (64 & 128 bits only) word into RegD at Reg1 relative sign extended Immediate" ) );
		processOpCode.put( "LBU", new IFormat(0b0000011, 0b100,	// LBU = 0000011 
						immIntExtBaseDsp,
						"LBU: Load zero extended byte into RegD at Reg1 relative sign extended Immediate" ) );
		processOpCode.put( "LHU", new IFormat(0b0000011, 0b101,	// LHU = 0000011 
						immIntExtBaseDsp,
						"LHU: Load zero extended half word into RegD at Reg1 relative sign extended Immediate" ) );
		// The stores use opcode 0100011 with the same width numbering in funct3 as the loads.
		processOpCode.put( "SB", new SFormat(0b0100011, 0b000,	// SB = 0100011 
						immIntExtBaseDsp,
						"SB: Store Reg2 low byte into Reg1 relative sign extended Immediate memory address" ) );
		processOpCode.put( "SH", new SFormat(0b0100011, 0b001,	// SH = 0100011 
						immIntExtBaseDsp,
						"SH: Store Reg2 low half word into Reg1 relative sign extended Immediate memory address" ) );
		processOpCode.put( "SW", new SFormat(0b0100011, 0b010,	// SW = 0100011 
						immIntExtBaseDsp,
						EnumSet.of(SFormatType.CONDITIONAL),	// Only available in 64 and 128 bit mode
						"SW: Store Reg2 word into Reg1 relative sign extended Immediate memory address" ) );
		// ADDI alone among the OP-IMM entries accepts base/displacement and external immediates.
		processOpCode.put( "ADDI", new IFormat(0b0010011, 0b000,	// ADDI = 0010011
						immIntExtBaseDsp,
						"ADDI: Add sign extended Immediate to Reg1 and store result into RegD" ) );
		processOpCode.put( "SLTI", new IFormat(0b0010011, 0b010,	// SLTI = 0010011 
						immInt,
						"SLTI: Set RegD to 1 if Reg1 < Immediate (signed), set to zero otherwise" ) );
		processOpCode.put( "SLTIU", new IFormat(0b0010011, 0b011,	// SLTIU = 0010011 
						immInt,
						"SLTIU: Set RegD to 1 if Reg1 < Immediate (unsigned), set to zero otherwise" ) );
		processOpCode.put( "XORI", new IFormat(0b0010011, 0b100,	// XORI = 0010011 
						immInt,
						"XORI: Exclusive OR sign extended Immediate to Reg1 and store result into RegD" ) );
		processOpCode.put( "ORI", new IFormat(0b0010011, 0b110,	// ORI = 0010011 
						immInt,
						"ORI: OR sign extended Immediate to Reg1 and store result into RegD" ) );
		processOpCode.put( "ANDI", new IFormat(0b0010011, 0b111,	// ANDI = 0010011 
						immInt,
						"ANDI: AND sign extended Immediate to Reg1 and store result into RegD" ) );
		// The second number combines the funct3 of the shift with higher-order bits. SLLI = 1
		// (funct3 001) and SRLI = 5 (funct3 101). The limit on the shift amount comes from
		// xLenNoBits as it is at this point.
		processOpCode.put( "SLLI", new SHFormat(0b0010011, 0b000001,	// SLLI = 0010011
						xLenNoBits,
						"SLLI: Shift Logical Left Reg1 by the Shift Amount and store result in RegD" ) );
		processOpCode.put( "SRLI", new SHFormat(0b0010011, 0b000101,	// SRLI = 0010011 
						xLenNoBits,
						"SRLI: Shift Logical Right Reg1 by the Shift Amount and store result in RegD" ) );
		// Same low three bits as SRLI (101), plus bit 18 set. That bit alone separates the
		// arithmetic right shift from the logical one.
		processOpCode.put( "SRAI", new SHFormat(0b0010011, 0b1000000000000000101,	// SRAI = 0010011 
						xLenNoBits,
						"SRAI: Shift Arithmetic Right Reg1 by the Shift Amount and store result in RegD" ) );
		// R-type entries: opcode, funct3, funct7. ADD and SUB differ only in funct7 (0000000 and
		// 0100000), as do SRL and SRA.
		processOpCode.put( "ADD", new RFormat(0b0110011, 0b000, 0b0000000,	// ADD = 0110011
						"ADD: Add Reg2 to Reg1 and store result in RegD" ) );	
		processOpCode.put( "SUB", new RFormat(0b0110011, 0b000, 0b0100000,	// SUB = 0110011
						"SUB: Subtract Reg2 from Reg1 and store result in RegD" ) );
		processOpCode.put( "SLL", new RFormat(0b0110011, 0b001, 0b0000000,	// SLL = 0110011 
						"SLL: Shift Logical Left Reg1 by the amount in Reg2 and store result in RegD" ) );
		processOpCode.put( "SLT", new RFormat(0b0110011, 0b010, 0b0000000,	// SLT = 0110011 
						"SLT: Set RegD to 1 if Reg1 < Reg2 (signed), set to zero otherwise" ) );
		processOpCode.put( "SLTU", new RFormat(0b0110011, 0b011, 0b0000000,	// SLTU = 0110011
						"SLT: Set RegD to 1 if Reg1 < Reg2 (unsigned), set to zero otherwise" ) );
		processOpCode.put( "XOR", new RFormat(0b0110011, 0b100, 0b0000000,	// XOR = 0110011 
						"XOR: Exclusive OR SReg1 with SReg2 and store result in RegD" ) );
		processOpCode.put( "SRL", new RFormat(0b0110011, 0b101, 0b0000000,	// SRL = 0110011
						"SRL: Shift Logical Right SReg1 by the Shift Amount in SReg2 and store result in RegD" ) );
		processOpCode.put( "SRA", new RFormat(0b0110011, 0b101, 0b0100000,	// SRA = 0110011
						"SRA: Shift Arithmetic Right Reg1 by the Shift Amount in SReg2 and store result in RegD" ) );
		processOpCode.put( "OR", new RFormat(0b0110011, 0b110, 0b0000000,	// OR = 0110011
						"OR: OR SReg1 with SReg2 and store result in RegD" ) );
		processOpCode.put( "AND", new RFormat(0b0110011, 0b111, 0b0000000,	// AND = 0110011
						"AND: AND SReg1 with SReg2 and store result in RegD" ) );
		// FENCE is I-type with its ordering bits in the immediate. IMM_NOT_ZERO rejects a zero
		// constant, while register zero is still accepted.
		processOpCode.put( "FENCE", new IFormat(0b0001111, 0b000,	// FENCE = 0001111
						immInt,
						EnumSet.of(IFormatType.IMM_NOT_ZERO),
						"FENCE: Synchronize memory read and write of this hart with other harts according to Immediate bits setting" ) );
		// NPFormat takes the complete 32-bit encoding as a long, because the instruction has no
		// operands to insert.
		processOpCode.put( "ECALL", new NPFormat( 0b0000000000000000000001110011L,	// ECALL = 1110011 
						"ECALL: Invoke software interrup trap handler" ) );
		// Differs from ECALL only in bit 20. The second long is the 16-bit compressed form used
		// when the C extension is in use.
		processOpCode.put( "EBREAK", new NPFormat( 0b0000000000010000000001110011L,	// EBREAK = 1110011 
						"EBREAK: Invoke software interrup trap handler", 0b1001000000000010L, 	// C.EBREAK
						"EBREAK -> C.EBREAK: Invoke debugger interrupt trap handler" ) );

		// !!!!!!!!!!!!!!!!!!!! Base instruction processing for 64 bit mode only !!!!!!!!!!!!!!!!!!!! 

		if( xLen >= 64 ) {
			// Fills funct3 110 of the load group (word, zero extended).
			processOpCode.put( "LWU", new IFormat(0b0000011, 0b110,	// LWU = 0000011 
						immIntExtBaseDsp,
						"LWU: Load zero extended word into RegD at Reg1 relative sign extended Immediate" ) );
			processOpCode.put( "LD", new IFormat(0b0000011, 0b011,	// LD = 0000011 
						immIntExtBaseDsp,
						EnumSet.of(IFormatType.CONDITIONAL), 	// Only available in 64 and 128 bit mode
						"LD: Load sign extended word into RegD at Reg1 relative sign extended Immediate" ) );
			processOpCode.put( "SD", new SFormat(0b0100011, 0b011,	// SD = 0100011 
						immIntExtBaseDsp,
						EnumSet.of(SFormatType.CONDITIONAL), 	// Only available in 64 and 128 bit mode
						"SD: Store Reg2 double word into Reg1 relative sign extended Immediate memory address" ) );
			// The *W entries use opcode 0011011 (immediate) and 0111011 (register). They share
			// funct3/funct7 values with their full-width counterparts.
			processOpCode.put( "ADDIW", new IFormat(0b0011011, 0b000,	// ADDIW = 0011011 
						immIntExtBaseDsp,
						"ADDIW: Add sign extended Immediate to Reg1 low word and store sign extended result into RegD" ) );
			// Shift limit fixed at 32 instead of xLenNoBits, because only the low word is shifted.
			processOpCode.put( "SLLIW", new SHFormat(0b0011011, 0b000001,	// SLLIW = 0011011
						32,
						"SLLIW: Shift Logical Left Reg1 low word by the Shift Amount and store the result in RegD" ) );
			processOpCode.put( "SRLIW", new SHFormat(0b0011011, 0b000101,	// SRLIW = 0011011 
						32,
						"SRLIW: Shift Logical Right Reg1 low word by the Shift Amount and store the result in RegD" ) );
			processOpCode.put( "SRAIW", new SHFormat(0b0011011, 0b1000000000000000101,	// SRAIW = 0011011 
						32,
						"SRAIW: Shift Arithmetic Right Reg1 low word by the Shift Amount and store the result in RegD" ) );
			processOpCode.put( "ADDW", new RFormat(0b0111011, 0b000, 0b0000000,	// ADDW = 0111011 
						"ADDW: Add Reg2 low word to Reg1 and store sign extended result in RegD" ) );
			processOpCode.put( "SUBW", new RFormat(0b0111011, 0b000, 0b0100000,		// SUBW = 0111011 
						"SUBW: Subtract Reg2 low word from Reg1 low word and store sign extended result in RegD" ) );
			processOpCode.put( "SLLW", new RFormat(0b0111011, 0b001, 0b0000000,	// SLLW  = 0111011 
						"SLLW: Shift Logical Left Reg1 low word by the Shift Amount in Reg2 and store result in RegD" ) );
			processOpCode.put( "SRLW", new RFormat(0b0111011, 0b101, 0b0000000,	// SRLW = 0111011
						"SRLW: Shift Logical Right Reg1 low word by the Shift Amount in Reg2 and store result in RegD" ) );
			processOpCode.put( "SRAW", new RFormat(0b0111011, 0b101, 0b0100000,	// SRAW = 0111011 
						"SRAW: Shift Arithmetic Right Reg1 low word by the Shift Amount in Reg2 and store result in RegD" ) );
		}

		// !!!!!!!!!!!!!!!!!!!! Base "A" extension for Atomic instruction processing - 32 bit only !!!!!!!!!!!!!!!!!!!! 

		if( aExt ) {
			// Shared by every 'A' entry. Declared long to match the RFormat parameters.
			long amoOpcode = 0b0101111;	// Used for each 'A' R type instruction
			// funct3 width code for word atomics. The 64-bit block below uses 011.
			long amoWordWidth = 0b010;

			// LR overload: opcode, width, a zero third value, then funct5 plus the aq/rl bits. The
			// low two bits of the last value are aq (bit 1) and rl (bit 0), e.g. 0001010 is LR
			// with aq.
			processOpCode.put( "LR.W", new RFormat( amoOpcode, amoWordWidth, 0b0000000, 0b0001000,	// LR.W = 0101111
				"LR.W: Load Reserved word at address pointed by Reg1 into RegD sign extended") );
			processOpCode.put( "LR.W.AQ", new RFormat( amoOpcode, amoWordWidth, 0b0000000, 0b0001010,	// LR.W.AQ = 0101111
				"LR.W.AQ: Load Reserved word at address pointed by Reg1 into RegD sign extended - Aquire") );
			processOpCode.put( "LR.W.RL", new RFormat( amoOpcode, amoWordWidth, 0b0000000, 0b0001001,	// LR.W.RL = 0101111
				"LR.W.RL: Load Reserved word at address pointed by Reg1 into RegD sign extended - Release") );
			processOpCode.put( "LR.W.AQ.RL", new RFormat( amoOpcode, amoWordWidth, 0b0000000, 0b0001011,	// LR.W.AQ.RL = 0101111
				"LR.W.AQ.RL: Load Reserved word at address pointed by Reg1 into RegD sign extended - Aquire/Relase") );
			// SC uses the three-value overload. The last value again carries funct5 with aq in bit
			// 1 and rl in bit 0, e.g. 0001111 sets both.
			processOpCode.put( "SC.W", new RFormat( amoOpcode, amoWordWidth, 0b0001100,	// SC.W = 0101111
				"CS.W: Store Conditional low word in Reg2 at address pointed by Reg1 and load success (zero) or failure (one) into RegD") );
			processOpCode.put( "SC.W.AQ", new RFormat( amoOpcode, amoWordWidth, 0b0001110,	// SC.W.AQ = 0101111
				"SC.W.AQ: Store Conditional low word in Reg2 at address pointed by Reg1 and load success (zero) or failure (one) into RegD - Aquire") );
			processOpCode.put( "SC.W.RL", new RFormat( amoOpcode, amoWordWidth, 0b0001101,	// SC.W.RL = 0101111
				"SC.W.RL: Store Conditional low word in Reg2 at address pointed by Reg1 and load success (zero) or failure (one) into RegD - Release") );
			processOpCode.put( "SC.W.AQ.RL", new RFormat( amoOpcode, amoWordWidth, 0b0001111,	// SC.W.AQ.RL = 0101111
				"SC.W.AQ.RL: Store Conditional low word in Reg2 at address pointed by Reg1 and load success (zero) or failure (one) into RegD - Aquire/Relase") );
			// The AMO overload adds ZERO_DESTREG_OK so that register zero may receive the old
			// memory value.
			processOpCode.put( "AMOSWAP.W", new RFormat( amoOpcode, amoWordWidth, 0b0000100, RFormatType.ZERO_DESTREG_OK,	// AMOSWAP.W = 0101111
				"AMOSWAP.W: Atomic swap word in Reg2 with word at Reg1 address into RegD") );
			// 0000110 = SWAP funct5 00001 followed by aq=1, rl=0.
			processOpCode.put( "AMOSWAP.W.AQ", new RFormat( amoOpcode, amoWordWidth, 0b0000110, RFormatType.ZERO_DESTREG_OK,	// AMOSWAP.W.AQ = 0101111
				"AMOSWAP.AQ.W: Atomic swap word in Reg2 with word at Reg1 address into RegD - Aquire") );
			processOpCode.put( "AMOSWAP.W.RL", new RFormat( amoOpcode, amoWordWidth, 0b0000101, RFormatType.ZERO_DESTREG_OK,	// AMOSWAP.W.RL = 0101111
				"AMOSWAP.RL.W: Atomic swap word in Reg2 with word at Reg1 address into RegD - Relase") );
			processOpCode.put( "AMOSWAP.W.AQ.RL", new RFormat( amoOpcode, amoWordWidth, 0b0000111, RFormatType.ZERO_DESTREG_OK,	// AMOSWAP.W.AQ.RL = 0101111
				"AMOSWAP.AQ.RL.W: Atomic load word at Reg1 address into RegD - Reg2 must be zero - Aquire/Release") );
			// ADD funct5 is 00000, so the plain form has an all-zero value and only the aq/rl
			// variants set low bits.
			processOpCode.put( "AMOADD.W", new RFormat( amoOpcode, amoWordWidth, 0b0000000, RFormatType.ZERO_DESTREG_OK,	// AMOADD.W = 0101111
				"AMOADD.W: Atomic load/sign extend word at Reg1 address into RegD and store back Reg2+RegD") );
			processOpCode.put( "AMOADD.W.AQ", new RFormat( amoOpcode, amoWordWidth, 0b0000010, RFormatType.ZERO_DESTREG_OK,	// AMOADD.W.AQ = 0101111
				"AMOADD.AQ.W: Atomic load/sign extend word at Reg1 address into RegD and store back Reg2+RegD - Aquire") );
			processOpCode.put( "AMOADD.W.RL", new RFormat( amoOpcode, amoWordWidth, 0b0000001, RFormatType.ZERO_DESTREG_OK,	// AMOADD.W.RL = 0101111
				"AMOADD.RL.W: Atomic load/sign extend word at Reg1 address into RegD and store back Reg2+RegD - Relase") );
			processOpCode.put( "AMOADD.W.AQ.RL", new RFormat( amoOpcode, amoWordWidth, 0b0000011, RFormatType.ZERO_DESTREG_OK,	// AMOADD.W.AQ.RL = 0101111
				"AMOADD.AQ.RL.W: Atomic load/sign extend word at Reg1 address into RegD and store back Reg2+RegD - Aquire/Release") );			
			processOpCode.put( "AMOXOR.W", new RFormat( amoOpcode, amoWordWidth, 0b0010000, RFormatType.ZERO_DESTREG_OK,	// AMOXOR.W = 0101111
				"AMOXOR.W: Atomic load/sign extend word at Reg1 address into RegD and store back XOR(Reg2, RegD)") );
			processOpCode.put( "AMOXOR.W.AQ", new RFormat( amoOpcode, amoWordWidth, 0b0010010, RFormatType.ZERO_DESTREG_OK,	// AMOXOR.W.AQ = 0101111
				"AMOXOR.AQ.W: Atomic load/sign extend word at Reg1 address into RegD and store back XOR(Reg2, RegD) - Aquire") );
			processOpCode.put( "AMOXOR.W.RL", new RFormat( amoOpcode, amoWordWidth, 0b0010001, RFormatType.ZERO_DESTREG_OK,	// AMOXOR.W.RL = 0101111
				"AMOXOR.RL.W: Atomic load/sign extend word at Reg1 address into RegD and store back XOR(Reg2, RegD) - Relase") );
			processOpCode.put( "AMOXOR.W.AQ.RL", new RFormat( amoOpcode, amoWordWidth, 0b0010011, RFormatType.ZERO_DESTREG_OK,	// AMOXOR.W.AQ.RL = 0101111
				"AMOXOR.AQ.RL.W: Atomic load/sign extend word at Reg1 address into RegD and store back XOR(Reg2, RegD) - Aquire/Release") );
			processOpCode.put( "AMOAND.W", new RFormat( amoOpcode, amoWordWidth, 0b0110000, RFormatType.ZERO_DESTREG_OK,	// AMOAND.W = 0101111
				"AMOAND.W: Atomic load/sign extend word at Reg1 address into RegD and store back AND(Reg2, RegD)") );
			processOpCode.put( "AMOAND.W.AQ", new RFormat( amoOpcode, amoWordWidth, 0b0110010, RFormatType.ZERO_DESTREG_OK,	// AMOAND.W.AQ = 0101111
				"AMOAND.AQ.W: Atomic load/sign extend word at Reg1 address into RegD and store back AND(Reg2, RegD) - Aquire") );
			processOpCode.put( "AMOAND.W.RL", new RFormat( amoOpcode, amoWordWidth, 0b0110001, RFormatType.ZERO_DESTREG_OK,	// AMOAND.W.RL = 0101111
				"AMOAND.RL.W: Atomic load/sign extend word at Reg1 address into RegD and store back AND(Reg2, RegD) - Relase") );
			processOpCode.put( "AMOAND.W.AQ.RL", new RFormat( amoOpcode, amoWordWidth, 0b0110011, RFormatType.ZERO_DESTREG_OK,	// AMOAND.W.AQ.RL = 0101111
				"AMOAND.AQ.RL.W: Atomic load/sign extend word at Reg1 address into RegD and store back AND(Reg2, RegD) - Aquire/Release") );
			processOpCode.put( "AMOOR.W", new RFormat( amoOpcode, amoWordWidth, 0b0100000, RFormatType.ZERO_DESTREG_OK,	// AMOOR.W = 0101111
				"AMOOR.W: Atomic load/sign extend word at Reg1 address into RegD and store back OR(Reg2, RegD)") );
			processOpCode.put( "AMOOR.W.AQ", new RFormat( amoOpcode, amoWordWidth, 0b0100010, RFormatType.ZERO_DESTREG_OK,	// AMOOR.W.AQ = 0101111
				"AMOOR.AQ.W: Atomic load/sign extend word at Reg1 address into RegD and store back OR(Reg2, RegD) - Aquire") );
			processOpCode.put( "AMOOR.W.RL", new RFormat( amoOpcode, amoWordWidth, 0b0100001, RFormatType.ZERO_DESTREG_OK,	// AMOOR.W.RL = 0101111
				"AMOOR.RL.W: Atomic load/sign extend word at Reg1 address into RegD and store back OR(Reg2, RegD) - Relase") );
			processOpCode.put( "AMOOR.W.AQ.RL", new RFormat( amoOpcode, amoWordWidth, 0b0100011, RFormatType.ZERO_DESTREG_OK,	// AMOOR.W.AQ.RL = 0101111
				"AMOOR.AQ.RL.W: Atomic load/sign extend word at Reg1 address into RegD and store back OR(Reg2, RegD) - Aquire/Release") );
			processOpCode.put( "AMOMIN.W", new RFormat( amoOpcode, amoWordWidth, 0b1000000, RFormatType.ZERO_DESTREG_OK,	// AMOMIN.W = 0101111
				"AMOMIN.W: Atomic load/sign extend word at Reg1 address into RegD and store back signed MIN(Reg2, RegD)") );
			processOpCode.put( "AMOMIN.W.AQ", new RFormat( amoOpcode, amoWordWidth, 0b1000010, RFormatType.ZERO_DESTREG_OK,	// AMOMIN.W.AQ = 0101111
				"AMOMIN.AQ.W: Atomic load/sign extend word at Reg1 address into RegD and store back signed MIN(Reg2, RegD) - Aquire") );
			processOpCode.put( "AMOMIN.W.RL", new RFormat( amoOpcode, amoWordWidth, 0b1000001, RFormatType.ZERO_DESTREG_OK,	// AMOMIN.W.RL = 0101111
				"AMOMIN.RL.W: Atomic load/sign extend word at Reg1 address into RegD and store back signed MIN(Reg2, RegD) - Relase") );
			processOpCode.put( "AMOMIN.W.AQ.RL", new RFormat( amoOpcode, amoWordWidth, 0b1000011, RFormatType.ZERO_DESTREG_OK,	// AMOMIN.W.AQ.RL = 0101111
				"AMOMIN.AQ.RL.W: Atomic load/sign extend word at Reg1 address into RegD and store back signed MIN(Reg2, RegD) - Aquire/Release") );
			processOpCode.put( "AMOMAX.W", new RFormat( amoOpcode, amoWordWidth, 0b1010000, RFormatType.ZERO_DESTREG_OK,	// AMOMAX.W = 0101111
				"AMOMAX.W: Atomic load/sign extend word at Reg1 address into RegD and store back signed MAX(Reg2, RegD)") );
			processOpCode.put( "AMOMAX.W.AQ", new RFormat( amoOpcode, amoWordWidth, 0b1010010, RFormatType.ZERO_DESTREG_OK,	// AMOMAX.W.AQ = 0101111
				"AMOMAX.AQ.W: Atomic load/sign extend word at Reg1 address into RegD and store back signed MAX(Reg2, RegD) - Aquire") );
			processOpCode.put( "AMOMAX.W.RL", new RFormat( amoOpcode, amoWordWidth, 0b1010001, RFormatType.ZERO_DESTREG_OK,	// AMOMAX.W.RL = 0101111
				"AMOMAX.RL.W: Atomic load/sign extend word at Reg1 address into RegD and store back signed MAX(Reg2, RegD) - Relase") );
			processOpCode.put( "AMOMAX.W.AQ.RL", new RFormat( amoOpcode, amoWordWidth, 0b1010011, RFormatType.ZERO_DESTREG_OK,	// AMOMAX.W.AQ.RL = 0101111
				"AMOMAX.AQ.RL.W: Atomic load/sign extend word at Reg1 address into RegD and store back signed MAX(Reg2, RegD) - Aquire/Release") );
			processOpCode.put( "AMOMINU.W", new RFormat( amoOpcode, amoWordWidth, 0b1000000, RFormatType.ZERO_DESTREG_OK,	// AMOMINU.W = 0101111
				"AMOMINU.W: Atomic load/sign extend word at Reg1 address into RegD and store back unsigned MIN(Reg2, RegD)") );
			processOpCode.put( "AMOMINU.W.AQ", new RFormat( amoOpcode, amoWordWidth, 0b1000010, RFormatType.ZERO_DESTREG_OK,	// AMOMINU.W.AQ = 0101111
				"AMOMINU.AQ.W: Atomic load/sign extend word at Reg1 address into RegD and store back unsigned MIN(Reg2, RegD) - Aquire") );
			processOpCode.put( "AMOMINU.W.RL", new RFormat( amoOpcode, amoWordWidth, 0b1000001, RFormatType.ZERO_DESTREG_OK,	// AMOMINU.W.RL = 0101111
				"AMOMINU.RL.W: Atomic load/sign extend word at Reg1 address into RegD and store back unsigned MIN(Reg2, RegD) - Relase") );
			processOpCode.put( "AMOMINU.W.AQ.RL", new RFormat( amoOpcode, amoWordWidth, 0b1000011, RFormatType.ZERO_DESTREG_OK,	// AMOMINU.W.AQ.RL = 0101111
				"AMOMINU.AQ.RL.W: Atomic load/sign extend word at Reg1 address into RegD and store back unsigned MIN(Reg2, RegD) - Aquire/Release") );
			processOpCode.put( "AMOMAXU.W", new RFormat( amoOpcode, amoWordWidth, 0b1010000, RFormatType.ZERO_DESTREG_OK,	// AMOMAXU.W = 0101111
				"AMOMAXU.W: Atomic load/sign extend word at Reg1 address into RegD and store back unsigned MAX(Reg2, RegD)") );
			processOpCode.put( "AMOMAXU.W.AQ", new RFormat( amoOpcode, amoWordWidth, 0b1010010, RFormatType.ZERO_DESTREG_OK,	// AMOMAXU.W.AQ = 0101111
				"AMOMAXU.AQ.W: Atomic load/sign extend word at Reg1 address into RegD and store back unsigned MAX(Reg2, RegD) - Aquire") );
			processOpCode.put( "AMOMAXU.W.RL", new RFormat( amoOpcode, amoWordWidth, 0b1010001, RFormatType.ZERO_DESTREG_OK,	// AMOMAXU.W.RL = 0101111
				"AMOMAXU.RL.W: Atomic load/sign extend word at Reg1 address into RegD and store back unsigned MAX(Reg2, RegD) - Relase") );
			processOpCode.put( "AMOMAXU.W.AQ.RL", new RFormat( amoOpcode, amoWordWidth, 0b1010011, RFormatType.ZERO_DESTREG_OK,	// AMOMAXU.W.AQ.RL = 0101111
				"AMOMAX.AQ.RL.W: Atomic load/sign extend word at Reg1 address into RegD and store back unsigned MAX(Reg2, RegD) - Aquire/Release") );			
			
			// !!!!!!!!!!!!! Base "A" extension for 64 bit mode - atomic instruction processing !!!!!!!!!!!!! 

			if( xLen >= 64 ) {
				// funct3 width code 011 for doubleword atomics. The funct values repeat the word
				// block unchanged.
				long amoDoubleWidth = 0b011;
				
				processOpCode.put( "LR.D", new RFormat( amoOpcode, amoDoubleWidth, 0b0000000, 0b0001000,	// LR.D = 0101111
					"LR.D: Load Reserved double word at address pointed by Reg1 into RegD sign extended") );
				processOpCode.put( "LR.D.AQ", new RFormat( amoOpcode, amoDoubleWidth, 0b0000000, 0b0001010,	// LR.D.AQ = 0101111
					"LR.D.AQ: Load Reserved double word at address pointed by Reg1 into RegD sign extended - Aquire") );
				processOpCode.put( "LR.D.RL", new RFormat( amoOpcode, amoDoubleWidth, 0b0000000, 0b0001001,	// LR.D.RL = 0101111
					"LR.D.RL: Load Reserved double word at address pointed by Reg1 into RegD sign extended - Release") );
				processOpCode.put( "LR.D.AQ.RL", new RFormat( amoOpcode, amoDoubleWidth, 0b0000000, 0b0001011,	// LR.D.AQ.RL = 0101111
					"LR.D.AQ.RL: Load Reserved double word at address pointed by Reg1 into RegD sign extended - Aquire/Relase") );
				processOpCode.put( "SC.D", new RFormat( amoOpcode, amoDoubleWidth, 0b0001100,	// SC.D = 0101111
					"CS.D: Store Conditional double word in Reg2 at address pointed by Reg1 and load success (zero) or failure (one) into RegD") );
				processOpCode.put( "SC.D.AQ", new RFormat( amoOpcode, amoDoubleWidth, 0b0001110,	// SC.D.AQ = 0101111
					"SC.D.AQ: Store Conditional double word in Reg2 at address pointed by Reg1 and load success (zero) or failure (one) into RegD - Aquire") );
				processOpCode.put( "SC.D.RL", new RFormat( amoOpcode, amoDoubleWidth, 0b0001101,	// SC.D.RL = 0101111
					"SC.D.RL: Store Conditional double word in Reg2 at address pointed by Reg1 and load success (zero) or failure (one) into RegD - Release") );
				processOpCode.put( "SC.D.AQ.RL", new RFormat( amoOpcode, amoDoubleWidth, 0b0001111,	// SC.D.AQ.RL = 0101111
					"SC.D.AQ.RL: Store Conditional double word in Reg2 at address pointed by Reg1 and load success (zero) or failure (one) into RegD - Aquire/Relase") );
				processOpCode.put( "AMOSWAP.D", new RFormat( amoOpcode, amoDoubleWidth, 0b0000100, RFormatType.ZERO_DESTREG_OK,	// AMOSWAP.D = 0101111
					"AMOSWAP.D: Atomic swap word in Reg2 with word at Reg1 address into RegD") );
				processOpCode.put( "AMOSWAP.D.AQ", new RFormat( amoOpcode, amoDoubleWidth, 0b0000110, RFormatType.ZERO_DESTREG_OK,	// AMOSWAP.D.AQ = 0101111
					"AMOSWAP.AQ.D: Atomic swap word in Reg2 with word at Reg1 address into RegD - Aquire") );
				processOpCode.put( "AMOSWAP.D.RL", new RFormat( amoOpcode, amoDoubleWidth, 0b0000101, RFormatType.ZERO_DESTREG_OK,	// AMOSWAP.D.RL = 0101111
					"AMOSWAP.RL.D: Atomic swap word in Reg2 with word at Reg1 address into RegD - Relase") );
				processOpCode.put( "AMOSWAP.D.AQ.RL", new RFormat( amoOpcode, amoDoubleWidth, 0b0000111, RFormatType.ZERO_DESTREG_OK,	// AMOSWAP.D.AQ.RL = 0101111
					"AMOSWAP.AQ.RL.D: Atomic swap word in Reg2 with word at Reg1 address into RegD - Aquire/Release") );
				processOpCode.put( "AMOADD.D", new RFormat( amoOpcode, amoDoubleWidth, 0b0000000, RFormatType.ZERO_DESTREG_OK,	// AMOADD.D = 0101111
					"AMOADD.D: Atomic load/sign extend double word at Reg1 address into RegD and store back Reg2+RegD") );
				processOpCode.put( "AMOADD.D.AQ", new RFormat( amoOpcode, amoDoubleWidth, 0b0000010, RFormatType.ZERO_DESTREG_OK,	// AMOADD.D.AQ = 0101111
					"AMOADD.AQ.D: Atomic load/sign extend double word at Reg1 address into RegD and store back Reg2+RegD - Aquire") );
				processOpCode.put( "AMOADD.D.RL", new RFormat( amoOpcode, amoDoubleWidth, 0b0000001, RFormatType.ZERO_DESTREG_OK,	// AMOADD.D.RL = 0101111
					"AMOADD.RL.D: Atomic load/sign extend double word at Reg1 address into RegD and store back Reg2+RegD - Relase") );
				processOpCode.put( "AMOADD.D.AQ.RL", new RFormat( amoOpcode, amoDoubleWidth, 0b0000011, RFormatType.ZERO_DESTREG_OK,	// AMOADD.D.AQ.RL = 0101111
					"AMOADD.AQ.RL.D: Atomic load/sign extend double word at Reg1 address into RegD and store back Reg2+RegD - Aquire/Release") );			
				processOpCode.put( "AMOXOR.D", new RFormat( amoOpcode, amoDoubleWidth, 0b0010000, RFormatType.ZERO_DESTREG_OK,	// AMOXOR.D = 0101111
					"AMOXOR.D: Atomic load/sign extend double word at Reg1 address into RegD and store back XOR(Reg2, RegD)") );
				processOpCode.put( "AMOXOR.D.AQ", new RFormat( amoOpcode, amoDoubleWidth, 0b0010010, RFormatType.ZERO_DESTREG_OK,	// AMOXOR.D.AQ = 0101111
					"AMOXOR.AQ.D: Atomic load/sign extend double word at Reg1 address into RegD and store back XOR(Reg2, RegD) - Aquire") );
				processOpCode.put( "AMOXOR.D.RL", new RFormat( amoOpcode, amoDoubleWidth, 0b0010001, RFormatType.ZERO_DESTREG_OK,	// AMOXOR.D.RL = 0101111
					"AMOXOR.RL.D: Atomic load/sign extend double word at Reg1 address into RegD and store back XOR(Reg2, RegD) - Relase") );
				processOpCode.put( "AMOXOR.D.AQ.RL", new RFormat( amoOpcode, amoDoubleWidth, 0b0010011, RFormatType.ZERO_DESTREG_OK,	// AMOXOR.D.AQ.RL = 0101111
					"AMOXOR.AQ.RL.D: Atomic load/sign extend double word at Reg1 address into RegD and store back XOR(Reg2, RegD) - Aquire/Release") );
				processOpCode.put( "AMOAND.D", new RFormat( amoOpcode, amoDoubleWidth, 0b0110000, RFormatType.ZERO_DESTREG_OK,	// AMOAND.D = 0101111
					"AMOAND.D: Atomic load/sign extend double word at Reg1 address into RegD and store back AND(Reg2, RegD)") );
				processOpCode.put( "AMOAND.D.AQ", new RFormat( amoOpcode, amoDoubleWidth, 0b0110010, RFormatType.ZERO_DESTREG_OK,	// AMOAND.D.AQ = 0101111
					"AMOAND.AQ.D: Atomic load/sign extend double word at Reg1 address into RegD and store back AND(Reg2, RegD) - Aquire") );
				processOpCode.put( "AMOAND.D.RL", new RFormat( amoOpcode, amoDoubleWidth, 0b0110001, RFormatType.ZERO_DESTREG_OK,	// AMOAND.D.RL = 0101111
					"AMOAND.RL.D: Atomic load/sign extend double word at Reg1 address into RegD and store back AND(Reg2, RegD) - Relase") );
				processOpCode.put( "AMOAND.D.AQ.RL", new RFormat( amoOpcode, amoDoubleWidth, 0b0110011, RFormatType.ZERO_DESTREG_OK,	// AMOAND.D.AQ.RL = 0101111
					"AMOAND.AQ.RL.D: Atomic load/sign extend double word at Reg1 address into RegD and store back AND(Reg2, RegD) - Aquire/Release") );
				processOpCode.put( "AMOOR.D", new RFormat( amoOpcode, amoDoubleWidth, 0b0100000, RFormatType.ZERO_DESTREG_OK,	// AMOOR.D = 0101111
					"AMOOR.D: Atomic load/sign extend double word at Reg1 address into RegD and store back OR(Reg2, RegD)") );
				processOpCode.put( "AMOOR.D.AQ", new RFormat( amoOpcode, amoDoubleWidth, 0b0100010, RFormatType.ZERO_DESTREG_OK,	// AMOOR.D.AQ = 0101111
					"AMOOR.AQ.D: Atomic load/sign extend double word at Reg1 address into RegD and store back OR(Reg2, RegD) - Aquire") );
				processOpCode.put( "AMOOR.D.RL", new RFormat( amoOpcode, amoDoubleWidth, 0b0100001, RFormatType.ZERO_DESTREG_OK,	// AMOOR.D.RL = 0101111
					"AMOOR.RL.D: Atomic load/sign extend double word at Reg1 address into RegD and store back OR(Reg2, RegD) - Relase") );
				processOpCode.put( "AMOOR.D.AQ.RL", new RFormat( amoOpcode, amoDoubleWidth, 0b0100011, RFormatType.ZERO_DESTREG_OK,	// AMOOR.D.AQ.RL = 0101111
					"AMOOR.AQ.RL.D: Atomic load/sign extend double word at Reg1 address into RegD and store back OR(Reg2, RegD) - Aquire/Release") );
				processOpCode.put( "AMOMIN.D", new RFormat( amoOpcode, amoDoubleWidth, 0b1000000, RFormatType.ZERO_DESTREG_OK,	// AMOMIN.D = 0101111
					"AMOMIN.D: Atomic load/sign extend double word at Reg1 address into RegD and store back signed MIN(Reg2, RegD)") );
				processOpCode.put( "AMOMIN.D.AQ", new RFormat( amoOpcode, amoDoubleWidth, 0b1000010, RFormatType.ZERO_DESTREG_OK,	// AMOMIN.D.AQ = 0101111
					"AMOMIN.AQ.D: Atomic load/sign extend double word at Reg1 address into RegD and store back signed MIN(Reg2, RegD) - Aquire") );
				processOpCode.put( "AMOMIN.D.RL", new RFormat( amoOpcode, amoDoubleWidth, 0b1000001, RFormatType.ZERO_DESTREG_OK,	// AMOMIN.D.RL = 0101111
					"AMOMIN.RL.D: Atomic load/sign extend double word at Reg1 address into RegD and store back signed MIN(Reg2, RegD) - Relase") );
				processOpCode.put( "AMOMIN.D.AQ.RL", new RFormat( amoOpcode, amoDoubleWidth, 0b1000011, RFormatType.ZERO_DESTREG_OK,	// AMOMIN.D.AQ.RL = 0101111
					"AMOMIN.AQ.RL.D: Atomic load/sign extend double word at Reg1 address into RegD and store back signed MIN(Reg2, RegD) - Aquire/Release") );
				processOpCode.put( "AMOMAX.D", new RFormat( amoOpcode, amoDoubleWidth, 0b1010000, RFormatType.ZERO_DESTREG_OK,	// AMOMAX.D = 0101111
					"AMOMAX.D: Atomic load/sign extend double word at Reg1 address into RegD and store back signed MAX(Reg2, RegD)") );
				processOpCode.put( "AMOMAX.D.AQ", new RFormat( amoOpcode, amoDoubleWidth, 0b1010010, RFormatType.ZERO_DESTREG_OK,	// AMOMAX.D.AQ = 0101111
					"AMOMAX.AQ.D: Atomic load/sign extend double word at Reg1 address into RegD and store back signed MAX(Reg2, RegD) - Aquire") );
				processOpCode.put( "AMOMAX.D.RL", new RFormat( amoOpcode, amoDoubleWidth, 0b1010001, RFormatType.ZERO_DESTREG_OK,	// AMOMAX.D.RL = 0101111
					"AMOMAX.RL.D: Atomic load/sign extend double word at Reg1 address into RegD and store back signed MAX(Reg2, RegD) - Relase") );
				processOpCode.put( "AMOMAX.D.AQ.RL", new RFormat( amoOpcode, amoDoubleWidth, 0b1010011, RFormatType.ZERO_DESTREG_OK,	// AMOMAX.D.AQ.RL = 0101111
					"AMOMAX.AQ.RL.D: Atomic load/sign extend double word at Reg1 address into RegD and store back signed MAX(Reg2, RegD) - Aquire/Release") );
				processOpCode.put( "AMOMINU.D", new RFormat( amoOpcode, amoDoubleWidth, 0b1000000, RFormatType.ZERO_DESTREG_OK,	// AMOMINU.D = 0101111
					"AMOMINU.D: Atomic load/sign extend double word at Reg1 address into RegD and store back unsigned MIN(Reg2, RegD)") );
				processOpCode.put( "AMOMINU.D.AQ", new RFormat( amoOpcode, amoDoubleWidth, 0b1000010, RFormatType.ZERO_DESTREG_OK,	// AMOMINU.D.AQ = 0101111
					"AMOMINU.AQ.D: Atomic load/sign extend double word at Reg1 address into RegD and store back unsigned MIN(Reg2, RegD) - Aquire") );
				processOpCode.put( "AMOMINU.D.RL", new RFormat( amoOpcode, amoDoubleWidth, 0b1000001, RFormatType.ZERO_DESTREG_OK,	// AMOMINU.D.RL = 0101111
					"AMOMINU.RL.D: Atomic load/sign extend double word at Reg1 address into RegD and store back unsigned MIN(Reg2, RegD) - Relase") );
				processOpCode.put( "AMOMINU.D.AQ.RL", new RFormat( amoOpcode, amoDoubleWidth, 0b1000011, RFormatType.ZERO_DESTREG_OK,	// AMOMINU.D.AQ.RL = 0101111
					"AMOMINU.AQ.RL.D: Atomic load/sign extend double word at Reg1 address into RegD and store back unsigned MIN(Reg2, RegD) - Aquire/Release") );
				processOpCode.put( "AMOMAXU.D", new RFormat( amoOpcode, amoDoubleWidth, 0b1010000, RFormatType.ZERO_DESTREG_OK,	// AMOMAXU.D = 0101111
					"AMOMAXU.D: Atomic load/sign extend double word at Reg1 address into RegD and store back unsigned MAX(Reg2, RegD)") );
				processOpCode.put( "AMOMAXU.D.AQ", new RFormat( amoOpcode, amoDoubleWidth, 0b1010010, RFormatType.ZERO_DESTREG_OK,	// AMOMAXU.D.AQ = 0101111
					"AMOMAXU.AQ.D: Atomic load/sign extend double word at Reg1 address into RegD and store back unsigned MAX(Reg2, RegD) - Aquire") );				
				processOpCode.put( "AMOMAXU.D.RL", new RFormat( amoOpcode, amoDoubleWidth, 0b1010001, RFormatType.ZERO_DESTREG_OK,	// AMOMAXU.D.RL = 0101111
					"AMOMAXU.RL.D: Atomic load/sign extend double word at Reg1 address into RegD and store back unsigned MAX(Reg2, RegD) - Relase") );
				processOpCode.put( "AMOMAXU.D.AQ.RL", new RFormat( amoOpcode, amoDoubleWidth, 0b1010011, RFormatType.ZERO_DESTREG_OK,	// AMOMAXU.D.AQ.RL = 0101111
					"AMOMAX.AQ.RL.D: Atomic load/sign extend double word at Reg1 address into RegD and store back unsigned MAX(Reg2, RegD) - Aquire/Release") );				
			}
		}
		
		// !!!!!!!!!!!!! 'D' extension for double precision Floating Point instruction processing !!!!!!!!!!!!! 

		if( dExt ) {
			// FLOAT_REG makes the destination a float register. The load opcode 0000111 is shared
			// with FLW and FLQ, and funct3 picks the width (010 W, 011 D, 100 Q).
			processOpCode.put( "FLD", new IFormat(0b0000111, 0b011,	// FLD = 0000111 
					immIntExtBaseDsp,
					EnumSet.of(IFormatType.CONDITIONAL, IFormatType.FLOAT_REG),
					"FLD: Load 64 bit float into RegD from Reg1 relative sign extended Immediate memory location" ) );
			processOpCode.put( "FSD", new SFormat(0b0100111, 0b011,	// FSD = 0100111
						immIntExtBaseDsp,
						EnumSet.of(SFormatType.CONDITIONAL, SFormatType.FLOAT_REG),	
						"SLD Store 64 bit float in Reg2 at Reg1 relative sign extended Immediate memory location" ) );
			// R4 entries pass the full fixed field pattern. The low 7 bits are the opcode and bits
			// 25 and up are the format. Single precision adds 0, D adds 1<<25 (0b10 followed by 24
			// more bits), Q adds 3<<25.
			processOpCode.put( "FMADD.D", new R4Format(0b10000000000000000001000011,true,	// FMADD.D = 1000011 
					"FMADD.D Compute 64 bit float [ (Reg1 x Reg2) + Reg3 ] and store 64 bit result into float RegD" ) );
			processOpCode.put( "FMSUB.D", new R4Format(0b10000000000000000001000111,true,	// FMSUB.D = 1000111 
						"FMSUB.D Compute 64 bit float [ (Reg1 x Reg2) - Reg3 ] and store 64 bit result into float RegD" ) );
			processOpCode.put( "FNMSUB.D", new R4Format(0b10000000000000000001001011,true,	// FNMSUB.D = 1001011
					"FNMSUB.D Compute 64 bit float [ - (Reg1 x Reg2) + Reg3 ] and store 64 bit result into float RegD" ) );
			processOpCode.put( "FNMADD.D", new R4Format(0b10000000000000000001001111,true,	// FNMADD.D = 1001111 
					"FNMADD.D Compute 64 bit float [ - (Reg1 x Reg2) - Reg3 ] and store 64 bit result into float RegD" ) );
			// Overload without funct3: opcode, funct7 and true. The funct7 low two bits give the
			// format (S 00, D 01, Q 11), e.g. FADD.D 0000001 and FADD.Q 0000011.
			processOpCode.put( "FADD.D", new RFormat(0b1010011, 0b0000001,true,	// FADD.D = 1010011 
					"FADD.D Compute 64 bit float [ Reg1 + Reg2 ] and store 64 bit result into float RegD" ) );
			processOpCode.put( "FSUB.D", new RFormat(0b1010011, 0b0000101,true,	// FSUB.D = 1010011 
					"FSUB.D Compute 64 bit float [ Reg1 - Reg2 ] and store 64 bit result into float RegD" ) );
			processOpCode.put( "FMUL.D", new RFormat(0b1010011, 0b0001001,true,	// FMUL.D = 1010011 
					"FMUL.D Compute 64 bit float [ Reg1 * Reg2 ] and store 64 bit result into float RegD" ) );
			processOpCode.put( "FDIV.D", new RFormat(0b1010011, 0b0001101,true,	// FDIV.D = 1010011
					"FDIV.D Compute 64 bit float [ Reg1 / Reg2 ] and store 64 bit result into float RegD" ) );
			// Single-operand form. The Reg2 field gets a constant and funct3 holds the rounding
			// mode, so the 000 passed here is not a fixed funct3.
			processOpCode.put( "FSQRT.D", new RFormat(0b1010011, 0b000,0b0101101,true,	// FSQRT.D = 1010011 
					RFormatType.CONST_SRC2REG_RM,	// FSQRT has a constant 0 for Reg2 and uses round bits for the funct3 field
					"FSQRT.D Compute 64 bit float [ SQRT( Reg1 ) ] and store 64 bit result into float RegD" ) );
			// The sign-injection trio shares funct7 0010001. funct3 000, 001 and 010 select plain,
			// negated and XOR.
			processOpCode.put( "FSGNJ.D", new RFormat(0b1010011, 0b000,0b0010001,true,	// FSGNJ.D = 1010011
					"FSGNJ.D Inject 64 bit float Reg2 sign into 64 bit float Reg1 and store 64 bit result into float RegD" ) );
			processOpCode.put( "FSGNJN.D", new RFormat(0b1010011, 0b001,0b0010001,true,	// FSGNJN.D = 1010011
					"FSGNJN.D Inject 64 bit float Reg2 negated sign into 64 bit float Reg1 and store 64 bit result into float RegD" ) );
			processOpCode.put( "FSGNJX.D", new RFormat(0b1010011, 0b010,0b0010001,true,	// FSGNJX.D = 1010011 
					"FSGNJX.D Inject 64 bit float Reg2 and Reg1 signs XORed together into 64 bit float Reg1 and store 64 bit result into float RegD" ) );
			processOpCode.put( "FMIN.D", new RFormat(0b1010011, 0b000,0b0010101,true,	// FMIN.D = 1010011 
					"FMIN.D Compute 64 bit float [ MIN( Reg1 + Reg2 ) ] and store 64 bit result into float RegD" ) );
			processOpCode.put( "FMAX.D", new RFormat(0b1010011, 0b001,0b0010101,true,	// FMAX.D = 1010011 
					"FMAX.D Compute 64 bit float [ MAX( Reg1 + Reg2 ) ] and store 64 bit result into float RegD" ) );
			// For conversions the constant Reg2 field selects the source format: FCVT.S.D passes
			// 001, FCVT.D.S passes 000.
			processOpCode.put( "FCVT.S.D", new RFormat(0b1010011, 0b001,0b0100000,true, // FCVT.S.D = 1010011
					RFormatType.CONST_SRC2REG_RM,
					"FCVT.S.D Convert 64 bit float Reg1 to 32 bit float and store result into 32 bit float RegD" ) );
			processOpCode.put( "FCVT.D.S", new RFormat(0b1010011, 0b000,0b0100001,true,	// FCVT.D.S = 1010011
					RFormatType.CONST_SRC2REG_RM,
					"FCVT.D.S Convert 32 bit float Reg1 to 64 bit float and store result into 64 bit float RegD" ) );
			// No trailing true: the comparisons write an integer register, not a float one.
			processOpCode.put( "FEQ.D", new RFormat(0b1010011, 0b010,0b1010001,	// FEQ.D = 1010011 
					"FEQ.D Compute 64 bit float [ ( Reg1 == Reg2 ) ] and store boolean 0 or 1 result in xLen integer RegD" ) );
			processOpCode.put( "FLT.D", new RFormat(0b1010011, 0b001,0b1010001,	// FLT.D = 1010011
					"FLT.D Compute 64 bit float [ ( Reg1 < Reg2 ) ] and store boolean 0 or 1 result in xLen integer RegD" ) );
			processOpCode.put( "FLE.D", new RFormat(0b1010011, 0b000,0b1010001,	// FLE.D = 1010011 
					"FLE.D Compute 64 bit float [ ( Reg1 <= Reg2 ) ] and store boolean 0 or 1 result in xLen integer RegD" ) );
			// Four-number overload with a zero third value, as with LR. FCLASS and FMV.X share
			// funct7 low bits with their format and differ in funct3.
			processOpCode.put( "FCLASS.D", new RFormat(0b1010011, 0b001,0b0000000,0b1110001,	// FCLASS.D = 1010011
					"FCLASS.D Compute 64 bit float Reg2 class and store it to low 10 bits of integer RegD zero extended" ) );
			// Converts to an integer register, so there is no float flag. The constant 000/001 in
			// Reg2 separates the signed word from the unsigned word.
			processOpCode.put( "FCVT.W.D", new RFormat(0b1010011, 0b000,0b1100001,	// FCVT.W.D = 1010011
					RFormatType.CONST_SRC2REG_RM,
					"FCVT.W.D Convert 64 bit float Reg1 to 32 bit signed integer and store 32 bit result into RegD sign extended" ) );
			processOpCode.put( "FCVT.WU.D", new RFormat(0b1010011, 0b001,0b1100001,	// FCVT.WU.D = 1010011
					RFormatType.CONST_SRC2REG_RM,
					"FCVT.WU.D Convert 64 bit float Reg1 to 32 bit unsigned integer and store 32 bit result into RegD zero extended" ) );
			processOpCode.put( "FCVT.D.W", new RFormat(0b1010011, 0b000,0b1101001,true,	// FCVT.D.W = 1010011 
					RFormatType.CONST_SRC2REG_RM,
					"FCVT.D.W Convert 32 bit signed integer Reg1 to 64 bit float and store result into 64 bit float RegD" ) );
			processOpCode.put( "FCVT.D.WU", new RFormat(0b1010011, 0b001,0b1101001,true,	// FCVT.D.WU = 1010011
					RFormatType.CONST_SRC2REG_RM,
					"FCVT.D.WU Convert 32 bit unsigned integer Reg1 to 64 bit float and store result into 64 bit float RegD" ) );
			
			// Only the long-integer conversions and the FMV between 64-bit registers need more
			// than 32 bits of integer register.
			if( xLen > 32 ) {	// extensions valid for 64 and 128 bit mode only
				processOpCode.put( "FCVT.L.D", new RFormat(0b1010011, 0b010,0b1100001,	// FCVT.L.D = 1010011 
						RFormatType.CONST_SRC2REG_RM,
						"FCVT.L.D Convert 64 bit float Reg1 to 64 bit signed integer and store 64 bit result into integer RegD sign extended" ) );
				processOpCode.put( "FCVT.LU.D", new RFormat(0b1010011, 0b011,0b1100001,	// FCVT.LU.D = 1010011
						RFormatType.CONST_SRC2REG_RM,
						"FCVT.LU.D Convert 64 bit float Reg1 to 64 bit unsigned integer and store 64 bit result into integer RegD zero extended" ) );
				processOpCode.put( "FMV.X.D", new RFormat(0b1010011, 0b000,0b0000000,0b1110001,	// FMV.X.D = 1010011
						"FMV.X.D Copy 64 bit float Reg2 bit pattern to low 64 bits of integer RegD sign extended" ) );
				processOpCode.put( "FCVT.D.L", new RFormat(0b1010011, 0b010,0b1101001,true,	// FCVT.D.L = 1010011 
						RFormatType.CONST_SRC2REG_RM,
						"FCVT.D.L Convert 64 bit signed integer Reg1 to 64 bit float and store result into 64 bit float RegD" ) );
				processOpCode.put( "FCVT.D.LU", new RFormat(0b1010011, 0b011,0b1101001,true,	// FCVT.D.LU = 1010011 
						RFormatType.CONST_SRC2REG_RM,
						"FCVT.D.LU Convert 64 bit unsigned integer Reg1 to 64 bit float and store result into 64 bit float RegD" ) );
				// Five-value form with a trailing true. The destination is a float register,
				// filled from an integer register.
				processOpCode.put( "FMV.D.X", new RFormat(0b1010011, 0b000,0b0000000,0b1111001,true,	// FMV.D.X = 1010011
						"FMV.D.X Copy low 64 bit integer Reg2 bit pattern to 64 bit float RegD" ) );
			}
		}
			
		// !!!!!!!!!!!!! 'F' extension for standard Floating Point instruction processing !!!!!!!!!!!!! 

		if( fExt ) {
			// 32-bit float load, funct3 010 in the shared float load opcode.
			processOpCode.put( "FLW", new IFormat(0b0000111, 0b010,	// FLW = 0000111 
					immIntExtBaseDsp,
					EnumSet.of(IFormatType.CONDITIONAL, IFormatType.FLOAT_REG),
					"FLW: Load 32 bit float into RegD from Reg1 relative sign extended Immediate memory location" ) );
			processOpCode.put( "FSW", new SFormat(0b0100111, 0b010,	// FSW = 0100111
						immIntExtBaseDsp,
						EnumSet.of(SFormatType.CONDITIONAL, SFormatType.FLOAT_REG),	
						"SLW Store 32 bit float in Reg2 at Reg1 relative sign extended Immediate memory location" ) );
			// Format bits are zero for single precision, so only the 7-bit opcode remains.
			processOpCode.put( "FMADD.S", new R4Format(0b1000011,true,		// FMADD.S = 1000011 
						"FMADD.S Compute 32 bit float [ (Reg1 x Reg2) + Reg3 ] and store 32 bit result into float RegD" ) );
			processOpCode.put( "FMSUB.S", new R4Format(0b1000111,true,	// FMSUB.S = 1000111  
						"FMSUB.S Compute 32 bit float [ (Reg1 x Reg2) - Reg3 ] and store 32 bit result into float RegD" ) );
			processOpCode.put( "FNMSUB.S", new R4Format(0b1001011,true,	// FNMSUB.S = 1001011
						"FNMSUB.S Compute 32 bit float [ - (Reg1 x Reg2) + Reg3 ] and store 32 bit result into float RegD" ) );
			processOpCode.put( "FNMADD.S", new R4Format(0b1001111,true,	// FNMADD.S = 1001111 
						"FNMADD.S Compute 32 bit float [ - (Reg1 x Reg2) - Reg3 ] and store 32 bit result into float RegD" ) );
			// funct7 low two bits 00 mark single precision.
			processOpCode.put( "FADD.S", new RFormat(0b1010011, 0b0000000,true,	// FADD.S = 1010011
						"FADD.S Compute 32 bit float [ Reg1 + Reg2 ] and store 32 bit result into RegD" ) );
			processOpCode.put( "FSUB.S", new RFormat(0b1010011, 0b0000100,true,	// FSUB.S = 1010011
						"FSUB.S Compute 32 bit float [ Reg1 - Reg2 ] and store 32 bit result into RegD" ) );
			processOpCode.put( "FMUL.S", new RFormat(0b1010011, 0b0001000,true,	// FMUL.S = 1010011
						"FMUL.S Compute 32 bit float [ Reg1 * Reg2 ] and store 32 bit result into RegD" ) );
			processOpCode.put( "FDIV.S", new RFormat(0b1010011, 0b0001100,true,	// FDIV.S = 1010011
						"FDIV.S Compute 32 bit float [ Reg1 / Reg2 ] and store 32 bit result into RegD" ) );
			processOpCode.put( "FSQRT.S", new RFormat(0b1010011, 0b000,0b0101100,true,		// FSQRT.S = 1010011
						RFormatType.CONST_SRC2REG_RM,	// FSQRT has a constant 0 for Reg2 and uses round bits for the funct3 field
						"FSQRT.S Compute 32 bit float [ SQRT( Reg1 ) ] and store 32 bit result into float RegD" ) );
			processOpCode.put( "FSGNJ.S", new RFormat(0b1010011, 0b000,0b0010000,true,	// FSGNJ.S = 1010011
						"FSGNJ.S Inject 32 bit float Reg2 sign into 32 bit float Reg1 and store 32 bit result into float RegD" ) );
			processOpCode.put( "FSGNJN.S", new RFormat(0b1010011, 0b001,0b0010000,true,	// FSGNJN.S = 1010011
						"FSGNJN.S Inject 32 bit float Reg2 negated sign into 32 bit float Reg1 and store 32 bit result into float RegD" ) );
			processOpCode.put( "FSGNJX.S", new RFormat(0b1010011, 0b010,0b0010000,true,	// FSGNJX.S = 1010011
						"FSGNJX.S Inject 32 bit float Reg2 and Reg1 signs XORed together into 32 bit float Reg1 and store 32 bit result into RegD" ) );
			processOpCode.put( "FMIN.S", new RFormat(0b1010011, 0b000,0b0010100,true,	// FMIN.S = 1010011 
						"FMIN.S Compute 32 bit float [ MIN( Reg1 , Reg2 ) ] and store 32 bit result into float RegD" ) );
			processOpCode.put( "FMAX.S", new RFormat(0b1010011, 0b001,0b0010100,true,	// FMAX.S = 1010011
						"FMAX.S Compute 32 bit float [ MAX( Reg1 , Reg2 ) ] and store 32 bit result into float RegD" ) );
			// Integer destination, so no float flag, while FCVT.S.W below sets it.
			processOpCode.put( "FCVT.W.S", new RFormat(0b1010011, 0b000,0b1100000,	// FCVT.W.S = 1010011 
						RFormatType.CONST_SRC2REG_RM,
						"FCVT.W.S Convert 32 bit float Reg1 to 32 bit signed integer and store 32 bit result into integer RegD sign extended" ) );
			processOpCode.put( "FCVT.WU.S", new RFormat(0b1010011, 0b001,0b1100000,	// FCVT.WU.S = 1010011
						RFormatType.CONST_SRC2REG_RM,
						"FCVT.WU.S Convert 32 bit float Reg1 to 32 bit unsigned integer and store 32 bit result into integer RegD zero extended" ) );
			processOpCode.put( "FMV.X.W", new RFormat(0b1010011, 0b000,0b0000000,0b1110000,	// FMV.X.W = 1010011 
						"FMV.X.W Copy 32 bit float Reg2 bit pattern to low 32 bits of RegD sign extended" ) );
			processOpCode.put( "FEQ.S", new RFormat(0b1010011, 0b010,0b1010000,	// FEQ.S = 1010011 
						"FEQ.S Compute 32 bit float [ ( Reg1 == Reg2 ) ] and store boolean 0 or 1 result in xLen integer RegD" ) );
			processOpCode.put( "FLT.S", new RFormat(0b1010011, 0b001,0b1010000,	// FLT.S = 1010011
					"FLT.S Compute 32 bit float [ ( Reg1 < Reg2 ) ] and store boolean 0 or 1 result in xLen integer RegD" ) );
			processOpCode.put( "FLE.S", new RFormat(0b1010011, 0b000,0b1010000,	// FLE.S = 1010011
						"FLE.S Compute 32 bit float [ ( Reg1 <= Reg2 ) ] and store boolean 0 or 1 result in xLen integer RegD" ) );
			processOpCode.put( "FCLASS.S", new RFormat(0b1010011, 0b001,0b0000000,0b1110000,	// FCLASS.S = 1010011 
						"FCLASS.S Compute 32 bit float Reg2 class and store it to low 10 bits of integer RegD zero extended" ) );
			// The Reg2 constant 000/001/010/011 selects signed word, unsigned word, signed long
			// and unsigned long.
			processOpCode.put( "FCVT.S.W", new RFormat(0b1010011, 0b000,0b1101000,true,	// FCVT.S.W = 1010011 
						RFormatType.CONST_SRC2REG_RM, // Ignore Reg2, 
						"FCVT.S.W Convert 32 bit signed integer Reg1 to 32 bit float and store result into 32 bit float RegD" ) );
			processOpCode.put( "FCVT.S.WU", new RFormat(0b1010011, 0b001,0b1101000,true,	// FCVT.S.WU = 1010011
						RFormatType.CONST_SRC2REG_RM, // Ignore Reg2, 
						"FCVT.S.WU Convert 32 bit unsigned integer Reg1 to 32 bit float and store result into 32 bit float RegD" ) );
			processOpCode.put( "FMV.W.X", new RFormat(0b1010011, 0b000,0b0000000,0b1111000,true,	// FMV.W.X = 1010011 
						"FMV.W.X Copy low 32 bit integer Reg2 bit pattern to 32 bit float RegD" ) );

			// The long variants are registered only when integer registers exceed 32 bits.
			if( xLen > 32 ) {	// extensions valid for 64 and 128 bit mode only
				processOpCode.put( "FCVT.L.S", new RFormat(0b1010011, 0b010,0b1100000,	// FCVT.L.S = 1010011 
							RFormatType.CONST_SRC2REG_RM,
							"FCVT.L.S Convert 32 bit float Reg1 to 64 bit signed integer and store 32 bit result into integer RegD sign extended" ) );
				processOpCode.put( "FCVT.LU.S", new RFormat(0b1010011, 0b011,0b1100000,	// FCVT.LU.S = 1010011
							RFormatType.CONST_SRC2REG_RM,
							"FCVT.LU.S Convert 32 bit float Reg1 to 64 bit unsigned integer and store 32 bit result into integer RegD zero extended" ) );
				processOpCode.put( "FCVT.S.L", new RFormat(0b1010011, 0b010,0b1101000,true,	// FCVT.S.L = 1010011 
							RFormatType.CONST_SRC2REG_RM, // Ignore Reg2, 
							"FCVT.S.L Convert 64 bit signed integer Reg1 to 32 bit float and store result into 32 bit float RegD" ) );
				processOpCode.put( "FCVT.S.LU", new RFormat(0b1010011, 0b011,0b1101000,true,	// FCVT.S.LU = 1010011
							RFormatType.CONST_SRC2REG_RM, // Ignore Reg2, 
							"FCVT.S.LU Convert 64 bit unsigned integer Reg1 to 32 bit float and store result into 32 bit float RegD" ) );
			}
		}
		
		// !!!!!!!!!!!!! 'M' extension for Integer Multiply/Divide support !!!!!!!!!!!!! 

		if( mExt ) {
			processOpCode.put( "MUL", new RFormat(0b0110011, 0b000, 0b0000001,	// MUL = 0110011
					"MUL Multiply xLen values in Reg1 and Reg2 and store low xLen "
					+ "result in RegD" ) );	
			processOpCode.put( "MULH", new RFormat(0b0110011, 0b001, 0b0000001,	// MULH = 0110011 
					"MULH Multiply signed xLen values in Reg1 and Reg2 and store high xLen result in RegD" ) );	
			processOpCode.put( "MULHSU", new RFormat(0b0110011, 0b010, 0b0000001,	// MULHSU = 0110011
					"MULHSU Multiply signed xLen value in Reg1 and unsigned xLen value in Reg2"
					+ "and store high xLen result in RegD" ) );	
			processOpCode.put( "MULHU", new RFormat( 0b0110011, 0b011, 0b0000001,	// MULHU = 0110011
					"MULHU Multiply unsigned xLen values in Reg1 and Reg2 and store high xLen result in RegD" ) );	
			processOpCode.put( "DIV", new RFormat( 0b0110011, 0b100, 0b0000001,		// DIV = 0110011 (M)
					"DIV Divide signed xLen value in Reg1 by signed xLen value in Reg2 and store result in RegD" ) );	
			processOpCode.put( "DIVU", new RFormat( 0b0110011, 0b101, 0b0000001,	// DIVU = 0110011 
					"DIVU Divide unsigned xLen value in Reg1 by unsigned xLen value in Reg2 and store result in RegD" ) );	
			processOpCode.put( "REM", new RFormat( 0b0110011, 0b110, 0b0000001,	// REM = 0110011
					"REM Divide signed xLen value in Reg1 by signed xLen value in Reg2 and store reminder in RegD" ) );	
			processOpCode.put( "REMU", new RFormat( 0b0110011, 0b111, 0b0000001,	// REMU = 0110011
					"REMU Divide usigned xLen value in Reg1 by usigned xLen value in Reg2 and store reminder in RegD" ) );	
		
			// XLEN = 64 specific instruction processing 
		
			if( xLen >= 64 ) {
				// Word forms in opcode 0111011, registered only with xLen >= 64. There is no MULHW
				// variant in this group.
				processOpCode.put( "MULW", new RFormat( 0b0111011, 0b000, 0b0000001,	// MULW = 0111011
					"MULW Multiply low 32 bit signed values in Reg1 and Reg2 and store low 32 bit signed "
					+ "result in RegD" ) );	
				processOpCode.put( "DIVW", new RFormat( 0b0111011, 0b100, 0b0000001,		// DIVW = 0111011
					"DIVW Divide low 32 bit signed values in Reg1 and Reg2 and store 32 bit result signed "
					+ "extended to 64 bits in RegD" ) );	
				processOpCode.put( "DIVUW", new RFormat( 0b0111011, 0b101, 0b0000001,	// DIVUW = 0111011
					"DIVW Divide low 32 bits unsigned values in Reg1 and Reg2 and store 32 bit result signed "
					+ "extended to 64 bits in RegD" ) );	
				processOpCode.put( "REMW", new RFormat( 0b0111011, 0b110, 0b0000001,	// REMW = 0111011
					"REMW Divide low 32 bit signed values in Reg1 and Reg2 and store 32 bit reminder signed "
					+ "extended to 64 bits in RegD" ) );	
				processOpCode.put( "REMUW", new RFormat( 0b0111011, 0b111, 0b0000001,	// REMUW = 0111011 
					"REMUW Divide low 32 bit unsigned values in Reg1 and Reg2 and store 32 bit reminder "
					+ "signed extended to 64 bits in RegD" ) );	
			}	
		}
		
		// !!!!!!!!!!!!! 'N' extension for User level interrupts !!!!!!!!!!!!! 

		if( nExt ) {
			// Full 32-bit encoding, as with the other NPFormat entries.
			processOpCode.put( "URET", new NPFormat( 0b1000000000000001110011L,		// URET = 1110011 
					"URET: Return from user level interrupt" ) );
		}

		// !!!!!!!!!!!!! 'Q' extension for quad precision Floating Point instruction processing !!!!!!!!!!!!! 

		if( qExt ) {
			// funct3 100 selects quadword in the shared float load and store opcodes.
			processOpCode.put( "FLQ", new IFormat(0b0000111, 0b100,	// FLQ = 0000111 
					immIntExtBaseDsp,
					EnumSet.of(IFormatType.CONDITIONAL, IFormatType.FLOAT_REG),
					"FLQ: Load 128 bit float into RegD from Reg1 relative sign extended Immediate memory location" ) );
			processOpCode.put( "FSQ", new SFormat(0b0100111, 0b100,	// FSQ = 0100111
						immIntExtBaseDsp,
						EnumSet.of(SFormatType.CONDITIONAL, SFormatType.FLOAT_REG),	
						"FSQ Store 128 bit float in Reg2 at Reg1 relative sign extended Immediate memory location" ) );
			// Both format bits 25 and 26 set (3<<25) mark quad precision.
			processOpCode.put( "FMADD.Q", new R4Format(0b110000000000000000001000011,true,		// FMADD.Q = 1000011 
					"FMADD.Q Compute 128 bit float [ (Reg1 x Reg2) + Reg3 ] and store 128 bit result into float RegD" ) );
			processOpCode.put( "FMSUB.Q", new R4Format(0b110000000000000000001000111,true,	// FMSUB.Q = 1000111 
					"FMSUB.Q Compute 128 bit float [ (Reg1 x Reg2) - Reg3 ] and store 128 bit result into float RegD" ) );
			processOpCode.put( "FNMSUB.Q", new R4Format(0b110000000000000000001001011,true,	// FNMSUB.Q = 1001011
					"FNMSUB.Q Compute 128 bit float [ - (Reg1 x Reg2) + Reg3 ] and store 128 bit result into float RegD" ) );
			processOpCode.put( "FNMADD.Q", new R4Format(0b110000000000000000001001111,true,	// FNMADD.Q = 1001111 
					"FNMADD.Q Compute 128 bit float [ - (Reg1 x Reg2) - Reg3 ] and store 128 bit result into float RegD" ) );
			// funct7 low bits 11 mark quad.
			processOpCode.put( "FADD.Q", new RFormat(0b1010011, 0b0000011,true,	// FADD.Q = 1010011 
					"FADD.Q Compute 128 bit float [ Reg1 + Reg2 ] and store 128 bit result into float RegD" ) );	
			processOpCode.put( "FSUB.Q", new RFormat(0b1010011, 0b0000111,true,	// FSUB.Q = 1010011 
					"FSUB.Q Compute 128 bit float [ Reg1 - Reg2 ] and store 128 bit result into float RegD" ) );
			processOpCode.put( "FMUL.Q", new RFormat(0b1010011, 0b0001011,true,	// FMUL.Q = 1010011 
					"FMUL.Q Compute 128 bit float [ Reg1 * Reg2 ] and store 128 bit result into float RegD" ) );
			processOpCode.put( "FDIV.Q", new RFormat(0b1010011, 0b0001111,true,	// FDIV.Q = 1010011
					"FDIV.Q Compute 128 bit float [ Reg1 / Reg2 ] and store 128 bit result into float RegD" ) );
			processOpCode.put( "FSQRT.Q", new RFormat(0b1010011, 0b000, 0b0101111,true,	// FSQRT.Q = 1010011 
					RFormatType.CONST_SRC2REG_RM,	// FSQRT has a constant 0 for Reg2 and uses round bits for the funct3 field
					"FSQRT.Q Compute 128 bit float [ SQRT( Reg1 ) ] and store 128 bit result into float RegD" ) );
			processOpCode.put( "FSGNJ.Q", new RFormat(0b1010011, 0b000, 0b0010011,true,	// FSGNJ.Q = 1010011
					"FSGNJ.Q Inject 128 bit float Reg2 sign into 128 bit float Reg1 and store 128 bit result into float RegD" ) );
			processOpCode.put( "FSGNJN.Q", new RFormat(0b1010011, 0b001, 0b0010011,true,	// FSGNJN.Q = 1010011
					"FSGNJN.Q Inject 128 bit float Reg2 negated sign into 128 bit float Reg1 and store 128 bit result into  floatRegD" ) );
			processOpCode.put( "FSGNJX.Q", new RFormat(0b1010011, 0b010, 0b0010011,true,	// FSGNJX.Q = 1010011 
					"FSGNJX.Q Inject 128 bit float Reg2 and Reg1 signs XORed together into 128 bit float Reg1 and store 128 bit result into RegD" ) );
			processOpCode.put( "FMIN.Q", new RFormat(0b1010011, 0b000, 0b0010111,true,	// FMIN.Q = 1010011 
					"FMIN.Q Compute 128 bit float [ MIN( Reg1 + Reg2 ) ] and store 128 bit result into RegD" ) );
			processOpCode.put( "FMAX.Q", new RFormat(0b1010011, 0b001, 0b0010111,true,	// FMAX.Q = 1010011 
					"FMAX.Q Compute 128 bit float [ MAX( Reg1 + Reg2 ) ] and store 128 bit result into RegD" ) );
			// The Reg2 constant 011 selects the quad source format. The opposite direction
			// FCVT.Q.S passes 000.
			processOpCode.put( "FCVT.S.Q", new RFormat(0b1010011, 0b011,0b0100000,	true,	// FCVT.S.Q = 1010011 
					RFormatType.CONST_SRC2REG_RM,
					"FCVT.S.Q Convert 128 bit float Reg1 to 32 bit float and store result into 32 bit float RegD" ) );
			processOpCode.put( "FCVT.Q.S", new RFormat(0b1010011, 0b000, 0b0100011,true,	// FCVT.Q.S = 1010011 
					RFormatType.CONST_SRC2REG_RM,
					"FCVT.Q.S Convert 32 bit float Reg1 to 128 bit float and store result into 128 bit float RegD" ) );
			processOpCode.put( "FCVT.D.Q", new RFormat(0b1010011, 0b011,0b0100001,true,	// FCVT.D.Q = 1010011 
					RFormatType.CONST_SRC2REG_RM,
					"FCVT.D.Q Convert 128 bit float Reg1 to 64 bit float and store result into 64 bit float RegD" ) );
			processOpCode.put( "FCVT.Q.D", new RFormat(0b1010011, 0b001, 0b0100011,true,	// FCVT.Q.D = 1010011
					RFormatType.CONST_SRC2REG_RM,
					"FCVT.Q.D Convert 64 bit float Reg1 to 128 bit float and store result into 128 bit float RegD" ) );	
			processOpCode.put( "FEQ.Q", new RFormat(0b1010011, 0b010, 0b1010011,	// FEQ.Q = 1010011 
					"FEQ.Q Compute 128 bit float [ ( Reg1 == Reg2 ) ] and store boolean 0 or 1 result in xLen integer RegD" ) );
			processOpCode.put( "FLT.Q", new RFormat(0b1010011, 0b001, 0b1010011,	// FLT.Q = 1010011 
					"FLT.Q Compute 128 bit float [ ( Reg1 < Reg2 ) ] and store boolean 0 or 1 result in xLen integer RegD" ) );
			processOpCode.put( "FLE.Q", new RFormat(0b1010011, 0b000, 0b1010011,	// FLE.Q = 1010011 
					"FLE.Q Compute 128 bit float [ ( Reg1 <= Reg2 ) ] and store boolean 0 or 1 result in xLen integer RegD" ) );
			processOpCode.put( "FCLASS.Q", new RFormat(0b1010011, 0b001, 0b0000000,0b1110011,	// FCLASS.Q = 1010011
					"FCLASS.Q Compute 128 bit float Reg2 class and store it to low 10 bits of integer RegD zero extended" ) );		
			processOpCode.put( "FCVT.W.Q", new RFormat(0b1010011, 0b000,0b1100011,	// FCVT.W.Q = 1010011 
					RFormatType.CONST_SRC2REG_RM,
					"FCVT.W.Q Convert 128 bit float Reg1 to 32 bit signed integer and store 32 bit result into integer RegD sign extended" ) );
			processOpCode.put( "FCVT.WU.Q", new RFormat(0b1010011, 0b001,0b1100011,	// FCVT.WU.Q = 1010011
					RFormatType.CONST_SRC2REG_RM,
					"FCVT.WU.Q Convert 128 bit float Reg1 to 32 bit unsigned integer and store 32 bit result into integer RegD zero extended" ) );
			processOpCode.put( "FCVT.Q.W", new RFormat(0b1010011, 0b000,0b1101011,true,	// FCVT.Q.W = 1010011 
					RFormatType.CONST_SRC2REG_RM,
					"FCVT.Q.W Convert 32 bit signed integer Reg1 to 128 bit float and store result into 128 bit float RegD" ) );
			processOpCode.put( "FCVT.Q.WU", new RFormat(0b1010011, 0b001,0b1101011,true,	// FCVT.Q.WU = 1010011
					RFormatType.CONST_SRC2REG_RM,
					"FCVT.Q.WU Convert 32 bit unsigned integer Reg1 to 128 bit float and store result into 128 bit float RegD" ) );
			
			// As in the D and F blocks, long conversions need integer registers wider than 32
			// bits.
			if( xLen > 32 ) {	// extensions valid for 64 and 128 bit mode only		
				processOpCode.put( "FCVT.L.Q", new RFormat(0b1010011, 0b010, 0b1100011,	// FCVT.L.Q = 1010011 
						RFormatType.CONST_SRC2REG_RM,
						"FCVT.L.Q Convert 128 bit float Reg1 to 64 bit signed integer and store 64 bit result into integer RegD sign extended" ) );
				processOpCode.put( "FCVT.LU.Q", new RFormat(0b1010011, 0b011,0b1100011,	// FCVT.LU.Q = 1010011 
						RFormatType.CONST_SRC2REG_RM,
						"FCVT.LU.Q Convert 128 bit float Reg1 to 64 bit unsigned integer and store 64 bit result into integer RegD zero extended" ) );
				processOpCode.put( "FCVT.Q.L", new RFormat(0b1010011, 0b010, 0b1101011,true,	// FCVT.Q.L = 1010011 
						RFormatType.CONST_SRC2REG_RM,
						"FCVT.Q.L Convert 64 bit signed integer Reg1 to 128 bit float and store result into 128 bit float RegD" ) );
				processOpCode.put( "FCVT.Q.LU", new RFormat(0b1010011, 0b011, 0b1101011,true,	// FCVT.Q.LU = 1010011 
						RFormatType.CONST_SRC2REG_RM,
						"FCVT.Q.LU Convert 64 bit unsigned integer Reg1 to 128 bit float and store result into 128 bit float RegD" ) );
			}
		}
		
		// !!!!!!!!!!!!! 'S' S extension for privileged (supervisor level) instructions !!!!!!!!!!!!!
		
		if( sExt ) {
			// Each call builds a separate processor. The encoding and description passed are taken
			// as given.
			processOpCode.put( "SRET", new NPFormat( 0b1000000000000001110011L,		// SRET = 1110011 
					"SRET: Return from supervisor level interrupt" ) );
			processOpCode.put( "MRET", new NPFormat( 0b1000000000000001110011L,		// MRET = 1110011 
					"MRET: Return from machine level interrupt" ) );
			// ZERO_DESTREG forces the destination to register zero. Only the two source registers
			// are taken from the statement.
			processOpCode.put( "SFENCE.VMA", new RFormat(0b0001001, 0b000, 0b1110011, 	// SFENCE.VMA = 1110011 
					RFormatType.ZERO_DESTREG,
							"SFENCE.VMA Clear VM TLB for address in Reg1 (all addresses if R0) and ASID in Reg2 (all ASIDs if R0)" ) );		
			// Full 32-bit encoding as a long, as with the other NPFormat entries.
			processOpCode.put( "WFI", new NPFormat( 0b00010000010100000000000001110011L,		// WFI = 1110011 
					"WFI: Wait for interrupt" ) );
		}
		
		// !!!!!!!!!!!!! 'zicsr' Control and Status register instructions !!!!!!!!!!!!!
		
		if( zicsrExt ) {
			// The CSR number is the I-type immediate, restricted to plain integers by immInt.
			processOpCode.put( "CSRRW", new IFormat(0b1110011, 0b001,	// CSRRW = 1110011
					immInt,
					"CSRRW: Atomically store CSR, specified by immediate value, into RegD "
					+ "and store Reg1 content into CSR" ) );
			processOpCode.put( "CSRRS", new IFormat(0b1110011, 0b010,	// CSRRS = 1110011
					immInt,
					"CSRRS: Atomically store CSR, specified by immediate value, into RegD "
					+ "and mask CSR bits using Reg1 content as a sign extended mask (Reg1 OR CSR)" ) );
			processOpCode.put( "CSRRC", new IFormat(0b1110011, 0b011,	// CSRRC = 1110011
					immInt,
					"CSRRC: Atomically store CSR, specified by immediate value, into RegD "
					+ "and clear CSR bits using Reg1 content as a sign extended mask (~ Reg1 AND CSR)" ) );
			// IIFormat takes two immediates, the CSR number and a small constant, instead of Reg1.
			// funct3 101/110/111 are the immediate forms of 001/010/011.
			processOpCode.put( "CSRRWI", new IIFormat(0b1110011, 0b101,	// CSRRWI = 1110011
					"CSRRWI: Atomically store CSR, specified by Imm1, into RegD "
					+ "and store Imm2 into CSR" ) );
			processOpCode.put( "CSRRSI", new IIFormat(0b1110011, 0b110,	// CSRRSI = 1110011
					"CSRRSI: Atomically store CSR, specified in Imm1, into RegD"
					+ " and mask CSR bits using Imm2 "
					+ "\nas a sign extended mask (Reg1 VALUE OR CSR)" ) );
			processOpCode.put( "CSRRCI", new IIFormat(0b1110011, 0b111,	// CSRRCI = 1110011
					"CSRRCI: Atomically store CSR, specified in Imm1, into RegD"
					+ " and clear CSR bits using Imm2 "
					+ "\nas a sign extended mask (~ Reg1 VALUE AND CSR)" ) );
		}

		// !!!!!!!!!!!!! 'zifencei' FENCE.I !!!!!!!!!!!!!
		
		if( zifenceiExt ) {
			// Full encoding under opcode 0001111, the same opcode as FENCE.
			processOpCode.put( "FENCE.I", new NPFormat( 0b0000000000000001000000001111,		// FENCE.I = 0001111
				"FENCE.I: Synchronize data and instruction cache for the current hart" ) );
		}

	}
	
}
