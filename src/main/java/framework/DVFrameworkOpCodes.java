/*
 * Turns the assembler's own directives into processors that the statement machinery calls in two
 * phases. preProcessOpCode records structure during phase 1, such as sections, symbol kinds,
 * endianness and flags. generateCode runs in phase 2 on resolved operand values and either emits
 * bytes or updates sections, symbols and bases. getOpCodeProcessor is the entry point: each data
 * directive gets a fresh DataOpCode bound to its statement, and every other directive shares one
 * instance from the map filled by the constructor. The section, symbol and base handlers read all
 * their keyword values first and then test stmt.error once, so several bad keywords are reported
 * together.
 */
package framework;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;

import framework.DVExpression.ExprToken;
import framework.DVExpression.TokenType;

/**
 * DVFrameworkOpCodes - directives of the framework, tried before the architecture opcodes.
 * Phase 1 work is done in preProcessOpCode, phase 2 work in generateCode.
 */
public class DVFrameworkOpCodes {

  /**
   * Get opcode processor for a framework directive
   *
   * @param statement Statement to process
   * @param token Token with opcode
   * @return opcode processor or null if the opcode is not a framework directive
   */
  public DVOpCodeProcessor getOpCodeProcessor(DVStatements.Statement statement, Token token) {
    // Matching ignores case because the image is upper-cased. An unknown name falls through to the
    // map lookup, whose HashMap.get yields null for the caller.
    String opCode = token.image.toUpperCase();
    // Data directives keep the statement, since their length depends on its operands.
    switch (opCode) {
      // The number passed is the byte width of each non-string value: DB 1, DH 2, DW 4, DD 8. It
      // is also the alignment that getAlign returns.
      case "DB": return new DataOpCode(statement, 1);
      case "DH": return new DataOpCode(statement, 2);
      case "DW": return new DataOpCode(statement, 4);
      case "DD": return new DataOpCode(statement, 8);
    }
    return processOpCode.get(opCode);
  }

  /**
   * Keep the hex code header of the architecture, which sets the width of the hex code area
   *
   * @param header hex code header
   */
  public void putHexCodeHeader(String header) {
    // DataOpCode passes half of the header's character count to convertCodeToHexPlain, so a
    // 16-character header gives 8; until this is called, the empty default gives 0.
    hexCodeHeader = header;
  }

  private String hexCodeHeader = "";
  /**
   * One instance serves every statement that uses its directive, so none of these classes holds
   * mutable state; only the section type or endianness is fixed at construction.
   */
  private final HashMap<String, DVOpCodeProcessor> processOpCode = new HashMap<>();

  public DVFrameworkOpCodes() {
    processOpCode.put("SETENV", new SetEnvOpCode());
    // SECTION and MMAP share one class and differ only in the type handed to startSection; the
    // three endianness directives likewise differ only in the stored Endianness.
    processOpCode.put("SECTION", new SectionOpCode(DVSections.SectionType.SECTION));
    processOpCode.put("MMAP", new SectionOpCode(DVSections.SectionType.MMAP));
    processOpCode.put("END", new EndOpCode());
    processOpCode.put("EQU", new EquOpCode());
    processOpCode.put("ORG", new OrgOpCode());
    processOpCode.put("EXTERNAL", new ExternalOpCode());
    processOpCode.put("EXPORT", new ExportOpCode());
    processOpCode.put("COMMON", new CommonOpCode());
    processOpCode.put("BASE", new BaseOpCode());
    processOpCode.put("DROP", new DropOpCode());
    processOpCode.put("BIGENDIAN", new EndiannessOpCode(DVUtil.Endianness.BIG));
    processOpCode.put("LITTLEENDIAN", new EndiannessOpCode(DVUtil.Endianness.LITTLE));
    processOpCode.put("DEFENDIAN", new EndiannessOpCode(DVUtil.Endianness.UNDEFINED));
    processOpCode.put("TRACE", new TraceOpCode());
    processOpCode.put("FILE", new FileOpCode());
  }

  //---------------------------------------------------------------
  // Helpers shared by the directives
  //---------------------------------------------------------------
  /**
   * Phase 1: the single token of a positional operand, which must be of the given type
   */
  private static ExprToken getSingleToken(DVStatements.Statement stmt, int index, TokenType type, String what) {
    // A null result and a token of another type give the same error, numbered from 1, so index 0
    // reports Operand [1].
    ExprToken token = stmt.getOpCodeParm().getPositionalFirstTokenIfSingle(index);
    if (token == null || token.type != type) {
      stmt.putError("Operand [%d] must be %s", index + 1, what);
      return null;
    }
    return token;
  }

  /**
   * Phase 1: the symbol named by the first operand
   */
  private static DVSymbols.Symbol getSymbolOperand(DVStatements.Statement stmt) {
    // Null means the error is already on the statement, so callers only return.
    ExprToken token = getSingleToken(stmt, 0, TokenType.SYMBOL, "a symbol");
    return (token == null) ? null : token.symbol;
  }

  /**
   * Phase 2: a string key-word value, null when it is missing or in error
   */
  private static String getStringKeyWordValue(DVStatements.Statement stmt, int keyWordIndex, String name) {
    DVOpCodeParm.KeyWordParm parm = stmt.getOpCodeParm().getKeyWordParm(keyWordIndex);
    // A missing keyword is no error here; the caller decides what null means, as SectionOpCode
    // falls back to the label for NAME.
    if (parm == null || parm.getValue() == null) {
      return null;
    }
    // Any other resolved type is reported by its type name and null is returned, so callers then
    // test stmt.error.
    if (parm.getValue().type != TokenType.STRING) {
      stmt.putError(name + " resolves to [%s] - only STRING is allowed", parm.getValue().type.name());
      return null;
    }
    return parm.getValue().stringConstant;
  }

  private static BigInteger toBigInteger(Long value) {
    // Keeps null so that an optional value, such as an absent SIZE on EXPORT, passes through
    // instead of being unboxed by BigInteger.valueOf, which would throw.
    return (value == null) ? null : BigInteger.valueOf(value);
  }

  /**
   * Directives that do not belong to a section
   */
  private static class NoSectionOpCode extends DVOpCodeProcessor {
    /**
     * Returning false lets these directives stand outside any section; DataOpCode and OrgOpCode
     * extend DVOpCodeProcessor directly and keep the base class's answer.
     */
    public boolean getNeedSection() {
      return false;
    }
  }

  //---------------------------------------------------------------
  // SETENV "arch", "options", "abi" [, "os"]
  //---------------------------------------------------------------
  private class SetEnvOpCode extends NoSectionOpCode {
    public boolean preProcessOpCode(DVStatements.Statement stmt) {
      // The slots are arch, options, abi and os. Only os has a default, the empty string, so a
      // three-operand SETENV passes "" for it.
      String[] env = new String[] { null, null, null, "" };
      // The loop stops at the first operand that is not a single string literal and leaves the
      // environment unset. With the 3 to 4 operands declared below, i stays within the four slots.
      for (int i = 0; i < stmt.getOpCodeParm().getPositionalParmListSize(); i++) {
        ExprToken token = getSingleToken(stmt, i, TokenType.STRING, "a string literal");
        if (token == null) {
          return false;
        }
        env[i] = token.stringConstant;
      }
      // A false result from setEnv is passed on without adding a message; the ABI details are
      // logged only on success.
      if (!stmt.setEnv(env[0], env[1], env[2], env[3])) {
        return false;
      }
      stmt.logMsg(stmt.statements.abi.getDetails());
      return true;
    }

    public int[] getPosParmMinMax() {
      return new int[] { 3, 4 };
    }
  }

  //---------------------------------------------------------------
  // label SECTION/MMAP TYPE=, ATTR=, ALIGN=, NAME=
  //---------------------------------------------------------------
  private class SectionOpCode extends NoSectionOpCode {
    private final DVSections.SectionType type;

    private SectionOpCode(DVSections.SectionType type) {
      this.type = type;
    }

    public boolean preProcessOpCode(DVStatements.Statement stmt) {
      DVSections sections = stmt.getSections();
      // The section being left gets its length before the new one becomes current
      sections.setExpressionLength();
      // The label names the new section, and getNeedLabel below asks for it.
      sections.startSection(stmt, stmt.label, type);
      return true;
    }

    public DVCode generateCode(DVStatements.Statement stmt) {
      DVAbi abi = stmt.statements.abi;
      // Each keyword is found by its index in getKeyWordList. TYPE and ATTR take 0 to 0xffffffff,
      // with defaults 1 and 0; ALIGN has a lower bound of 1 and defaults to 1.
      BigInteger typeValue = toBigInteger(DVUtil.getAbsoluteKeyWordValue(stmt, 0, "TYPE", 0, 0xffffffffL, 1L));
      BigInteger attrValue = toBigInteger(DVUtil.getAbsoluteKeyWordValue(stmt, 1, "ATTR", 0, 0xffffffffL, 0L));
      BigInteger alignValue = toBigInteger(DVUtil.getAbsoluteKeyWordValue(stmt, 2, "ALIGN", 1, 0xffffffffL, 1L));
      String name = getStringKeyWordValue(stmt, 3, "NAME");
      // All four values are read before this single check, so each bad keyword gets its own
      // message.
      if (stmt.error) {
        return null;
      }
      // Only the ABI set up by SETENV knows which type and attribute numbers exist.
      if (!abi.verifySectionType(typeValue)) {
        return stmt.putErrorNoCode("Section type [%s] is invalid", typeValue.toString());
      }
      if (!abi.verifySectionAttribute(attrValue)) {
        return stmt.putErrorNoCode("Section attribute [%s] is invalid", attrValue.toString());
      }
      // Without NAME, the label image is the name that must pass verification, but setAttributes
      // still receives the NAME value itself, which may be null.
      if (!DVUtil.verifySectionName(stmt, (name == null) ? stmt.label.image : name)) {
        return null;
      }
      // Phase 1 has already created the section, so phase 2 only stores these attributes on the
      // statement's owner section.
      stmt.getOwnerSection().setAttributes(typeValue, attrValue, alignValue, name);
      return null;
    }

    public boolean getNeedLabel() {
      return true;
    }

    public String[] getKeyWordList() {
      return new String[] { "TYPE", "ATTR", "ALIGN", "NAME" };
    }
  }

  //---------------------------------------------------------------
  // END
  //---------------------------------------------------------------
  private class EndOpCode extends NoSectionOpCode {
    public boolean preProcessOpCode(DVStatements.Statement stmt) {
      // The flag on the shared statements object marks the end of the source. The current
      // section's length is then fixed, as SECTION does before it switches.
      stmt.statements.endOpCode = true;
      stmt.getSections().setExpressionLength();
      return true;
    }
  }

  //---------------------------------------------------------------
  // label EQU expression
  //---------------------------------------------------------------
  private class EquOpCode extends NoSectionOpCode {
    public boolean getValueInParm() {
      return true;
    }

    /**
     * EQU takes its value from its single operand rather than from the location counter;
     * getNeedLabel asks for the label that receives it.
     */
    public DVExpression getValueExpression(DVStatements.Statement stmt) {
      return stmt.getOpCodeParm().getPositionalParameter(0);
    }

    public boolean getNeedLabel() {
      return true;
    }

    public int[] getPosParmMinMax() {
      return new int[] { 1, 1 };
    }
  }

  //---------------------------------------------------------------
  // ORG [expression]
  //---------------------------------------------------------------
  private class OrgOpCode extends DVOpCodeProcessor {
    public boolean getValueInParm() {
      return true;
    }

    public DVExpression getValueExpression(DVStatements.Statement stmt) {
      DVSections sections = stmt.getSections();
      // ORG outside any section yields no value expression.
      if (sections.currSection == null) {
        return null;
      }
      // Without an operand the counter goes back to the highest point reached
      if (stmt.getOpCodeParm().getPositionalParmListSize() == 0) {
        return sections.resetCounter();
      }
      // setCounter moves the counter from the statement's operand, and the same operand expression
      // is returned as the statement's value.
      sections.setCounter(stmt);
      return stmt.getOpCodeParm().getPositionalParameter(0);
    }

    public int[] getPosParmMinMax() {
      return new int[] { 0, 1 };
    }
  }

  //---------------------------------------------------------------
  // DB, DH, DW, DD values, REPL=
  //---------------------------------------------------------------
  /** A relocation of a data value at an offset within one repetition */
  private record Relocation(int offset, ExprToken token, DVAbi.RelocationID id) {
  }

  private class DataOpCode extends DVOpCodeProcessor {
    /**
     * Kept because getLength has no statement parameter yet must count this statement's operands;
     * this is why every data statement gets its own instance.
     */
    private final DVStatements.Statement statement;
    private final int size;

    private DataOpCode(DVStatements.Statement statement, int size) {
      this.statement = statement;
      this.size = size;
    }

    public DVCode generateCode(DVStatements.Statement stmt) {
      // item collects one repetition of all operands. relocations keeps their offsets within that
      // repetition, so they can be replayed for each copy.
      ByteArrayOutputStream item = new ByteArrayOutputStream();
      ArrayList<Relocation> relocations = new ArrayList<>();
      for (DVOpCodeParm.PositionalParm parm : stmt.getOpCodeParm().getPositionalParmList()) {
        ExprToken token = parm.getParameterValue();
        byte[] value;
        // A string is stored one byte per character, keeping the low 8 bits of each char, and this
        // branch applies only to DB.
        if (token.type == TokenType.STRING && size == 1) {
          value = new byte[token.stringConstant.length()];
          for (int i = 0; i < value.length; i++) {
            value[i] = (byte) token.stringConstant.charAt(i);
          }
        } else if (DVExpression.INT_VALUE.contains(token.type)) {
          // v must fit the width either as a signed or an unsigned number. For DH the bounds are 1
          // << 16 = 65536 and -(1 << 15) = -32768, which accepts -32768 to 65535.
          BigInteger v = token.intConstant;
          // Signed or unsigned values are accepted: for one byte from -128 to 255
          if (v.compareTo(BigInteger.ONE.shiftLeft(size * 8)) >= 0 ||
              v.compareTo(BigInteger.ONE.shiftLeft(size * 8 - 1).negate()) < 0) {
            return stmt.putErrorNoCode("Value [%s] is too wide for %d byte(s)", v.toString(), size);
          }
          value = new byte[size];
          // toByteArray gives v as big-endian two's-complement bytes, and addCode writes them into
          // the size-byte slot using stmt.endianness.
          DVUtil.addCode(value, 0, v.toByteArray(), size, 1, stmt.endianness);
        } else if ((token.type == TokenType.EXTERNAL_VALUE ||
                    (token.type == TokenType.OFFSET && token.qualifier != null)) && size >= 4) {
          // External values and qualified offsets need a relocation rather than bytes. The ABI is
          // asked for IDs of kind WORD_32 for DW or WORD_64 for DD; DB and DH cannot hold one.
          DVAbi.RelocationID[] ids = stmt.statements.abi.getRelocationID(stmt, token.qualifier, "WORD_" + (size * 8));
          if (ids == null) {
            return null;
          }
          for (DVAbi.RelocationID id : ids) {
            // item.size() is read before this value's placeholder is written, so the offset is
            // where the value starts within one repetition; every ID returned for it shares that
            // offset.
            relocations.add(new Relocation(item.size(), token, id));
          }
          // The bytes stay zero, and only the relocation records describe this value.
          value = new byte[size];
        } else {
          return stmt.putErrorNoCode("Value of type [%s] cannot be stored in %d byte(s)", token.type.name(), size);
        }
        item.writeBytes(value);
      }
      // REPL repeats the whole list, relocations included
      int repl = stmt.symbol.resultRepl.intConstant.intValue();
      if (repl < 0) {
        return stmt.putErrorNoCode("REPL value [%d] is negative", repl);
      }
      byte[] one = item.toByteArray();
      // REPL=0 gives an empty array and adds no relocations.
      byte[] code = new byte[one.length * repl];
      for (int r = 0; r < repl; r++) {
        System.arraycopy(one, 0, code, r * one.length, one.length);
        for (Relocation relocation : relocations) {
          // Example: DW 1, ext with REPL=3 has an 8-byte repetition with its relocation at offset
          // 4, so offsetCurr is set to 4, 12 and 20 before the three addRelocation calls.
          stmt.offsetCurr = BigInteger.valueOf(r * one.length + relocation.offset);
          stmt.addRelocation(relocation.token.symbol, relocation.token.intConstant, relocation.id);
        }
      }
      // The hex text is laid out with half the header length as its width argument.
      return new DVCode(code, DVUtil.convertCodeToHexPlain(code, hexCodeHeader.length() / 2), null);
    }

    /**
     * Length of one repetition: strings count their characters, any other value its size
     */
    public BigInteger getLength() {
      // Only single tokens are inspected, and everything that is not a string counts as size
      // bytes; for example DB "AB", 7 counts 2 + 1 = 3 bytes per repetition.
      int length = 0;
      for (int i = 0; i < statement.getOpCodeParm().getPositionalParmListSize(); i++) {
        ExprToken token = statement.getOpCodeParm().getPositionalFirstTokenIfSingle(i);
        length += (token != null && token.type == TokenType.STRING) ? token.stringConstant.length() : size;
      }
      return BigInteger.valueOf(length);
    }

    public BigInteger getRepl() {
      // No fixed count is given, so the count comes from getReplExpression.
      return null;
    }

    public DVExpression getReplExpression(DVOpCodeParm opCodeParm, DVStatements.Statement stmnt) {
      DVOpCodeParm.KeyWordParm repl = opCodeParm.getKeyWordParm(0);
      // Without REPL= the count is the constant expression 1, so the value list is emitted once.
      return (repl == null) ? DVExpression.getConstantExpression(BigInteger.ONE, stmnt) : repl.getParameter();
    }

    public BigInteger getAlign() {
      // Data aligns to its element width, so DD aligns to 8.
      return BigInteger.valueOf(size);
    }

    public int[] getPosParmMinMax() {
      // At least one value is required, with no upper limit.
      return new int[] { 1, Integer.MAX_VALUE };
    }

    public String[] getKeyWordList() {
      return new String[] { "REPL" };
    }
  }

  //---------------------------------------------------------------
  // EXTERNAL symbol, BIND=, NAME=
  //---------------------------------------------------------------
  private class ExternalOpCode extends NoSectionOpCode {
    public boolean preProcessOpCode(DVStatements.Statement stmt) {
      // Phase 1 only marks the symbol as external; BIND and NAME are applied in phase 2, once
      // keyword values are resolved.
      DVSymbols.Symbol symbol = getSymbolOperand(stmt);
      if (symbol == null) {
        return false;
      }
      symbol.markSymbolExternal(stmt);
      return true;
    }

    public DVCode generateCode(DVStatements.Statement stmt) {
      // BIND ranges from 0 to 0xff and defaults to 1; NAME is optional.
      Long bind = DVUtil.getAbsoluteKeyWordValue(stmt, 0, "BIND", 0, 0xff, 1L);
      String name = getStringKeyWordValue(stmt, 1, "NAME");
      if (stmt.error) {
        return null;
      }
      // The shared instance keeps no symbol, so the first operand is looked up again here.
      getSymbolOperand(stmt).setSymbolExternal(stmt, BigInteger.valueOf(bind), name);
      return null;
    }

    public int[] getPosParmMinMax() {
      return new int[] { 1, 1 };
    }

    public String[] getKeyWordList() {
      return new String[] { "BIND", "NAME" };
    }
  }

  //---------------------------------------------------------------
  // EXPORT symbol, BIND=, TYPE=, SIZE=, NAME=
  //---------------------------------------------------------------
  private class ExportOpCode extends NoSectionOpCode {
    public boolean preProcessOpCode(DVStatements.Statement stmt) {
      DVSymbols.Symbol symbol = getSymbolOperand(stmt);
      if (symbol == null) {
        return false;
      }
      symbol.markSymbolExported(stmt);
      return true;
    }

    public DVCode generateCode(DVStatements.Statement stmt) {
      // BIND defaults to 1 and TYPE to 0, both limited to 0 to 0xff.
      Long bind = DVUtil.getAbsoluteKeyWordValue(stmt, 0, "BIND", 0, 0xff, 1L);
      Long type = DVUtil.getAbsoluteKeyWordValue(stmt, 1, "TYPE", 0, 0xff, 0L);
      DVOpCodeParm.KeyWordParm sizeParm = stmt.getOpCodeParm().getKeyWordParm(2);
      // SIZE is evaluated only when it is written, so an absent SIZE stays null and reaches
      // exportSymbol as null.
      Long size = (sizeParm == null) ? null : DVUtil.getAbsoluteKeyWordValue(stmt, 2, "SIZE", 0, Long.MAX_VALUE, null);
      String name = getStringKeyWordValue(stmt, 3, "NAME");
      if (stmt.error) {
        return null;
      }
      getSymbolOperand(stmt).exportSymbol(stmt, BigInteger.valueOf(bind), BigInteger.valueOf(type), toBigInteger(size), name);
      return null;
    }

    public int[] getPosParmMinMax() {
      return new int[] { 1, 1 };
    }

    public String[] getKeyWordList() {
      return new String[] { "BIND", "TYPE", "SIZE", "NAME" };
    }
  }

  //---------------------------------------------------------------
  // COMMON symbol, SIZE=, ALIGN=, NAME=
  //---------------------------------------------------------------
  private class CommonOpCode extends NoSectionOpCode {
    public boolean preProcessOpCode(DVStatements.Statement stmt) {
      DVSymbols.Symbol symbol = getSymbolOperand(stmt);
      if (symbol == null) {
        return false;
      }
      symbol.markSymbolCommon(stmt);
      return true;
    }

    public DVCode generateCode(DVStatements.Statement stmt) {
      // SIZE has no default, unlike ALIGN, which defaults to 1 and has a lower bound of 1.
      Long size = DVUtil.getAbsoluteKeyWordValue(stmt, 0, "SIZE", 0, Long.MAX_VALUE, null);
      Long align = DVUtil.getAbsoluteKeyWordValue(stmt, 1, "ALIGN", 1, 0xffffffffL, 1L);
      String name = getStringKeyWordValue(stmt, 2, "NAME");
      if (stmt.error) {
        return null;
      }
      getSymbolOperand(stmt).setSymbolCommon(BigInteger.valueOf(size), BigInteger.valueOf(align), name);
      return null;
    }

    public int[] getPosParmMinMax() {
      return new int[] { 1, 1 };
    }

    public String[] getKeyWordList() {
      return new String[] { "SIZE", "ALIGN", "NAME" };
    }
  }

  //---------------------------------------------------------------
  // BASE register, location, ID=
  //---------------------------------------------------------------
  private class BaseOpCode extends NoSectionOpCode {
    public DVCode generateCode(DVStatements.Statement stmt) {
      // Both operands arrive as resolved values: the first is a register number and the second a
      // location.
      ExprToken register = stmt.getOpCodeParm().getPositionalParameterValue(0);
      ExprToken location = stmt.getOpCodeParm().getPositionalParameterValue(1);
      String id = getStringKeyWordValue(stmt, 0, "ID");
      if (stmt.error) {
        return null;
      }
      // The || short-circuits, so a non-ABSOLUTE register is rejected before the ABI is asked
      // whether the number can serve as a base.
      if (register.type != TokenType.ABSOLUTE || !stmt.statements.abi.verifyBaseRegister(register.intConstant)) {
        return stmt.putErrorNoCode("Base register [%s] is invalid", register.getValue());
      }
      if (location.type != TokenType.OFFSET) {
        return stmt.putErrorNoCode("Base location resolves to [%s] - must resolve to OFFSET", location.type.name());
      }
      // A base is recorded with its optional ID, the section of the location, the offset within
      // that section and the register number.
      stmt.addBase(id, location.getOffsetSection(), location.intConstant, register.intConstant);
      return null;
    }

    public int[] getPosParmMinMax() {
      return new int[] { 2, 2 };
    }

    public String[] getKeyWordList() {
      return new String[] { "ID" };
    }
  }

  //---------------------------------------------------------------
  // DROP [register]
  //---------------------------------------------------------------
  private class DropOpCode extends NoSectionOpCode {
    public DVCode generateCode(DVStatements.Statement stmt) {
      ExprToken register = stmt.getOpCodeParm().getPositionalParameterValue(0);
      // Without an operand every base is dropped; with one, only the base on that register.
      if (register == null) {
        stmt.dropAllBases();
      } else if (register.type != TokenType.ABSOLUTE) {
        return stmt.putErrorNoCode("Base register resolves to [%s] - must resolve to ABSOLUTE", register.type.name());
      } else {
        stmt.dropBase(register.intConstant);
      }
      return null;
    }

    public int[] getPosParmMinMax() {
      return new int[] { 0, 1 };
    }
  }

  //---------------------------------------------------------------
  // BIGENDIAN, LITTLEENDIAN, DEFENDIAN
  //---------------------------------------------------------------
  private class EndiannessOpCode extends NoSectionOpCode {
    private final DVUtil.Endianness endianness;

    private EndiannessOpCode(DVUtil.Endianness endianness) {
      this.endianness = endianness;
    }

    public boolean preProcessOpCode(DVStatements.Statement stmt) {
      // BIG and LITTLE have their own setters; any other value, here only UNDEFINED from
      // DEFENDIAN, goes through setDefEndianness.
      if (endianness == DVUtil.Endianness.BIG) {
        stmt.setBigEndianness();
      } else if (endianness == DVUtil.Endianness.LITTLE) {
        stmt.setLittleEndianness();
      } else {
        stmt.setDefEndianness(endianness);
      }
      return true;
    }
  }

  //---------------------------------------------------------------
  // TRACE 1 or 0
  //---------------------------------------------------------------
  private class TraceOpCode extends NoSectionOpCode {
    public boolean preProcessOpCode(DVStatements.Statement stmt) {
      ExprToken token = getSingleToken(stmt, 0, TokenType.ABSOLUTE, "1 or 0");
      if (token == null) {
        return false;
      }
      // A true result from DVUtil.checkBoolean is the error case, checked after the ABSOLUTE type
      // test.
      if (DVUtil.checkBoolean(token)) {
        return stmt.putErrorFalse("Operand [1] must be 1 or 0");
      }
      // Tracing is switched on only when the value equals exactly 1.
      stmt.statements.setLogTrace(token.intConstant.equals(BigInteger.ONE));
      return true;
    }

    public int[] getPosParmMinMax() {
      return new int[] { 1, 1 };
    }
  }

  //---------------------------------------------------------------
  // FILE
  //---------------------------------------------------------------
  private class FileOpCode extends NoSectionOpCode {
    public boolean preProcessOpCode(DVStatements.Statement stmt) {
      // FILE only sets a flag on the shared statements object; the directive itself emits nothing.
      stmt.statements.setFile = true;
      return true;
    }
  }
}
