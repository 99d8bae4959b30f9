/*
 * Static helpers shared by statements: constants for section types, section indexes, attributes,
 * and symbol binding and type values, plus checks that accept only a subset of them. Operand
 * extractors read a positional parameter, a sub-parameter or a key-word parameter from a
 * Statement's opcode parameters and check its token type and range. On a problem they record it
 * through the statement's putError and return null, false or -1 so the caller can stop. Encoding
 * helpers write integers or byte arrays into a caller-owned code buffer at a pointer and return
 * the advanced pointer, so calls chain by passing each result to the next call. The remaining
 * methods format bytes and integers as hex or binary text, escape and unescape string literals,
 * format exception traces and expand a trailing numeric range in a name into a list of names.
 */
package framework;

import java.math.BigInteger;
import java.net.URL;
import java.util.ArrayList;
import java.util.EnumSet;

import framework.DVExpression.ExprToken;
import framework.DVExpression.TokenType;
import framework.DVOpCodeParm.KeyWordParm;
import framework.DVStatements.Base;
import framework.DVStatements.Statement;

public class DVUtil {

	/************************************************************************
	 * 				Type definitions and enums								*
	 ************************************************************************/
	
	/*
	 * Enum for Immediate types
	 */
	public static enum ImmType {INTEGER, BASEDSP, PCREL, EXTERNAL};
	
	/*
	 * Enum for Array endianness 
	 */
	public enum Endianness {BIG, LITTLE, UNDEFINED};

	/************************************************************************
	 * 				Constant definitions									*
	 ************************************************************************/

	/************************************************************************
	 * Size limits for integers												*
	 ************************************************************************/
	
	//******** definitions
	public static final BigInteger max32BitUnsigned =    BigInteger.valueOf(0xffffffffL);
	public static final BigInteger max32BitSigned =      BigInteger.valueOf(0x7fffffff);
	/**
	 * The literal -0x80000000 is already the int -2147483648, which valueOf widens to long
	 * unchanged.
	 */
	public static final BigInteger min32BitSigned =      BigInteger.valueOf(-0x80000000);

	/**
	 * 2^64-1 exceeds the range of long, so unlike the other bounds this one is parsed from a hex
	 * string rather than built with BigInteger.valueOf.
	 */
	public static final BigInteger max64BitUnsigned =    new BigInteger("ffffffffffffffff", 16);
	public static final BigInteger max64BitSigned =      BigInteger.valueOf(0x7fffffffffffffffL);
	public static final BigInteger min64BitSigned =      BigInteger.valueOf(-0x8000000000000000L);
	
	/************************************************************************
	 * 		Reserved section names											*
	 ************************************************************************/
	public static final String sectionReservedNames[] = new String[] {".dynamic", ".dynstr", ".dynsym",
			".hash", ".shstrtab", ".strtab", ".symtab"};
	
	/************************************************************************
	 * 		Section type constants											*
	 ************************************************************************/
	public static final BigInteger sectionTypeNull = BigInteger.valueOf(0);
	/**
	 * Of these type values, verifySectionType accepts only Progbits (1), Note (7) and Nobits (8).
	 */
	public static final BigInteger sectionTypeProgbits = BigInteger.valueOf(1);
	public static final BigInteger sectionTypeSymtab = BigInteger.valueOf(2);
	public static final BigInteger sectionTypeStrtab = BigInteger.valueOf(3);
	public static final BigInteger sectionTypeRela = BigInteger.valueOf(4);
	public static final BigInteger sectionTypeHash = BigInteger.valueOf(5);
	public static final BigInteger sectionTypeDynamic = BigInteger.valueOf(6);
	public static final BigInteger sectionTypeNote = BigInteger.valueOf(7);
	public static final BigInteger sectionTypeNobits = BigInteger.valueOf(8);
	public static final BigInteger sectionTypeRel = BigInteger.valueOf(9);
	public static final BigInteger sectionTypeShlib = BigInteger.valueOf(10);
	public static final BigInteger sectionTypeDynsym = BigInteger.valueOf(11);
	/**
	 * Low/high pairs bounding processor-, user- and OS-specific type ranges; the 32 and 64
	 * variants share the processor bounds 0x70000000 to 0x7fffffff.
	 */
	public static final BigInteger specialSectionType32Loproc = BigInteger.valueOf(0x70000000);
	public static final BigInteger specialSectionType32Hiproc = BigInteger.valueOf(0x7fffffff);
	/**
	 * The L suffix matters: without it 0x80000000 and 0xffffffff would be negative int literals
	 * and valueOf would yield -2147483648 and -1.
	 */
	public static final BigInteger specialSectionType32Louser = BigInteger.valueOf(0x80000000L);
	public static final BigInteger specialSectionType32Hiuser = BigInteger.valueOf(0xffffffffL);
	public static final BigInteger specialSectionType64Loos = BigInteger.valueOf(0x60000000);
	public static final BigInteger specialSectionType64Hios = BigInteger.valueOf(0x6fffffff);
	public static final BigInteger specialSectionType64Loproc = BigInteger.valueOf(0x70000000);
	public static final BigInteger specialSectionType64Hiproc = BigInteger.valueOf(0x7fffffff);


	/************************************************************************
	 * 		Special section index constants									*
	 ************************************************************************/

	public static final BigInteger specialSectionIndexUndefined = BigInteger.valueOf(0);
	/**
	 * LoReserve and LoProc both equal 0xff00, so the processor range begins where the reserved
	 * range begins.
	 */
	public static final BigInteger specialSectionIndexLoReserve = BigInteger.valueOf(0xff00);
	public static final BigInteger specialSectionIndexLoProc = BigInteger.valueOf(0xff00);
	public static final BigInteger specialSectionIndexHiProc = BigInteger.valueOf(0xff1f);
	public static final BigInteger specialSectionIndexAbsolute = BigInteger.valueOf(0xfff1);
	public static final BigInteger specialSectionIndexCommon = BigInteger.valueOf(0xfff2);
	public static final BigInteger specialSectionIndexHiReserve = BigInteger.valueOf(0xffff);

	/************************************************************************
	 * 		Section attribute constants										*
	 ************************************************************************/

	public static final BigInteger sectionAttributeWrite = BigInteger.valueOf(1);
	public static final BigInteger sectionAttributeAlloc = BigInteger.valueOf(2);
	public static final BigInteger sectionAttributeExec = BigInteger.valueOf(4);
	/**
	 * The mask is Write|Alloc|Exec (1|2|4 = 7); verifySectionAttribute rejects any bit outside it.
	 */
	public static final BigInteger sectionAttributeMask = BigInteger.valueOf(7);

	/************************************************************************
	 * 		Symbol binding constants										*
	 ************************************************************************/

	public static final BigInteger symbolBindLocal = BigInteger.valueOf(0);
	public static final BigInteger symbolBindGlobal = BigInteger.valueOf(1);
	public static final BigInteger symbolBindWeak = BigInteger.valueOf(2);
	/**
	 * Values 10 to 15 bound reserved ranges; the verify methods below accept only Global, plus
	 * Weak for external symbols, and never Local.
	 */
	public static final BigInteger symbolBindLoos = BigInteger.valueOf(10);
	public static final BigInteger symbolBindHios = BigInteger.valueOf(12);
	public static final BigInteger symbolBindLoproc = BigInteger.valueOf(13);
	public static final BigInteger symbolBindHiproc = BigInteger.valueOf(15);

	/************************************************************************
	 * 		Symbol type constants										*
	 ************************************************************************/

	public static final BigInteger symbolTypeNoType = BigInteger.valueOf(0);
	public static final BigInteger symbolTypeObject = BigInteger.valueOf(1);
	public static final BigInteger symbolTypeFunc = BigInteger.valueOf(2);
	public static final BigInteger symbolTypeSection = BigInteger.valueOf(3);
	public static final BigInteger symbolTypeFile = BigInteger.valueOf(4);
	/**
	 * Values 10 to 15 bound reserved ranges; verifySymbolType accepts only NoType, Object and
	 * Func.
	 */
	public static final BigInteger symbolTypeLoos = BigInteger.valueOf(10);
	public static final BigInteger symbolTypeHios = BigInteger.valueOf(12);
	public static final BigInteger symbolTypeLoproc = BigInteger.valueOf(13);
	public static final BigInteger symbolTypeHiproc = BigInteger.valueOf(15);

	/************************************************************************
	 * 				General Methods											*
	 ************************************************************************/

	/************************************************************************
	 * 				Type verification methods								*
	 ************************************************************************/
	
	public static boolean checkBoolean(ExprToken token) {
		// Returns false only for an ABSOLUTE token whose value is 0 or 1; any other token type, or
		// an ABSOLUTE with another value such as 2, returns true.
		if (token.type == TokenType.ABSOLUTE) {
			if (token.intConstant.equals(BigInteger.ZERO) ||
					token.intConstant.equals(BigInteger.ONE))
				return false;
		}
		return true;
	}

	public static boolean verifySectionName(Statement stmt, String name) {
		// The prefix test covers every relocation-style name, so both .rel.text and .rela.text are
		// refused before the exact-match list is scanned.
		if (name.startsWith(".rel"))
			return stmt.putErrorFalse("Section names starting with [.rel] are reserved");;
		// The match is exact and case-sensitive, so a name such as .SYMTAB is not caught by this
		// list.
		for (String s : sectionReservedNames)
			if (s.equals(name)) return stmt.putErrorFalse("Section name ["+name+"] is reserved");
		return true;
	}
	
	public static boolean verifySectionType(BigInteger type) {
		if (type.equals(DVUtil.sectionTypeProgbits) ||
		    type.equals(DVUtil.sectionTypeNote) ||
			type.equals(DVUtil.sectionTypeNobits))
			return true;
		else
			return false;
	}
	
	public static boolean verifySectionAttribute(BigInteger attr) {
		// An attribute passes when ANDing it with the mask leaves it unchanged: 5 (Write|Exec)
		// passes, while 8 gives 0 and fails; a negative value also fails because its AND with 7 is
		// non-negative.
		return attr.and(sectionAttributeMask).equals(attr);
	}

	public static boolean verifyExternalSymbolBind(BigInteger bind) {
		return bind.equals(symbolBindGlobal) || bind.equals(symbolBindWeak);
	}

	public static boolean verifyExportedSymbolBind(BigInteger bind) {
		// Exported symbols must be Global; Weak is accepted only by the external check above.
		return bind.equals(symbolBindGlobal);
	}
	
	public static boolean verifySymbolType(BigInteger type) {
		return type.equals(symbolTypeNoType) || type.equals(symbolTypeObject) || type.equals(symbolTypeFunc) ;
	}
	
	/************************************************************************
	 * 	Methods to format an exception or error with its stack trace		*
	 ************************************************************************/

	public static String formatException(String preamble, Exception E) {
		// The text is the preamble, the exception's toString, then one line per stack frame in the
		// order getStackTrace returns them, innermost first.
		String errorText = preamble + "\n" + E.toString();
		for (StackTraceElement S : E.getStackTrace())
			errorText += "\n" + S.toString();
		return errorText;
	}
	
	public static String formatError(String preamble, Error E) {
		// Same layout as formatException, for Error instances.
		String errorText = preamble + "\n" + E.toString();
		for (StackTraceElement S : E.getStackTrace())
			errorText += "\n" + S.toString();
		return errorText;
	}
	
	/************************************************************************
	 *			Test to see if the class is part of a .jar file				*
	 *   	This is done by checking the source of the .class resource		*
	 ************************************************************************/
	public static boolean isClassInJar(Class<?> clazz) {
		// For framework.DVUtil this builds /framework/DVUtil.class; the leading slash makes
		// getResource resolve from the classpath root rather than relative to the class's package.
		String c = '/' + clazz.getName().replace('.', '/') + ".class";
        // A class loaded from a jar yields a URL beginning jar:file:, while one loaded from a
        // directory begins with file:.
        return clazz.getResource(c).toString().startsWith("jar:file:");
	}
	
	/************************************************************************
	 *			Get the location of the root of the class being executed	*
	 ************************************************************************/
	public static URL getClassLocation(Class<?> clazz) {
		// Returns the code source location, which is the jar file or the root directory of the
		// class tree, not the class file itself.
		return clazz.getProtectionDomain().getCodeSource().getLocation();
	}

	/************************************************************************
   	 *                Code modification methods								*
	 ************************************************************************/

	/*
	 * This method checks to ensure that text length has not exceeded the code 
	 * allocation
	 */
	public static boolean verifyOverflow(byte[] code, int codePtr) {
		// Returns true once codePtr has reached or passed code.length, e.g. length 8 with codePtr
		// 8. When codePtr is short of the end it returns false, except when exactly one byte
		// remains (length 8, codePtr 7) and code[0] is zero.
		if (code.length > codePtr) {
			if (code.length == codePtr + 1) {
				if (code[0] == 0) {
					return true;
				}
			}
			return false;
		}
		return true;
	}
	
	/**
	 * Writes the low 32 bits of n as four bytes at codePtr and returns codePtr + 4; the caller
	 * must leave four bytes of room or the array access throws. For n = 0x12345678, BIG gives 12
	 * 34 56 78 and any other endianness, UNDEFINED included, gives 78 56 34 12.
	 */
	public static int addIntegerToCode(byte[] code, int codePtr, int n, Endianness endian) {
		if (endian == Endianness.BIG) {
			code[codePtr] = (byte) ((n >> 24) & 0xff);
			code[codePtr+1] = (byte) ((n >> 16) & 0xff);
			code[codePtr+2] = (byte) ((n >> 8) & 0xff);
			code[codePtr+3] = (byte) (n & 0xff);
		}
		else {
			code[codePtr] = (byte) (n & 0xff);
			code[codePtr+1] = (byte) ((n >> 8) & 0xff);
			code[codePtr+2] = (byte) ((n >> 16) & 0xff);
			code[codePtr+3] = (byte) ((n >> 24) & 0xff);
		}
		return codePtr + 4;
	}
	
	/**
	 * Two-byte version: only the low 16 bits are kept, so 0x12345 is written as 23 45 for BIG or
	 * 45 23 otherwise, and the result is codePtr + 2.
	 */
	public static int addHalfIntegerToCode(byte[] code, int codePtr, int n, Endianness endian) {
		if (endian == Endianness.BIG) {
			code[codePtr] = (byte) ((n >> 8) & 0xff);
			code[codePtr+1] = (byte) (n & 0xff);
		}
		else {
			code[codePtr] = (byte) (n & 0xff);
			code[codePtr+1] = (byte) ((n >> 8) & 0xff);
		}
		return codePtr + 2;
	}

	/**
	 * Places newCode, a value stored most significant byte first, into a field of newLen bytes at
	 * codePtr in the requested byte order. It then repeats that field applyCount times and returns
	 * the pointer just past the last copy. Only LITTLE reverses the bytes; UNDEFINED is laid out
	 * like BIG.
	 */
	public static int addCode(byte[] code, int codePtr, byte[] newCode, int newLen, int applyCount, Endianness endian) {
		
		// A repeat count of 0 writes nothing and leaves the pointer unchanged.
		if (applyCount == 0) {
			return codePtr;
		}
		
		// Positive when the field is wider than the value, zero when they are equal, and negative
		// when the value has extra leading bytes to drop.
		int byteDiff = newLen - newCode.length;
		int fillChar; // filler byte
		
		// Handle the case where the client wants ot left justify the value in the instruction
		if (byteDiff > 0) {
			fillChar = 0;
			// Sign extension: a value whose first byte has its top bit set is padded with 0xFF,
			// otherwise with 0x00, so {0x80} in a 2-byte BIG field becomes FF 80.
			if (newCode[0] < 0) {
				fillChar = -1;
			}
			if (endian == Endianness.LITTLE) {
				// Add filler
				int lastFillLoc = codePtr + newLen - byteDiff;
				// In little-endian order the filler goes after the value: lastFillLoc equals
				// codePtr + newCode.length, so {0x12, 0x34} in a 4-byte field becomes 34 12 00 00.
				for (int i=0; i < byteDiff; i++)
					code[lastFillLoc+i] = (byte) fillChar;
				// add value
				int lastAddLoc = codePtr + newCode.length - 1;
				// Writes newCode in reverse, so its last, least significant byte lands at codePtr.
				for (int i=0; i < newCode.length; i++)
					code[lastAddLoc-i] = newCode[i];
			} else {
				// add filler
				for (int i=0; i < byteDiff; i++)
					code[codePtr+i] = (byte) fillChar;
				// add the value
				System.arraycopy(newCode, 0, code, codePtr+byteDiff, newCode.length );
			}
		} else if (byteDiff == 0) {
			// With equal sizes LITTLE reverses the bytes, while BIG and UNDEFINED copy them as
			// they are, since byteDiff is 0 here.
			if (endian == Endianness.LITTLE) {
				// add the value
				int lastAddLoc = codePtr + newLen - 1;
				for (int i=0; i < newLen; i++)
					code[lastAddLoc-i] = newCode[i];				
			} else
				// add the value
				System.arraycopy(newCode, byteDiff, code, codePtr+byteDiff, newCode.length - byteDiff );
		} else { 
			// Handle the case where the client is attempting to right justify the value in the instruction
			byteDiff = - byteDiff;
			// Only the last newLen bytes of newCode are kept and the leading ones are discarded
			// whatever their value; e.g. BigInteger 255 gives {0x00, 0xFF} and a 1-byte field
			// receives FF.
			if (endian == Endianness.LITTLE) {
				// add the value
				int lastAddLoc = codePtr + newLen + byteDiff - 1;
				// Starting at index byteDiff skips the dropped bytes; index byteDiff lands at
				// codePtr + newLen - 1 and the last byte lands at codePtr.
				for (int i=byteDiff; i < newCode.length; i++)
					code[lastAddLoc-i] = newCode[i];
			} else {
				System.arraycopy(newCode, byteDiff, code, codePtr, newLen );
			}		
		}

		// A count of 1, and any negative count, returns after the single write.
		if (applyCount < 2) 
			return codePtr+newLen;
		
		int newCodePtr = codePtr + newLen;
		for (int i=1; i < applyCount; i++ ) {
			// Each repeat copies the already-encoded field at codePtr, so the layout above runs
			// only once; applyCount 3 with newLen 2 fills six bytes and returns codePtr + 6.
			System.arraycopy(code, codePtr, code, newCodePtr, newLen);
			newCodePtr += newLen;
		}
		return newCodePtr;
	}

	/*
	 * Hex digit characters used by the conversion methods
	 */
	private static final byte[] hexConv = new byte[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 
									                   'C', 'D', 'E', 'F' };
	
	/*
	 * Thes method will generated displayable hex text from code.  The maxLen parameter can be used to indicate
	 * the number of bytes of generated text.  If code.length > maxLen  then the output width is truncated,
	 * otherwise the output is padded with leading zeros
	 */
	public static String convertCodeToHex(byte[] code, int maxLen, boolean bigEndian) {
	
		// Output is always exactly maxLen*2 characters: when code is longer only its last maxLen
		// bytes are shown, and when it is shorter the missing bytes appear as 00 pairs.
		byte[] s = new byte[maxLen*2];
		int start = Math.max(code.length - maxLen, 0);
		int padLen = Math.max((maxLen - code.length)*2, 0);
		int i, j;
		
		if (bigEndian) {
			// Big-endian puts the padding first, then the bytes in array order, so {0x12, 0x34}
			// with maxLen 3 gives 001234.
			for (j=0; j < padLen; j+=2 ) { s[j] = (byte) '0'; s[j+1] = (byte) '0'; }
			for (i=start; i < code.length; i++, j+=2) {
				 s[j] = hexConv[(code[i] >> 4) & 0x0f];
				 s[j+1] = hexConv[code[i] & 0x0f];
			}
		}
		else {
			// pad at the end, then write the bytes in reverse order
			for (j = s.length-2; j >= s.length - padLen; j-=2 ) { s[j] = (byte) '0'; s[j+1] = (byte) '0'; }
			// After the padding at the right end, j sits at the slot just before it and moves
			// leftwards, so the bytes come out reversed: {0x12, 0x34} with maxLen 3 gives 341200,
			// and {1,2,3,4} with maxLen 2 gives 0403.
			for (i=start; i < code.length; i++, j-=2) {
				 s[j] = hexConv[(code[i] >> 4) & 0x0f];
				 s[j+1] = hexConv[code[i] & 0x0f];
			}
		}
		return new String(s);
	}

	/**
	 * Shows a window of maxLen bytes starting at codePtr, and where the window runs past the end
	 * of code the missing bytes become 00 pairs. For code of length 5, codePtr 3 and maxLen 4,
	 * padCnt and byteCnt are both 2, so big-endian output is 0000 followed by code[3] and code[4].
	 */
	public static String convertCodeToHex(byte[] code, int codePtr, int maxLen, boolean bigEndian) {
		
		byte[] s = new byte[maxLen*2];
		int start = Math.min(code.length, codePtr);
		// codePtr must not exceed code.length: a larger value makes padCnt exceed maxLen, and the
		// padding loops then index outside s.
		int padCnt = Math.max(codePtr+maxLen-code.length, 0);
		int byteCnt = maxLen - padCnt;
		int i, j;
		
		if (bigEndian) {
			for (j=0; j < padCnt*2; j+=2 ) { s[j] = (byte) '0'; s[j+1] = (byte) '0'; }
			for (i=start; i < start+byteCnt; i++, j+=2) {
				 s[j] = hexConv[(code[i] >> 4) & 0x0f];
				 s[j+1] = hexConv[code[i] & 0x0f];
			}
		}
		else {
			// pad at the end, then write the bytes in reverse order
			for (j = s.length-2; j >= s.length - padCnt*2; j-=2 ) { s[j] = (byte) '0'; s[j+1] = (byte) '0'; }
			// As in the other overload, little-endian output writes the bytes right to left, in
			// front of the trailing padding.
			for (i=start; i < start+byteCnt; i++, j-=2) {
				 s[j] = hexConv[(code[i] >> 4) & 0x0f];
				 s[j+1] = hexConv[code[i] & 0x0f];
			}
		}
		return new String(s);
	}
	
	/*
	 * This method produces a string of hex values of an array without any length args - used for debugging
	 */
	public static String convertCodeToHexPlain(byte[] code) {
		return convertCodeToHexPlain(code, code.length);
	}
	
	public static String convertCodeToHexPlain(byte[] code, int maxLen) {
		// maxLen is clipped to the array length, so no padding is ever added; each byte appears in
		// array order as two uppercase digits.
		maxLen = Math.min(maxLen, code.length);
		byte[] s = new byte[maxLen*2];
		int i, j;
		
		for (i=0, j=0; i < maxLen; i++) {
			 // The & 0x0f after the shift strips the sign extension of negative bytes, so 0xF3
			 // yields F and then 3.
			 s[j++] = hexConv[(code[i] >> 4) & 0x0f];
			 s[j++] = hexConv[code[i] & 0x0f];
		}
		return new String(s);
	}
	
	public static String formatHex(int value, int size) {
		// Going through BigInteger lets negative ints get the same F padding as other negative
		// values.
		return formatHex(BigInteger.valueOf(value), size);
	}
	
	/*
	 * This method formats a big integer to a hex string of a specific length
	 */
	public static String formatHex(BigInteger value, int len) {
		// A null value yields len spaces, which keeps the columns aligned.
		if (value == null)
			return String.format("%"+Integer.toString(len)+"s","");
		// toByteArray gives a minimal two's complement form that may carry an extra sign byte, so
		// 255 becomes 00FF and -1 becomes FF; the string length is always even.
		String line = convertCodeToHexPlain(value.toByteArray());
		int diff = len - line.length();
		if (diff == 0)
			return line;
		// Negative values widen with F so the digits still read as two's complement: -1 in 4
		// columns becomes FFFF.
		char padChar = '0';
		if (value.compareTo(BigInteger.ZERO) < 0)
			padChar = 'F';
		if (diff > 0) {
			// e.g. 255 with len 6 gives 0000FF.
			for (int i=0; i < diff; i++)
				line = padChar + line;
			return line;
		}
		// Now here we need to check to see if we are simply removing leading zeros, or if
		// the value is truly too wide for the field.  If it is too wide we only show the 
		// left most digits.
		diff = - diff;
		// When the text is too long, leading pairs made only of padding are dropped two digits at
		// a time. The first pair holding a significant digit ends the trimming, and everything
		// from there is returned even if it is wider than len. 255 with len 2 gives FF, while
		// 0x12345 (012345) with len 4 comes back as 012345.
		for (int i=0; i < diff; i+=2)
			if (line.charAt(i) != padChar ||
				line.charAt(i+1) != padChar)
				return line.substring(i);
		// Reached only when every pair within diff was padding; an odd diff trims one more digit,
		// e.g. 00FF with len 3 gives 0FF.
		return line.substring(diff);

	}
	
	/**
	 * Builds len characters from bit 0 upwards, prepending each one, so the leftmost character is
	 * bit len-1; a clear mask bit shows '.' instead of the bit. Word 5 with len 4 and mask 0xD
	 * gives 01.1.
	 */
	public static String formatBinary(int word, int len, int mask) {
		String s = "";
		for (int i=0; i < len; i++) {
			if ((mask & 0x1) == 0x1)
				s = ((word & 0x1) == 1?"1":"0") + s;
			else
				s = "." + s;
			// This is an arithmetic shift, so a negative word keeps supplying 1 bits beyond bit
			// 31.
			word = word >> 1;
			mask = mask >> 1;
		}
		return s;
	}
	
	/*
	 * This method takes a statement and checks a parameter to determine if it is a valid register.
	 * If so it returns the register number, or null.
	 */
	public static Long getRegister(Statement stmt, int numBits, int parmNum) {
		return getRegister(stmt, numBits, null, parmNum, null);
	}

	public static Long getRegister(Statement stmt, int numBits, BigInteger[] disallowed, int parmNum) {
		return getRegister(stmt, numBits, disallowed, parmNum, null);
	}

	public static Long getRegister(Statement stmt, int numBits, int parmNum, Integer subParm) {
		return getRegister(stmt, numBits, null, parmNum, subParm);
	}

	/**
	 * Accepts the value only if it is ABSOLUTE, lies between 0 and 2^numBits-1 and is not in
	 * disallowed; each failure records one error and returns null.
	 */
	public static Long getRegister(Statement stmt, int numBits, BigInteger[] disallowed, int parmNum, Integer subParm) {
		ExprToken exprToken;
		// A null subParm selects the positional parameter; otherwise the value comes from entry
		// subParm of parameter parmNum's sub-parameter list.
		if (subParm == null)
			exprToken = stmt.getOpCodeParm().getPositionalParameterValue(parmNum);
		else
			exprToken = stmt.getOpCodeParm().getSubParmList(parmNum)[subParm].getSubParmValue();
		if (exprToken.getType() != TokenType.ABSOLUTE) {
			// Messages number operands and sub-parms from 1, hence the +1.
			if (subParm == null)
				stmt.putError("Register value for operand [%d] resolves to [%s] - must resolve to ABSOLUTE", parmNum + 1, exprToken.getType().name());
			else
				stmt.putError("Register value for operand [%d], sub-parm [%d] resolves to [%s] - must resolve to ABSOLUTE", parmNum + 1, subParm + 1, exprToken.getType().name());
			return null;
		}
		BigInteger value = exprToken.getIntConstant();
		// bitLength excludes the sign, so with numBits 5 the value 31 (5 bits) passes and 32 (6
		// bits) fails, matching the 0-31 range shown in the message.
		if (value.compareTo(BigInteger.ZERO) < 0 ||
			value.bitLength() > numBits) {
			if (subParm == null)
				stmt.putError("Register value [%s] for operand [%d] is out of range [0-%d]", value.toString(), parmNum+1, (1 << numBits) - 1);
			else
				stmt.putError("Register value [%s] for operand [%d], sub-parm [%d] is out of range [0-%d]", value.toString(), parmNum+1, subParm + 1, (1 << numBits) - 1);
			return null;
		}
		// disallowed may be null; a value equal to any of its entries is rejected.
		if (disallowed != null) {
			for (int i=0; i < disallowed.length; i++)
				if (value.equals(disallowed[i])) {
					if (subParm == null)
						stmt.putError("Register value [%s] for operand [%d] is invalid", value.toString(), parmNum+1);
					else
						stmt.putError("Register value [%s] for operand [%d], sub-parm [%d] is invalid", value.toString(), parmNum+1, subParm+1);
					return null;
				}
		}
		return value.longValue();
	}
	
	/*
	 * This method takes a statement and extracts an immediate from a parameter.
	 */
	
	public static DVImmediateOperand getImmediate(Statement stmt, int parmNum, Integer subParmNum, int numBits, boolean signed, EnumSet<ImmType> allowed) {
		return getImmediate(stmt, parmNum, subParmNum, "Immediate", numBits, signed, allowed);
	}
	
	public static DVImmediateOperand getImmediate(Statement stmt, int parmNum, int numBits, boolean signed, EnumSet<ImmType> allowed) {
		return getImmediate(stmt, parmNum, null, "Immediate", numBits, signed, allowed);
	}
	
	public static DVImmediateOperand getImmediate(Statement stmt, int parmNum, String parmName, int numBits, boolean signed, EnumSet<ImmType> allowed) {
		return getImmediate(stmt, parmNum, null, parmName, numBits, signed, allowed);
	}
	
	/**
	 * Resolves an operand to one of the forms in allowed, trying them in a fixed order: plain
	 * integer, external reference, section offset through a base register, section offset as
	 * PC-relative, then explicit base displacement. Each integer form is width-checked by
	 * verifyImmediate. The first matching form decides, and a token that fits no allowed form
	 * records one error.
	 */
	public static DVImmediateOperand getImmediate(Statement stmt, int parmNum, Integer subParmNum, String parmName, int numBits, boolean signed, EnumSet<ImmType> allowed) {
		ExprToken exprToken;
		if (subParmNum == null)
			exprToken = stmt.getOpCodeParm().getPositionalParameterValue(parmNum);
		else
			exprToken = stmt.getOpCodeParm().getSubParmList(parmNum)[subParmNum].getSubParmValue();
		// A missing parameter is reported here instead of failing on the null token below.
		if (exprToken == null) {
			stmt.putError("Immediate at positional parameter [%d] is missing\n", parmNum+1);
			return null;
		}
		// ABSOLUTE and DISPLACEMENT tokens are both encoded as their plain integer value.
		if ((exprToken.getType() == TokenType.ABSOLUTE ||
			 exprToken.getType() == TokenType.DISPLACEMENT) &&
			allowed.contains(ImmType.INTEGER)) {
			BigInteger v = exprToken.getIntConstant();
			if (verifyImmediate(stmt, parmName, v, numBits, signed, exprToken.getType()) == null)
				return null;
			return new DVImmediateOperand(ImmType.INTEGER, v, null, null, null);
		}
		// External values, and offsets carrying a qualifier, are returned with the token attached
		// and without a width check.
		if ((exprToken.getType() == TokenType.EXTERNAL_VALUE ||
			 (exprToken.getType() == TokenType.OFFSET && exprToken.qualifier != null)) &&
			allowed.contains(ImmType.EXTERNAL)) {
				return new DVImmediateOperand(ImmType.EXTERNAL, exprToken.intConstant, null, null, exprToken);
		}
		// An unqualified OFFSET lands here, as does a qualified one when EXTERNAL is not allowed.
		// BASEDSP is tried before PCREL, so when both are allowed a missing base is an error and
		// the PC-relative form is never tried.
		if (exprToken.getType() == TokenType.OFFSET) {
			if (allowed.contains(ImmType.BASEDSP)) {
				Base base = stmt.getBase(exprToken.getOffsetSection(), exprToken.getIntConstant(), false);
				if (base == null) {
					stmt.putError(parmName + ": Unable to locate base register for location [%s]\n",
						exprToken.getOffsetSection().getOwner().getSymbol().getName() + (exprToken.getIntConstant().compareTo(BigInteger.ZERO) >= 0?"+":"") +
						exprToken.getIntConstant().toString(16));
					return null;
				}
				// The displacement is the target offset minus the base's offset: a target at 0x120
				// with a base at 0x100 encodes 0x20 together with that base's register.
				BigInteger disp = exprToken.intConstant.subtract(base.offset);
				if (DVUtil.verifyImmediate(stmt, parmName, disp, numBits, signed, exprToken.getType()) == null)
					return null;
				return new DVImmediateOperand(ImmType.BASEDSP, disp, base.register.longValue(), exprToken.intConstant, null);
			}
			if (allowed.contains(ImmType.PCREL)) {
				// The PC-relative form works only within the statement's own section, since only
				// then do both offsets share an origin.
				if (!stmt.getOwnerSection().equals(exprToken.getOffsetSection())) {
					stmt.putError(parmName + ": immediate offset is outside current section and " +
							"cannot be used to form a PC relative offset");
					return null;
				}
				// This is the distance from the statement's own offset: a target at 0x40 from a
				// statement at 0x50 gives -0x10, and with signed false verifyImmediate records an
				// error for it.
				BigInteger disp = exprToken.getIntConstant().subtract(stmt.getOffset());
				if (DVUtil.verifyImmediate(stmt, parmName, disp, numBits, signed, exprToken.getType()) == null)
					return null;
				return new DVImmediateOperand(ImmType.PCREL, disp, null, exprToken.intConstant, null);
			}
		}
		// An explicit base reference names its base by ID, and the base's section must be the very
		// object the token refers to, since the comparison uses !=.
		if (exprToken.getType() == TokenType.BASE_DISPLACEMENT &&
			allowed.contains(ImmType.BASEDSP)) {
			Base base = stmt.getBase(exprToken.getBaseID());
			if (base == null) {
				stmt.putError(String.format(parmName + ": Unable to location Base with ID [%s]\n",exprToken.getBaseID()));
				return null;
			}
			if (base.getSection() != exprToken.getBaseSection()) {
				stmt.putError(String.format(parmName + ": Section/MMap mismatch between Base ID [%s] for location [%s]\n", base.getID(),
						exprToken.getBaseSection().getOwner().getSymbol().getName() + (exprToken.getIntConstant().compareTo(BigInteger.ZERO) >= 0?"+":"") +
						exprToken.getIntConstant().toString(16)));
				return null;
			}
			// e.g. a token offset of 0x208 with the base at 0x200 gives displacement 8.
			BigInteger disp = exprToken.getIntConstant().subtract(base.getOffset());
			if (DVUtil.verifyImmediate(stmt, parmName, disp, numBits, signed, exprToken.getType()) == null)
				return null;
			return new DVImmediateOperand(ImmType.BASEDSP, disp, base.getRegister().longValue(), exprToken.intConstant, null);
		}
		// Reached when the token type matches no form in allowed.
		stmt.putError(parmName + ": resolve to type [%s] and is not of valid type", exprToken.getType().name());
		return null;
	}
	
	/*
	 * This method checks to ensure that an immediate value will actually fit into the width of an instruction
	 */
	public static Long verifyImmediate(Statement stmt, String parmName, BigInteger v, int numBits, boolean signed, TokenType type) {
		// An unsigned field given a negative value records an error but does not return here; the
		// width test below still decides the result.
		if (!signed && v.compareTo(BigInteger.ZERO) < 0)
			stmt.putError(parmName + " is unsigned but value [%s] is negative", v.toString());
		// bitLength counts magnitude bits without the sign, so bitLength < numBits means the value
		// fits in numBits as two's complement: for numBits 8, the values -128 to 127 pass here.
		int bitLength = v.bitLength();
		if (bitLength < numBits)
			return v.longValue();
		// A non-negative ABSOLUTE may also use the top bit, so 255 fits in 8 bits as an ABSOLUTE
		// but is too wide as a displacement or offset. The signed flag plays no part in this width
		// test.
		if (type == TokenType.ABSOLUTE &&
			v.compareTo(BigInteger.ZERO) >= 0 &&
			bitLength <= numBits)
			return v.longValue();
		stmt.putError(parmName + " value [%s] is too wide", v.toString());
		return null;
	}
	
	/*
	 * This method validates a key-word list
	 */
	public static int validateKeyWordList(Statement stmt, KeyWordParm[] parms, String[] allowedKW) {
		// Having more parameters than allowed key-words is rejected before any names are checked.
		if (parms.length > allowedKW.length) {
			stmt.putError(String.format("Only %d optional key-word parameters are allowed",allowedKW.length));
			return -1;
		}
		int i, j;
		String keyWords = "";
		for (KeyWordParm k : parms) {
			// Each key is upper-cased before comparing, so allowedKW entries must themselves be
			// upper case to ever match.
			for (i=0; i < allowedKW.length; i++ ) if (allowedKW[i].equals(k.getKeyValue().toUpperCase())) break;
			if (i >= allowedKW.length) {
				// The error lists every allowed key-word, each preceded by a space.
				for (j=0; j < allowedKW.length; j++ ) keyWords += " " + allowedKW[j];
				stmt.putError("Key word value [" + k.getKeyValue() + "] must be any of: " + keyWords );
				return -1;
			}
		}
		// Returns the number of key-word parameters given; a repeated key-word is counted each
		// time.
		return parms.length;
	}
	
	/*
	 * Thes method grabs a boolean - which is an absolute value 0 or 1, or the default
	 */
	public static Long getBooleanValue(Statement stmt, int parmNum, Long dValue, String name) {
		return getBooleanValue(stmt, parmNum, null, dValue, name);
	}

	public static Long getBooleanValue(Statement stmt, int parmNum, Integer subParm, Long dValue, String name) {
		ExprToken exprToken;
		if (subParm == null)
			exprToken = stmt.getOpCodeParm().getPositionalParameterValue(parmNum);
		else
			exprToken = stmt.getOpCodeParm().getSubParmList(parmNum)[subParm].getSubParmValue();
		// The default applies only when the parameter is absent and dValue is non-null; a present
		// value must be an ABSOLUTE 0 or 1.
		if (exprToken == null && dValue != null)
			return dValue;
		if (exprToken.getType() != TokenType.ABSOLUTE) {
			stmt.putError(name + " resolve to [%s] - must resolve to ABSOLUTE", exprToken.getType().name() );
			return null;
		}
		BigInteger value = exprToken.getIntConstant();
		if (!value.equals(BigInteger.ZERO) &&
			!value.equals(BigInteger.ONE)) {
			stmt.putError(name + " resolves to [%s] - must resolve to either ZERO or ONE", value.toString() );
			return null;
		}
		return value.longValue();
	}

	public static Long getSetValue(Statement stmt, int parmNum, long[] values, boolean useFirst, String name) {
		return getSetValue(stmt, parmNum, null, values, useFirst, name);
	}

	public static Long getSetValue(Statement stmt, int parmNum, Integer subParm, long[] values, String name) {
		return getSetValue(stmt, parmNum, subParm, values, false, name);
	}

	public static Long getSetValue(Statement stmt, int parmNum, long[] values, String name) {
		return getSetValue(stmt, parmNum, null, values, false, name);
	}

	public static Long getSetValue(Statement stmt, int parmNum, Integer subParm, long[] values, boolean useFirst, String name) {
		ExprToken exprToken;
		if (subParm == null)
			exprToken = stmt.getOpCodeParm().getPositionalParameterValue(parmNum);
		else
			exprToken = stmt.getOpCodeParm().getSubParmList(parmNum)[subParm].getSubParmValue();
		// With useFirst an absent parameter yields values[0], so the first entry acts as the
		// default; a present value must be ABSOLUTE and equal one of the entries.
		if (exprToken == null && useFirst)
			return values[0];
		if (exprToken.getType() != TokenType.ABSOLUTE) {
			stmt.putError(name + " resolve to [%s] - must resolve to ABSOLUTE", exprToken.getType().name() );
			return null;
		}
		BigInteger value = exprToken.getIntConstant();
		boolean fail = true;
		for (int i=0; i < values.length; i++) {
			// The comparison is done as BigInteger, so a value outside the long range cannot match
			// an entry after truncation.
			if (value.equals(BigInteger.valueOf(values[i]))) {
				fail = false;
				break;
			}
		}
		if (!fail)
			return value.longValue();
		stmt.putError(name + " resolves to [%s] - the value is invalid", value.toString());
		return null;
	}
	
	/*****************************************************************************************
	 * 				These methods extract key-word parameters									
	 ****************************************************************************************/
	public static ExprToken[] getKeyWordTokenList(Statement stmt, String[] allowedKW) {
		// Each key-word parameter goes to the slot of its allowedKW index, with the key
		// upper-cased before comparing. Unknown key-words are skipped, a repeated key-word leaves
		// its last value, and slots never mentioned stay null.
		ArrayList<KeyWordParm> parms = stmt.opCodeParm.keyWordParmList;
		ExprToken[] tokens = new ExprToken[allowedKW.length];
		for (KeyWordParm k : parms) {
			for (int i=0; i < allowedKW.length; i++) {
				if (allowedKW[i].equals(k.keyValue.toUpperCase())) {
					tokens[i] = k.value;
					break;
				}
			}
		}
		return tokens;
	}
	
	public static Long getBooleanKeyWordValue(Statement stmt, int keyWordIndex, String name, Long defaultValue) {
		// A boolean key-word is a set check against {0, 1}.
		return getAbsoluteKeyWordValue(stmt, keyWordIndex, name, 0, 0, booleanValueList, defaultValue);
	}
	
	public static Long getAbsoluteKeyWordValue(Statement stmt, int keyWordIndex, String name, long minValue, long maxValue, Long defaultValue) {
		return getAbsoluteKeyWordValue(stmt, keyWordIndex, name, minValue, maxValue, null, defaultValue);
	}

	public static Long getAbsoluteKeyWordValue(Statement stmt, int keyWordIndex, String name, long[] values, long defaultValue) {
		return getAbsoluteKeyWordValue(stmt, keyWordIndex, name, 0, 0, values, defaultValue);
	}
	
	public static Long getAbsoluteKeyWordValue(Statement stmt, int keyWordIndex, String name, long minValue, long maxValue, long[] values, Long defaultValue) {
		DVOpCodeParm.KeyWordParm parm = stmt.getOpCodeParm().getKeyWordParm(keyWordIndex);
		// An absent key-word, or one without a value, returns defaultValue; with a null default
		// the key-word is required, so an error is recorded and null is returned.
		if (parm == null || parm.getValue() == null) {
			if (defaultValue == null)
				 stmt.putError(name + " key-word parameter is missing but it is required");
			return defaultValue;
		}
		ExprToken token = parm.getValue();
		if (token.getType() != TokenType.ABSOLUTE) {
			stmt.putError(name + " resolves to [%s] - only ABSOLUTE is allowed", token.getType().name() );
			return null;
		}
		BigInteger value = token.getIntConstant();
		// With a value list, a match returns at once; otherwise an error listing the allowed
		// values, e.g. [0, 1], is recorded, and the range test below still runs with minValue and
		// maxValue.
		if (values != null) {
			for (int i=0; i < values.length; i++)
				if (value.equals(BigInteger.valueOf(values[i])))
					return values[i];
			String v = "";
			for (int i=0; i < values.length; i++)
				v += String.format("%d, ", values[i]);
			// substring drops the trailing comma and space before the list is bracketed.
			v = "[" + v.substring(0, v.length() - 2) + "]";
			stmt.putError(name + " resolves to [%s] - only the following values are allowed %s", value.toString(), v );
		}
		// The bounds are inclusive: minValue 1 and maxValue 8 accept 1 through 8.
		if (value.compareTo(BigInteger.valueOf(minValue)) < 0 ||
			value.compareTo(BigInteger.valueOf(maxValue)) > 0) {
			stmt.putError(name + " resolves to [%s] and is out of range", value.toString());
			return null;
		}
		return value.longValue();
	}
	
	/**
	 * The allowed set used for boolean key-words.
	 */
	private static final long[] booleanValueList = new long[] { 0, 1 };
	
	public static String escapeString(String s) {
		// escapes holds two characters per entry, in the same order as chars, so a match at index
		// j selects escapes[j*2] and escapes[j*2+1]; a tab (index 0) becomes backslash t.
		String escapes = "\\t\\b\\n\\r\\f\\'\\\"\\\\";
		String chars = "\t\b\n\r\f\'\"\\";
		int j;
		String result = "";
		for (int i=0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c < 0x7f) {
				if ((j = chars.indexOf(c)) >= 0)
					result += escapes.substring(j*2,j*2+2);
				else
					result += s.substring(i, i+1);
			} else
				result += String.format("\\u%04X", (int) c);
		}
		return result;
	}
	
	public static String unescapeString(String s) throws Exception {
		int i;
		String result = "";
		String escapeLetters = "tbnrf'\"\\";
		String chars = "\t\b\n\r\f'\"\\";
		int fi = 0;
		char c;

		for (i=0; i < s.length();i++) {
			// Copies the text up to the next backslash in one step; when no backslash is left, the
			// rest is appended and returned.
			fi = s.indexOf('\\', i);
			if (fi < 0) {
				return result + s.substring(i);
			}
			result += s.substring(i, fi);
			i = fi;
			// A backslash as the last character has nothing to escape.
			if (fi == s.length()-1)
				throw new Exception(String.format("String terminates with a single backlash [\\] character\n" +
							"String\n" +
							"String [%s]", s));
			// For one of the eight known letters, the i++ here plus the loop's i++ skip both
			// characters, so a, backslash, t, b yields a, tab, b.
			if ((fi = escapeLetters.indexOf(c = s.charAt(i+1))) >= 0) {
				result += chars.charAt(fi);
				i++;
				continue;
			}
			if (c != 'u') {
				throw new Exception(String.format("Character following backslash at position [%d] is an invalid character\n" +
						          "String [%s]", i+1, s));
			}
			// Four characters must follow the backslash-u pair, at positions i+2 to i+5.
			if (i+6 > s.length())
				throw new Exception(String.format("Unicode escape at position [%d] is not followed by four character\n" +
			          "String [%s]", i+1, s));
			try {
				// Parses the four digits in base 16; i += 5 plus the loop increment then moves
				// past all six characters.
				c = (char) Integer.parseInt(s.substring(i+2, i+6), 16);
			} catch (Exception ex) {
				throw new Exception(String.format("Unicode escape at position [%d] is not followed by four digits\n" +
				          "String [%s]", i+1, s));
			}
			result += c;
			i += 5;
		}
		return result;
	}
	
	/************************************************************************
	 * 			Support methods for working with Strings					*
	 * Start by expanding a complex list  <id>-<id>								*
	 ************************************************************************/
	protected static String[] expandList(String n) {
		// Expands a name ending in <low>-<high>, such as R0-3, into R0, R1, R2, R3. A name without
		// that shape, or whose high limit is not above its low limit, comes back as a one-element
		// array holding n.
		String lowLimit = "";
		String highLimit = "";
		String[] out = new String[1];
		out[0] = n;
		int i = n.length()-1;
		char c = 'a';
		// Scans right to left collecting the trailing digits of the high limit; c ends as the
		// first non-digit found.
		for (; i >= 0; i-- ) {
			c = n.charAt(i);
			if (c >= '0' && c <= '9') 
				highLimit = c + highLimit;
			else {
				break;
			}
		}
		// Expansion requires trailing digits, something before them, and a dash right before them.
		if (highLimit.length() == 0 || (i < 0) || c != '-') 
			return out;
		int digitCnt = n.length() - i - 1;  // Number of digits
		for (i--; i >= 0; i--) {
			c = n.charAt(i);
			if (c >= '0' && c <= '9') 
				lowLimit = c + lowLimit;
			else {
				break;
			}
		}
		// The low limit must be non-empty and preceded by at least one character, so 1-3 is left
		// unexpanded.
		if (lowLimit.length() == 0 || (i < 0))
			return out;
		// widthOfName holds the number of low-limit digits and prefixStrLen the length of the text
		// before them (i + 1); for R08-10 these are 2 and 1.
		int widthOfName = n.length() - digitCnt - i - 2;
		int prefixStrLen = n.length() - widthOfName - digitCnt - 1; 
		int low = Integer.valueOf(lowLimit);
		// digitCnt is reused as the number of names to produce, high - low + 1, e.g. 3 for R08-10;
		// R5-5 or R3-1 give 1 or less and return n unchanged.
		digitCnt = Integer.valueOf(highLimit) - low + 1;
		if (digitCnt <= 1 || prefixStrLen == 0)
			return out;
		out = new String[digitCnt];
		out[0] = n.substring(0,prefixStrLen + widthOfName);  // First name keeps the low limit as written
		// The low limit's digit count sets the zero padding, so R08-10 yields R08, R09, R10.
		String format = n.substring(0,prefixStrLen) + "%0" + Integer.toString(widthOfName) + "d";
		for (int j=1, k=low+1; j < digitCnt; j++) out[j] = String.format(format, k++);
		return out;
	}
	
}
