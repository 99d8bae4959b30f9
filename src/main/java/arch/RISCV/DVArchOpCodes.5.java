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

    /*
     * Layout of the 'S' type instruction format:
     *
     *               31          25 24    20 19    15 14 12 11          7 6       0
     *
     *              +--------------+--------+--------+-----+-------------+---------+
     *              |  imm[11:5]   |  rs2   |  rs1   |func3|  imm[4:0]   | opCode  |
     *              +--------------+--------+--------+-----+-------------+---------+
     */

    private int   regFileNoBits = 0;
    private boolean   cExt      = false;                        // --> true if C extension available

    private DVAbi abi           = null;
    private boolean  useCExtension;

    
    public enum  SFormatType { NORMAL, CONDITIONAL, FLOAT_REG }

    /**
     * Branches accept only integer or PC-relative immediates; U formats also accept external
     * symbols for relocation.
     */
    private static final EnumSet<DVUtil.ImmType> immIntPCRel    = EnumSet.of(DVUtil.ImmType.INTEGER, DVUtil.ImmType.PCREL);
    private static final EnumSet<DVUtil.ImmType> immIntExtPCRel = EnumSet.of(DVUtil.ImmType.INTEGER,
                                                                             DVUtil.ImmType.EXTERNAL, DVUtil.ImmType.PCREL);

    public class SFormat extends DVOpCodeProcessor{
    	
        private final long           mask;
        private final String         description;
        private final EnumSet<DVUtil.ImmType>    immType;
        private final EnumSet<DVUtil.ImmType>    immTypeNoBase;
        private final boolean           conditional;
        private final boolean           floatReg;

        
        public SFormat(long mask, long opCodeBase, EnumSet<DVUtil.ImmType> immType, EnumSet<SFormatType> formatType, String description){
            // func3 is placed at bits 14:12 by shifting the opcode base left 12; the caller's mask
            // supplies the remaining fixed bits, such as the opcode.
            this.mask              = (opCodeBase << 12) | mask;
            this.immType           = immType;
            this.immTypeNoBase     = immType.clone(); 
                                     // With an explicit base register in the sub-parameter, a
                                     // displacement that already carries its own base (BASEDSP) is
                                     // not accepted.
                                     immTypeNoBase.remove(DVUtil.ImmType.BASEDSP);
            this.conditional       = formatType.contains(SFormatType.CONDITIONAL);
            this.floatReg          = formatType.contains(SFormatType.FLOAT_REG);
            this.description       = description;
        }

        
        public SFormat(long mask, long opCodeBase, EnumSet<DVUtil.ImmType> immType, String description){
            this.mask              = (opCodeBase << 12) | mask;
            this.immType           = immType; 
            this.immTypeNoBase     = immType.clone(); 
                                     immTypeNoBase.remove(DVUtil.ImmType.BASEDSP);
            this.conditional       = false;
            this.floatReg          = false;
            this.description       = description;
        }

        
        @Override
        public DVCode generateCode(final DVStatements.Statement statement){

            Long                baseReg;
            final Long          register;
            final DVImmediateOperand immediate;
            Long                cond = 0L;
            long instruction;

            if(statement.getOpCodeParm().getKeyWordParmListSize() > 0){
                if(!conditional){
                    return(statement.putErrorNoCode("Key-word parameter [COND] specified but not allowed for this opCode"));
                }
                // A null result means the value was invalid and an error was already recorded on
                // the statement, so no code is produced.
                if((cond = DVUtil.getBooleanKeyWordValue(statement, 0, "COND", 0L)) == null){
                    return(null);
                }
            }

            baseReg = null;
            if((register = DVUtil.getRegister(statement, regFileNoBits, 0)) == null){
                return(null);
            }

            // A conditional store is skipped while its source register has not been updated
            if((cond == 1) && ((regUpdateFlags == null) || !regUpdateFlags[register.intValue() + (floatReg ? 32 : 0)])){
                return(new DVCode(null, null, String.format("OpCode [%s] skipped due to source register not having been updated", statement.getOpCode())));
            }
            
            // The second positional may be written as imm(base); a sub-parameter present means the
            // base register was given explicitly.
            if(statement.getOpCodeParm().getSubParmListSize(1) > 0){
                if((baseReg = DVUtil.getRegister(statement, regFileNoBits, 1, 0)) == null){
                    return(null);
                }
                if((immediate = DVUtil.getImmediate(statement, 1, 12, true, immTypeNoBase)) == null){
                    return(null);
                }
            } else {
                if((immediate = DVUtil.getImmediate(statement, 1, 12, true, immType)) == null){
                    return(null);
                }
                // Without an explicit base, only a based displacement can supply the base
                // register.
                if(immediate.immType != DVUtil.ImmType.BASEDSP){
                    return(statement.putErrorNoCode("Base register not specified but immediate resolve to type [%s]", immediate.immType.name()));
                } 
            }
            
            if((immediate.immType == DVUtil.ImmType.INTEGER) || (immediate.immType == DVUtil.ImmType.BASEDSP)){
                long imm = maskImmediate(immediate.integer.longValue(), 12);

                // An explicit base register takes precedence over one carried by the immediate.
                if(baseReg == null){
                    baseReg = immediate.baseReg;
                }
                if(baseReg == null){
                    return(statement.putErrorNoCode("Explicit base register required when using a displacement"));
                }
             
                // A compressed form is tried first; a null return means none fits and the 32-bit
                // encoding follows.
                if(useCExtension){
                    DVCode cCode;
                    if((cCode = cSFormat(statement, baseReg, register, immediate.integer)) != null){
                        return(cCode);
                    }
                }

                // Scatters the 12-bit displacement per the S layout: imm[11:5] (mask 0xfe0) shifts
                // left 20 into bits 31:25 and imm[4:0] shifts left 7 into bits 11:7. Example: imm
                // 0x7FF gives 0x3F<<25 and 0x1F<<7.
                instruction = mask | ((((imm & 0x0fe0L) << 20) | ((imm & 0x001fL) << 7)) | (register << 20)) | (baseReg << 15);
                return(new DVCode(convertLongToCode(instruction),
                                  String.format("%02X%02X%02X%02X", 
                                  instruction & 0xffL, (instruction >> 8) & 0xffL, (instruction >> 16) & 0xffL, (instruction >> 24) & 0xffL),
                                  String.format("%s\n Machine Instruction....... %08X [BIG ENDIAN]\n Source 2    Register...... %2d\n Src. 1/Base Register...... %2d\n Immediate Displacement.... %s [HEX]\n%s Immediate Encoded......... %s [BIN] Bits [11:0]",
                                         description, instruction, register, baseReg, 
                                         immediateToHex(immediate.integer, 3),
                                         (immediate.sectOffset != null) ? String.format(" Immediate Offset.......... %s [HEX]\n", immediateToHex(immediate.sectOffset, 6)) : "",
                                         immediateToBinary(immediate.integer, bitSections)
                                        )
                                  ));
            }
            
            String mappings = "";
            // Relocations are added before the immediate type is checked, so an invalid type can
            // still leave relocations recorded on the statement.
            final DVAbi.RelocationID[] relocationIDs = abi.getRelocationID(statement, immediate.externalToken.getQualifier(), "S");
            if(relocationIDs == null){
                return(null);
            }
            for(int index = 0; index < relocationIDs.length; index++){
                mappings += " : " + relocationIDs[index].nameID;
                statement.addRelocation(immediate.externalToken.getSymbol(), immediate.externalToken.getIntConstant(), relocationIDs[index]);
            }

            if(immediate.immType != DVUtil.ImmType.EXTERNAL){
                return(statement.putErrorNoCode("Immediate type [%s] is invalid", immediate.immType));
            }
            // A relocated symbol carries no base, so the base must come from the explicit
            // sub-parameter. The immediate bits stay zero for the linker to fill in.
            baseReg = DVUtil.getRegister(statement, regFileNoBits, 1, 0);
            if(baseReg == null){
                return(statement.putErrorNoCode("Explicit base register required when using a relocated symbol"));
            }

            // The immediate fields are left zero here; the relocations recorded above supply them.
            instruction = mask | (register << 20) | (baseReg << 15);
            return(new DVCode(convertLongToCode(instruction),
                    String.format("%02X%02X%02X%02X", 
                            instruction & 0xffL, (instruction >> 8) & 0xffL, (instruction >> 16) & 0xffL, (instruction >> 24) & 0xffL),
                    String.format("%s\n Machine Instruction....... %08X [BIG ENDIAN]\n Source 2    Register...... %2d\n Src. 1/Base Register...... %2d\n External Symbol........... %s\n Relocation Add-on......... %s [HEX]\n Relocation ID(s).......... %s",
                            description, instruction, register, baseReg, immediate.externalToken.getSymbol().getName(), 
                              immediateToHex(immediate.integer, 3), mappings.substring(3)))
            );
        }
        
        
        @Override
        public BigInteger getLength() {
            // A conditional store reports a length of zero, because it may be skipped and then
            // emits nothing.
            return((conditional) ? BigInteger.ZERO : ((cExt) ? BI_2 : BI_4));
        }

        
        @Override
        public BigInteger getAlign() {
            return((cExt) ? BI_2 : BI_4);
        }

        
        @Override
        public int[] getPosParmMinMax(){
            return(new int[]{2, 2});
        }
        
        
        @Override
        public int[][] getSubParmMinMax(){
            // The first positional takes no sub-parameter; the second takes at most one, the base
            // register.
            return(new int[][]{{0,0}, {0,1}});
        }
        
        
        @Override
        public String[] getKeyWordList(){
            return(new String[]{"COND"});
        }
        
        /**
         * The 12 immediate bits are shown split as 7 and 5, to match the imm[11:5] and imm[4:0]
         * fields.
         */
        private final int[] bitSections = {7,5};
    }
    
    
    
    /*
     * Per-register update flags (32 integer registers followed by 32 float registers) and the
     * branch statements recorded by their statement offset.
     */
    
    private boolean[]                               regUpdateFlags    = new boolean[64];
    private HashMap<BigInteger, LinkedList<BranchStmt>>  branchStmtList   = new HashMap<BigInteger, LinkedList<BranchStmt>>();

    // Registers not allowed as destination register
    private static final BigInteger[]               destRegExclList   = {BigInteger.ZERO};

    /*
     * The BranchStmt class holds the branch statements recorded by the BFormat processor.
     */
    
    private class BranchStmt {
        private final DVStatements.Statement      owner;
        private final BigInteger        toOffset;
        private final boolean           conditional;

        private BranchStmt(DVStatements.Statement owner, BigInteger toOffset, boolean conditional) {
            this.owner       = owner;
            this.toOffset    = toOffset;
            this.conditional = conditional;
        }
    }
    
    /*
     * The following  class is a processor class for instruction sub-formats B/SB.
     */

    public class BFormat extends DVOpCodeProcessor {
    	
        private final long   mask;
        private final String description;

        public BFormat(long mask, long opCodeBase, String description) {
            this.mask        = (opCodeBase << 12) | mask;
            this.description = description;
        }

        
        @Override
        public DVCode generateCode(final DVStatements.Statement statement) {
            
            final Long          register1, register2;
            final DVImmediateOperand immediate;
            long instruction;

            if((register1 = DVUtil.getRegister(statement, regFileNoBits, 0)) == null){
                return(null);
            }
            if((register2 = DVUtil.getRegister(statement, regFileNoBits, 1)) == null){
                return(null);
            }
            if((immediate = DVUtil.getImmediate(statement, 2, 12, true, immIntPCRel)) == null){
                return(null);
            }

            // Masks to 13 bits, because the 12-bit field holds bits [12:1] of the displacement, so
            // the reach is twice that of an S immediate.
            long imm = maskImmediate(immediate.integer.longValue(), 13);
            // The branch target must be even; a set low bit cannot be encoded and would be lost
            // silently by the scatter below.
            if((imm & 1) != 0){
                return(statement.putErrorNoCode("Immediate PC relative displacement low bit is not zero"));
            }

            // Branches are grouped by their own statement offset, so more than one branch at the
            // same offset is kept in the same list.
            LinkedList<BranchStmt> stmtList = branchStmtList.get(statement.getOffset());
            if(stmtList == null) {
                stmtList = new LinkedList<BranchStmt>();
                branchStmtList.put(statement.getOffset(), stmtList);
            }
            // The recorded target is absolute: the PC-relative displacement plus this statement's
            // offset.
            stmtList.add(new BranchStmt(statement, immediate.integer.add(statement.getOffset()), true));

            if(useCExtension){
                DVCode cCode;
                if((cCode = cBFormat(statement, register1, register2, immediate.integer)) != null){
                    return(cCode);
                }
            }

            // B-format scatter of the 13-bit even offset: imm[12] goes to bit 31, imm[11] right by
            // 4 to bit 7, imm[10:5] to bits 30:25, imm[4:1] to bits 11:8. Bit 0 is dropped, which
            // is why it must be zero.
            instruction = mask | ((((imm & 0x1000L) << 19) | ((imm & 0x800L) >> 4)) |
                                  ((imm & 0x07e0L) << 20)| ((imm & 0x001eL) << 7)) |
                          (register2 << 20) | (register1 << 15);
            return(new DVCode(convertLongToCode(instruction),
                              String.format("%02X%02X%02X%02X",
                                      instruction & 0xffL, (instruction >> 8) & 0xffL, (instruction >> 16) & 0xffL, (instruction >> 24) & 0xffL),
                              String.format("%s\n Machine Instruction....... %08X [BIG ENDIAN]\n Source 1    Register...... %2d\n Source 2    Register...... %2d\n Immediate PCRel........... %03X [HEX]\n Immediate Sect. Offset.... %08X [HEX]\n Immediate Bits [12:1]..... %s [BIN] bits [12:1]\n",
                                      description, instruction, register1, register2, 
                                      immediate.integer, immediate.integer.add(statement.getOffset()),
                                      immediateToBinary(immediate.integer.shiftRight(1), bitSections)) 
                              ));
        }
        
        
        @Override
        public BigInteger getLength(){
            return(cExt ? BI_2 : BI_4);
        }
        
        @Override
        public BigInteger getAlign(){
            return(cExt ? BI_2 : BI_4);
        }

        
        @Override
        public int[] getPosParmMinMax(){
            return(new int[]{3, 3});
        }
        
        
        /**
         * Splits bits [12:1] as 1, 1, 6, 4, matching the imm[12], imm[11], imm[10:5] and imm[4:1]
         * fields.
         */
        private final int[] bitSections = {1,1,6,4};
    }

    
    /*
     * The following class is a processor class for instruction sub-formats U.
     */

    private enum UFormatType { NORMAL, ZERO_DESTREG }

    public class UFormat extends DVOpCodeProcessor {
    	
        private final long           mask;
        private final UFormatType       formatType;
        private final String         description;

        public UFormat(long mask, UFormatType formatType, String description) {
            this.mask        = mask;
            this.formatType  = formatType;
            this.description = description;
        }

        public UFormat(long mask, String description) {
            this.mask        = mask;
            this.formatType  = UFormatType.NORMAL;
            this.description = description;
        }

        @Override
        public DVCode generateCode(final DVStatements.Statement statement) {
            
            final Long          register;
            int                 iParm;
            final DVImmediateOperand immediate;
            
            long instruction;

            if(formatType == UFormatType.NORMAL){
                // Register zero is excluded as the destination. The update flag is set before the
                // immediate is checked, so a later error still leaves the register marked.
                if((register = DVUtil.getRegister(statement, regFileNoBits, destRegExclList, 0)) == null){
                    return(null);
                }
                if(regUpdateFlags != null){
                    regUpdateFlags[register.intValue()] = true;
                }
                iParm = 1;
            } else {
                // ZERO_DESTREG forms have no register operand; the immediate is then the first
                // positional, and x0 is encoded.
                register = 0L;
                iParm = 0;
            }
            if((immediate = DVUtil.getImmediate(statement, iParm, 32, true, immIntExtPCRel)) == null){
                return(null);
            }

            if(immediate.immType == DVUtil.ImmType.EXTERNAL){
                String mappings = "";
                final DVAbi.RelocationID[] mappingIDs = abi.getRelocationID(statement, immediate.externalToken.getQualifier(), "U");
                if(mappingIDs == null){
                    return(null);
                }
                for(int index = 0; index < mappingIDs.length; index++){
                    mappings += " : " + mappingIDs[index].nameID;
                    statement.addRelocation(immediate.externalToken.getSymbol(), immediate.externalToken.getIntConstant(), mappingIDs[index]);
                }

                instruction = mask | (register << 7);
                return(new DVCode(convertLongToCode(instruction),
                        String.format("%02X%02X%02X%02X",
                                instruction & 0xffL, (instruction >> 8) & 0xffL, (instruction >> 16) & 0xffL, (instruction >> 24) & 0xffL),
                        String.format("%s\n Machine Instruction....... %08X [BIG ENDIAN]\n Destination Register...... %2d\n External Symbol........... %s\n Relocation Add-on......... %s [HEX]\n Relocation ID............. %s",
                                description, instruction, register, immediate.externalToken.getSymbol().getName(), 
                                  immediateToHex(immediate.externalToken.getIntConstant(), 5), mappings.substring(3))
                      ));
            }

            // The upper immediate must already be aligned to 4 KiB, because it is OR'ed straight
            // into bits 31:12 without shifting. For example, 0x12345000 is accepted and 0x12345001
            // is rejected.
            if((immediate.integer.longValue() & 0x0fffL) != 0){
                return(statement.putErrorNoCode("Immediate [%05X] 12 low bits are not zero", immediate.integer.longValue()));
            }
            long imm = immediate.integer.longValue();
            // Masking to 32 bits keeps a negative value from setting the bits above 31 in the
            // long.
            imm = maskImmediate(imm, 32);

            if(useCExtension){
                DVCode cCode;
                if((cCode = cUFormat(statement, register, imm)) != null){
                    return(cCode);
                }
            }

            instruction = mask | (register << 7) | imm;
            return(new DVCode(convertLongToCode(instruction),
                              String.format("%02X%02X%02X%02X",
                                  instruction & 0xffL, (instruction >> 8) & 0xffL, (instruction >> 16) & 0xffL, (instruction >> 24) & 0xffL),
                              String.format("%s\n Machine Instruction....... %08X [BIG ENDIAN]\n Destination Register...... %2d\n Immediate PCRel........... %06X [HEX]\n Immediate Sect. Offset.... %s [HEX]\n Immediate Encoded......... %s [BIN] Bits [31:12]",
                                      description, instruction, register, immediate.integer, immediateToHex(immediate.integer.add(statement.getOffset()), 5),
                                      immediateToBinary(immediate.integer.shiftRight(12), bitSections)) 
                              ));
        }
        
        
        @Override
        public BigInteger getLength() {
            // Always reports 4, even when a compressed encoding could be chosen, unlike the S and
            // B lengths.
            return(BI_4);
        }

        
        @Override
        public BigInteger getAlign(){
            return(cExt ? BI_2 : BI_4);
        }

        
        @Override
        public int[] getPosParmMinMax(){
            // The minimum number of positionals is 1 for ZERO_DESTREG forms, which take no
            // register, and 2 otherwise.
            return(new int[]{(formatType == UFormatType.NORMAL) ? 2 : 1, 2});
        }
        
        
        private final int[] bitSections = {20};
    }

	
}
