package arch.RISCV;
import framework.DVCode;
import framework.DVImmediateOperand;
import framework.DVOpCodeProcessor;
import framework.DVOpCodes;
import framework.DVStatements;
import framework.DVUtil;
import framework.Token;

import java.math.BigInteger;
import java.util.EnumSet;
import java.util.HashMap;

public class DVArchOpCodes extends DVOpCodes {
	
	// opCode processor options
		
	private int       xLen				= 0;
	private int       regFileNoBits		= 0;
	private int       abiFLen			= 0;
	private boolean   cExt				= false;
	private final     HashMap<String,DVOpCodeProcessor> processOpCode = new HashMap<>();
	private boolean   useCExtension ;
	private boolean[] regUpdateFlags						= new boolean[64];
	/**
	 * Register 0 is excluded where a destination register must be written.
	 */
	private static final BigInteger[] destRegExclList		= {BigInteger.ZERO};
	
	private enum RFormatType {
	    NORMAL,
	    CONST_SRC2REG,
	    ZERO_DESTREG,
	    ZERO_DESTREG_OK,
	    FBOOLEAN,
	    RM,
	    CONST_SRC2REG_RM
	}
	
	private static final EnumSet<DVUtil.ImmType> immInt		= EnumSet.of(DVUtil.ImmType.INTEGER);
	
//	----  ---- OpCodeProcessor Choice -------------------------------------------------
	
	public DVOpCodeProcessor getOpCodeProcessor(DVStatements.Statement stmt, Token token) {
	    
	    // Opcode lookup ignores case, and null is returned for unknown mnemonics.
	    return(processOpCode.get(token.image.toUpperCase()));
	}
	
//	---- OpCodeProcessor for suspending use of C Extension ----------------------------
	
	public class SuspendCExtension extends DVOpCodeProcessor {

	    public SuspendCExtension() {
        }
	    
        public DVCode generateCode(DVStatements.Statement stmt) {
            
            // This only stops use of compressed encodings. cExt is unchanged, so lengths and
            // alignments still allow 2 bytes.
            useCExtension = false;
            
            return(new DVCode(null,null,cExt ?
                              "Use of C extension has been suspended" :
                              "C extension not specified: directive ignored "));
        }
        
        public boolean getNeedSection() {return(false);}
        public boolean getNoLabel()     {return(true); }
        
	}
	
//  ---- OpCodeProcessor for resuming use of C Extension ---------------------------- 
	
    public class ResumeCExtension extends DVOpCodeProcessor {

        public ResumeCExtension() {
        }
        
        public DVCode generateCode(DVStatements.Statement stmt) {
            
            // Resuming cannot turn on compressed encodings when the C extension was not
            // configured.
            useCExtension = cExt;
            
            return(new DVCode(null,null,cExt ?
                              "Use of C extension has been resumed" :
                              "C extension not specified: directive ignored "));
        }
        
        public boolean getNeedSection() {return(false);}
        public boolean getNoLabel()     {return(true); }
        
    }
    
//	---- OpCodeProcessor for clearing register update flags ---------------------------
	
	public class ClearRegUpdateFlags extends DVOpCodeProcessor {
	    
	    private final String description;
	    
        public ClearRegUpdateFlags(String desc) {
            
            description = desc;
        }
        
        public DVCode generateCode(DVStatements.Statement stmt) {

            // A fresh array resets all 64 integer and float update flags.
            regUpdateFlags  = new boolean[64];
            
            return(new DVCode(null,description + "\n Regsiter upadate flags have been cleared"));
        }
        
        public boolean getNeedSection() {return(false);}
        
	}
	
//  ---- OpCodeProcessor for Align ----------------------------------------------------
	
    public class OpCodeAlign extends DVOpCodeProcessor {
        
        private final String description;
        
        public OpCodeAlign(String desc) {
            
            description = desc;
        }
        
        public DVCode generateCode(DVStatements.Statement stmt) {
            
            DVImmediateOperand align = DVUtil.getImmediate(stmt,0,"Align",9,false,immInt);
            
            if (align == null) return(null);
            
            // Exactly one set bit means the value is a power of two. Zero and values such as 6 are
            // rejected.
            if (align.integer.bitCount() != 1) return(stmt.putErrorNoCode("Align [%s] is not power of two",align.integer.toString()));
            
            long    al   = align.integer.longValue();
            int     offs = stmt.getOffset().intValue();
            
            if (!cExt && (offs & 0x03) != 0) 
                return(stmt.putErrorNoCode("Current offset is not 4 byte aligned and C extension is not available"));
 
            // With the C extension, the offset may sit on a 2 byte boundary, but an odd offset
            // cannot be padded with 2 or 4 byte instructions.
            if ((offs & 0x01) != 0) return(stmt.putErrorNoCode("Current offset is not 2 byte aligned"));
            
            // offs is an int and al is a long, so the modulo is done in long arithmetic. An
            // alignment of 1 always takes this branch.
            if (offs % al == 0)
                return(new DVCode(null,null,String.format("Already aligned - No alignemnt NOOP instructions needed")));
            
            stmt.guaranteeAlignment(align.integer);
            
            // Example: al=8 and offs=2 give bL=6, split into bH=1 four byte NOP and isC=1 two byte
            // C.NOP. Offsets are at least 2 byte aligned by this point, so bL is always even.
            int bL = (int)al - offs % (int)al;  // number of NOOP bytes required to reach required alignment
            int bH = bL >> 2;
            int isC = bL >> 1 & 1;
            
            byte[] code = new byte[(bH<<2) + (isC<<1)];
            int idx = 0;
            
         // if a C extension instruction is required to reach the required alignment, add it to the code array
            
            if (isC > 0) {
                
                convertLongToShortCode(code,idx,1l); // C.NOP instruction
                idx += 2;
            }
            
         // add NOP instructions to reach the alignment 
            
            while (idx < bL) {
                
                convertLongToCode(code,idx,0x7013l); // NOP instruction
                idx += 4;
            }
            
         // if a nonzero BRCOND value is specified and the padding reaches that number of instructions,
         // the first padding instruction is replaced by a jump past the padding
            
            Long brcond = DVUtil.getAbsoluteKeyWordValue(stmt, 0, "BRCOND", 0L, 127l, 0L);
            if (brcond == null) return(null);
            
            // Padding ends at offset + bL, so a jump at the start of the padding must span bL
            // bytes. (bL+2)>>2 rounds to whole instructions, counting a 2 byte C.NOP as one, e.g.
            // bL=6 gives 2, which is compared against BRCOND.
            if (brcond != 0 && bL+2 >> 2 >= brcond) {
                
                if (isC > 0) {
 
                 // generate a C.J instruction
                    
                    convertLongToShortCode(code,0,0xa001 | (bL & 0x20) >> 3 | (bL & 0x0e) << 2 | (bL & 0x80) >> 1 |
                                           (bL & 0x40) << 1 | (bL & 0x400) >> 2 | (bL & 0x300) << 1 | (bL & 0x10) << 7 | 
                                           (bL & 0x800) << 1);
                }
                else {
                    
                 // generate a JAL instruction
                    
                    convertLongToCode(code,0,0x0000006f | (bL & 0x000ff000) << 0 | (bL & 0x00000800) << 9 | 
                                      (bL & 0x000007fe) << 20 | (bL & 0x00100000) << 11);
                }
            }
            
            int  idx2  = 0;
            String s1  = "";
            String s2  = "";
            
            if (isC > 0) {
                
                s1 += String.format(" %02X%02X    ",code[0],code[1]);
                s2 += String.format(" %02X%02X",  code[0],code[1]);
                
                idx2 += 2; // 16 bits (ie 4 hex digits)
            }
            
            while (idx2 < bL) {
                
                // The short listing shows at most the first two 4 byte words (idx2 0 and 4). The
                // long listing in s2 shows every word.
                if (idx2 < 6) s1 += String.format(" %02X%02X%02X%02X",code[idx2],  code[idx2+1],  code[idx2+2],  code[idx2+3]);
                            s2 += String.format(" %02X%02X%02X%02X",code[idx2],  code[idx2+1],  code[idx2+2],  code[idx2+3]);

                idx2 += 4;
            }
            
            // Drops the leading space that every format call adds. bL is never zero here, so the
            // string is never empty.
            s1 = s1.substring(1);
            s2 = s2.substring(1);
            
            return(new DVCode(code,s1,
                              String.format("%s\n Align Code............. %s\n Length of Code......... %04X",description,s2,bL)));
        }
        
        public BigInteger  getLength() {return(BigInteger.ZERO);}
        public BigInteger  getAlign()  {return(cExt ? BI_2 : BI_4);}
        
        public int[]  getPosParmMinMax() {
            
            int[] minMax = {1,1};
            
            return(minMax);
        }
        
        public String[]  getKeyWordList() {
            
            String[] keys = {"BRCOND"};
            return(keys);
        }
        
    }
	
//	---- OpCodeProcessor for register save area ---------------------------------------
	
	public class RegSaveArea extends DVOpCodeProcessor {
	    
	    private final String description;
	    
        public RegSaveArea(String desc) {
            
            description = desc;
        }
        
        public DVCode generateCode(DVStatements.Statement stmt) {
            
            Long reg;
            
            // Register 0 is excluded by destRegExclList, so no save area is produced for x0.
            if ((reg = DVUtil.getRegister(stmt,regFileNoBits,destRegExclList,0)) == null) return(null);
            
            if (!regUpdateFlags[reg.intValue()]) 
                return(new DVCode(null,null,
                                  String.format(description + "\n Register Save Area skipped for register [%d] " +
                                                "due to register not being updated",reg)));
            
            // A zeroed slot of xLen/8 bytes is emitted only if the register was written since the
            // flags were last cleared.
            return(new DVCode(new byte[xLen>>3],
                              (xLen >> 3 == 4) ? "00000000" : "00000000 00000000",
                              String.format(description + "\n Register Save Area for register [%d] " +
                                            "due to register being updated",reg)));
        }
        
        public BigInteger  getLength() {return(BigInteger.valueOf(0));}
        public BigInteger  getAlign()  {return(BigInteger.valueOf(xLen>>3));}
        
        public int[]  getPosParmMinMax() {
            
            int[] minMax = {1,1};
            
            return(minMax);
        }
	    
	}
	
//	---- OpCodeProcessor for float register save area ---------------------------------------
	
	public class FloatRegSaveArea extends DVOpCodeProcessor {
	    
	    private final String description;
	    
        public FloatRegSaveArea(String desc) {
            
            description = desc;
        }
        
        public DVCode generateCode(DVStatements.Statement stmt) {
            
            Long reg;
            
            if ((reg = DVUtil.getRegister(stmt,regFileNoBits,destRegExclList,0)) == null) return(null);
            
            // Float register flags are kept at index 32 + reg.
            if (!regUpdateFlags[32+reg.intValue()]) 
                return(new DVCode(null,null,
                                  String.format("Float Register Save Area skipped for register [%d] due to register not being updated",reg)));
            
            // The slot size follows abiFLen. The listing assumes 4 or 8 bytes.
            return(new DVCode(new byte[abiFLen>>3],
                    (abiFLen >> 3 == 4) ? "00000000" : "00000000 00000000",
                            String.format(description + "\n Float Register Save Area for register [%d] due to register being updated",reg)));
        }
        
        public BigInteger  getLength() {return(BigInteger.valueOf(0));}
        public BigInteger  getAlign()  {return(BigInteger.valueOf(abiFLen>>3));}
        
        public int[]  getPosParmMinMax() {
            
            int[] minMax = {1,1};
            
            return(minMax);
        }
	    
	}
	
	
//	---- No Parm Format -----------------------------------------------------------------
	
	public class NPFormat extends DVOpCodeProcessor {
	    
	    private final long      mask;
	    private final String    description;

	    private final Long      maskC;
	    private final String    descriptionC;
	    
        public NPFormat(long mask, String desc) {
            
            this.mask        = mask;
            this.description = desc;
            this.maskC       = null;
            this.descriptionC= null;
        }
        
        public NPFormat(long mask, String desc, Long maskC, String descC) {
            
            this.mask        = mask;
            this.description = desc;
            this.maskC       = maskC;
            this.descriptionC= descC;
        }
        
        public DVCode generateCode(DVStatements.Statement stmt) {
            
           // maskC is used only while C extension use is active. Otherwise the 4 byte form is
           // emitted.
           if (useCExtension && maskC != null)
               return(new DVCode(convertLongToShortCode(maskC),
                                 String.format("%02X%02X",(maskC)&0xff,maskC>>8&0xff),
                                 String.format("%s\n Machine Instruction.... %04X [BIG ENDIAN]",
                                               stmt.getOpCode() + " -> C." + stmt.getOpCode() + " " + descriptionC,maskC)));
            
          return(new DVCode(convertLongToCode(mask),
                            String.format("%02X%02X%02X%02X",(mask)&0xff,mask>>8&0xff,mask>>16&0xff,mask>>24&0xff),
                            String.format("%s\n Machine Instruction.... %08X [BIG ENDIAN]",
                                           stmt.getOpCode() + " " + description,mask)));
        }
	    
        public BigInteger  getLength() {return(BI_4);}
        public BigInteger  getAlign()  {return(BI_4);}
	}

//	---- R-Format ---------------------------------------------------------------------
	
	public class RFormat extends DVOpCodeProcessor {
	    
	    private final long       mask;
	    private final RFormatType formatType;
	    private final boolean    floatDestReg;
        private final String     description;  

        public RFormat(long op, long f3, long f7, String desc) {
            
            // Places funct7 in bits 25..31 and funct3 in bits 12..14 with the opcode in bits 0..6.
            // Register fields are OR'ed in later.
            this.mask         = f7<<25 | f3<<12 | op;
            this.formatType   = RFormatType.NORMAL;
            this.floatDestReg = false;
            this.description  = desc;
        }
        
        public RFormat(long op, long f3, long f7, boolean floatDR, String desc) {
            
            this.mask         = f7<<25 | f3<<12 | op;
            this.formatType   = RFormatType.NORMAL;
            this.floatDestReg = floatDR;
            this.description  = desc;
        }
        
        public RFormat(long op, long f7, boolean floatDR, String desc) {
            
            this.mask         = f7<<25 | op;
            this.formatType   = RFormatType.RM;
            this.floatDestReg = floatDR;
            this.description  = desc;
        }
        
        public RFormat(long op, long f3, long f7, RFormatType ft, String desc) {
            
           // For this format, f3 is a constant rs2 value in bits 20..24, because funct3 carries
           // the rounding mode.
           if (ft == RFormatType.CONST_SRC2REG_RM) 
               this.mask     = f7<<25 | f3<<20  | op;
           else
               this.mask     = f7<<25 | f3<<12 | op;
               
           this.formatType   = ft;
           this.floatDestReg = false;
           this.description  = desc;
        }
        
        
        public RFormat(long op, long f3, long f7, boolean floatDR, RFormatType ft, String desc) {
            
           if (ft == RFormatType.CONST_SRC2REG_RM) 
               this.mask     = f7<<25 | f3<<20  | op;
           else
               this.mask     = f7<<25 | f3<<12 | op;
               
           this.formatType   = ft;
           this.floatDestReg = floatDR;
           this.description  = desc;
        }
        
        public RFormat(long op, long r2, long f3, long f7, String desc) {
            
            // Here r2 lands in bits 12..14 and f3 in bits 20..24, unlike the constructor below
            // that puts r2 at bit 20.
            this.mask         = f7<<25 | f3<<20 | r2<<12 | op;
            this.formatType   = RFormatType.CONST_SRC2REG;
            this.floatDestReg = false;
            this.description  = desc;
        }
        
         public RFormat(long op, long r2, long f3, long f7, boolean floatDR, String desc) {
            
            this.mask         = f7<<25 | r2<<20 | f3<<12 | op;
            this.formatType   = RFormatType.CONST_SRC2REG;
            this.floatDestReg = floatDR;
            this.description  = desc;
        }
        
	    public DVCode generateCode(DVStatements.Statement stmt) {
	        
	        Long d,s ;
	        Long s2  = 0l;
            
            if (formatType == RFormatType.ZERO_DESTREG_OK) {
            	
            	if ((d = DVUtil.getRegister(stmt,regFileNoBits,0)) == null) return(null);
            }
            else if (formatType == RFormatType.ZERO_DESTREG) 
                d = 0l;
            else 
                if ((d = DVUtil.getRegister(stmt,regFileNoBits,destRegExclList,0)) == null) return(null);

            // Float destination registers are recorded in slots 32..63 and integer registers in
            // 0..31. The save area processors read these flags, so clearing the flags resets what
            // they emit.
            if (regUpdateFlags != null) regUpdateFlags[d.intValue() + (floatDestReg ? 32 : 0)] = true;
	        
	        // Three parameters mean explicit rd, rs1 and rs2. Formats whose rs2 or rd field is
	        // part of the opcode allow only two parameters.
	        if (stmt.getOpCodeParm().getPositionalParmListSize() > 2) {
	              if (formatType == RFormatType.CONST_SRC2REG || 
	            		  formatType == RFormatType.CONST_SRC2REG_RM)
	                return(stmt.putErrorNoCode("Reg2 is used as opCode extension for this opCode - only two positional parameters are allowed"));
	              else if (formatType == RFormatType.ZERO_DESTREG)
	                  return(stmt.putErrorNoCode("RegD is used as opCode extension for this opCode - only two positional parameters are allowed"));
 	        	if ((s = DVUtil.getRegister(stmt, regFileNoBits, 1)) == null) return(null);
	            if ((s2 = DVUtil.getRegister(stmt, regFileNoBits, 2)) == null) return(null);
	        }
	        else {
	        	if (formatType == RFormatType.FBOOLEAN)
	        	       return(stmt.putErrorNoCode("For floating boolean opCodes three register parameters are required"));
	        	else if (formatType == RFormatType.CONST_SRC2REG ||
	                     formatType == RFormatType.CONST_SRC2REG_RM) {
	        	    if ((s = DVUtil.getRegister(stmt, regFileNoBits, 1)) == null) return(null);
	            }
	            else if (formatType == RFormatType.ZERO_DESTREG) {
	            	// For ZERO_DESTREG, rd is fixed at 0, so the two parameters shift down to
	            	// source 1 and source 2.
	            	if ((s = DVUtil.getRegister(stmt, regFileNoBits, 0)) == null) return(null);
	            	if ((s2 = DVUtil.getRegister(stmt, regFileNoBits, 1)) == null) return(null);
	            }
	        	else {
	        		// With two parameters in the NORMAL and RM formats, the destination register
	        		// is also used as source 1.
	        		s = d;
	                if ((s2 = DVUtil.getRegister(stmt, regFileNoBits, 1)) == null) return(null);
	            }
	        }
	        
	        Long r = null;
	        
	        if (formatType == RFormatType.RM ||
	        	formatType == RFormatType.CONST_SRC2REG_RM) {
	        	
	          if ((r=DVUtil.getAbsoluteKeyWordValue(stmt,0,"RM",validRM,7l)) == null)	
	            return(null);
	        }
	        	
	        // A compressed encoding is tried first, and the full 4 byte form is the fallback when
	        // cRFormat returns null.
	        if (useCExtension) {
	            
	            DVCode cCode = cRFormat(stmt,d,s,s2);
	            if (cCode != null) return(cCode);
	        }
	        
	        // The RM value replaces funct3 in bits 12..14. Constructors that take RM leave bits
	        // 12..14 of the mask clear, except CONST_SRC2REG_RM, which puts f3 at bit 20 (the rs2
	        // field) as a constant.
	        long instr = mask | (r!= null ? r.longValue()<<12 : 0) | s2 << 20 | s << 15 | d << 7;
	        
	        return(new DVCode(convertLongToCode(instr),
	                          String.format("%02X%02X%02X%02X",(instr)&0xff,instr>>8&0xff,instr>>16&0xff,instr>>24&0xff),
	                          String.format("%s\n Machine Instruction....... %08X [BIG ENDIAN]\n" + 
	                                        (formatType == RFormatType.ZERO_DESTREG ? "" : String.format(" Destination Register...... %2d\n",d)) +
	                                        ((formatType == RFormatType.CONST_SRC2REG || 
	                                        	formatType == RFormatType.CONST_SRC2REG_RM) ? "" : String.format(" Source 2    Register...... %2d\n",s2)) +
	                                        " Source 1    Register...... %2d\n" +
	                                        ((r!=null) ? String.format(" Round Mode................ %3s",Long.toString(r,2)) : ""),
	                                        description,instr,s)));
	    }
	    /**
	     * With the C extension, the length and alignment are 2, since the instruction may be
	     * emitted as a 2 byte compressed instruction.
	     */
	    public BigInteger  getLength() {return(cExt ? BI_2 : BI_4);}
	    public BigInteger  getAlign()  {return(cExt ? BI_2 : BI_4);}
	    
	    public int[]  getPosParmMinMax() {
	        
	        int[] minMax = {2,3};
	        
	        return(minMax);
	    }
	    
        public String[]  getKeyWordList() {
            
            String[] keys = {"RM"};
            return(keys);
        }
        
        /**
         * RM values 5 and 6 are not accepted.
         */
        private final long[]     validRM={0,1,2,3,4,7};
        
	}


}
