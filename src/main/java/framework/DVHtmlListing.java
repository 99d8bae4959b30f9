/*
 * Builds one HTML page from the results held in a DVStatements object. The page holds a header
 * with the input file and run time, the log messages of both phases, a statement listing with
 * collapsible macro expansions and clickable detail lines, and tables of sections, symbols and
 * relocations, all wrapped in embedded script and style. getListing produces the whole page as a
 * single string and formats each cell through formatCode, formatShortLong and
 * formatShortLongRight. Those helpers read the instance field toggleBackground, which getListing
 * switches between "" and "x" so cells inside expansions and symbol details get the x-prefixed CSS
 * classes. Element ids built here (stmt_, sec_, sym_ and rel_ prefixes plus column suffixes) must
 * match the names the embedded JavaScript looks up, such as _mxclk, _mcclk, _mdiv and _detail.
 */
package framework;

import java.io.File;
import java.math.BigInteger;
import java.math.MathContext;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import framework.DVExpression.TokenType;
import framework.DVSections.Section;
import framework.DVSections.SectionType;
import framework.DVStatements.Statement;
import framework.DVSymbols.Symbol;

/**
 * Instances keep toggleBackground between helper calls, so one instance should build one listing
 * at a time; getListing leaves the field at "" when it returns.
 */
public class DVHtmlListing {
    //
    // Returns the listing as String.
    //
    protected String getListing(DVStatements dvStatements) {
        String fileName,                               // name of input file
            hexCode,
            stmts;
        // Set for a macro call row, the statement whose successor is one level deeper; it decides
        // whether the clickable detail line also gets a right-click macro toggle.
        boolean isMacro;                               // true if listing is for a macro
        int detAlign,                                  // alignment length for details
           align,                                      // alignment length
           hexLength;                                  // length of hex code column
        Section section;

        //
        // Determine alignment value.
        //
        hexCode= dvStatements.hexCodeHeader;
        hexLength= hexCode.length();
        // align is the width of the block between the macro name and the source text: an 11-column
        // counter, hexLength hex columns and 3 spaces, so hexLength + 14. A 16-character hex
        // header gives 30.
        align= hexLength + 14;                     // alignment length
        // Source text starts after the 4-space indent, the 12-column statement number, a space,
        // the 16-column macro name and a space (34 columns), then the align block. detAlign is
        // therefore the source column, 64 in the example above, and detail lines are indented to
        // it.
        detAlign= 34 + align;                      // details alignment length

        //
        // Determine file name.
        //
        File inputFile= new File(dvStatements.parseInput.getFileName());
        // The full path goes into the header text, while only getName(), the last path element,
        // goes into the page title.
        fileName= inputFile.getAbsolutePath();

        //
        // Write header.
        //
        String spaces= getSpaces(align);
        // Message lines start on a new line indented detAlign - 9 columns, 55 when detAlign is 64,
        // so they begin a little left of the source column.
        String cr= formatCode("\n" + getSpaces(detAlign - 9));
        String detSpaces= getSpaces(detAlign);
        // htmlHeader_1 ends inside the title element and htmlHeader_2 closes it, so the file name
        // becomes the page title; htmlHeader_2 ends by opening the pre of the listing division,
        // which receives everything that follows.
        String html= htmlHeader_1 + inputFile.getName() + htmlHeader_2 + formatCode("\n\n    DVASM Listing for Input File:    "
            + fileName + "\n    DVASM execution completed on:    " + new Date().toString() + "\n");

        //
        // Write log messages (if any).
        //
        html+= "<code class='field'>" + "\n\n--- Log Start\n";
        // First-phase log lines are written before second-phase ones, each run through formatLog
        // for indentation and warning or error colouring.
        Iterator<String> iterator= dvStatements.logListFirstPhase.iterator();
        while (iterator.hasNext())
            html+= formatLog(iterator.next());
        iterator= dvStatements.logListSecondPhase.iterator();
        while (iterator.hasNext())
            html+= formatLog(iterator.next());
        // Closes the field code element opened before the log; formatLog's warning and error
        // wrappers close and reopen that same element around their text.
        html+= "--- Log End</code>";

        //
        // Write statement listing.
        //
        int curLevel= 1;                                     // current macro level of statement
        // Macro depth is the number of dot-separated parts in a line number, so "12" is level 1
        // and "12.3" is level 2. Only the first statement's level is seeded here; the loop shifts
        // it into curLevel and reads each following one ahead (1 for an empty list).
        int nextLevel= dvStatements.statementList.isEmpty() ? 1 : dvStatements.statementList.get(0).lines[0].lineNo.split("\\.", 3).length;
                                                             // next macro level of statement
        String prefix= null;                                 // prefix for macro span elements
        // Ids queued here are passed to toggleMacroExpand by the trailer script when the page
        // loads, opening macros that contain a warning or error.
        LinkedList<String> expandList= new LinkedList<>();   // ids to be changed to expand macros
        // Built as the start of a JavaScript array literal; each macro call appends "id", and the
        // final comma is stripped when the trailer is written.
        String expandAllList= "var expandAllList= [";        // expand all list
        int pos= 0;                                          // statement number
        // Bounds the one-statement lookahead used to find the next macro level.
        int size= dvStatements.statementList.size();
                                                             // number of statements
        //
        //  Write statement listing column header.
        //
        Statement lastStatement= dvStatements.getLastStatement();
        // The statement table title sits in its own division with id stmtHeader, which the page
        // script repositions while scrolling; a new pre is opened for the rows.
        html+= "</pre><div class='title' id='stmtHeader'><pre><code class='title'>\n    Code Listing\n    Stmt-Number- Macro Name------  Countr   "
            + hexCode + "   *-----Source-----></code></pre></div><pre>";
        // The first row gets its 4-space indent from the line below, so lineStart keeps it from
        // also adding a line feed.
        boolean lineStart= true;
        html+= formatCode("    ");

        //
        //  Write statement listing.
        //
        for (Statement statement : dvStatements.statementList) {
            // Dots become underscores, so line "12.3" gives "stmt_12_3"; every element id of this
            // statement starts with it.
            String stmtNo= "stmt_" + statement.lines[0].lineNo.replace(".", "_");
                                                                   // statement id
            //
            //  If warning or error, expand up to highest macro level.
            //
            String stmtHdr= "";
            if (statement.warning || statement.error) {
                // Walks outward through macroParent links until null, queuing ids of enclosing
                // macro statements in the same stmt_ form so the trailer expands them. A macro
                // holding several flagged lines is queued more than once; repeated
                // toggleMacroExpand calls only set the same display values again.
                Statement parent= statement.lines[0].macroParent;
                while (parent != null) {
                    if (!parent.warning || !parent.error)
                        expandList.add("stmt_" + parent.lines[0].lineNo.replace(".",  "_"));
                    parent= parent.lines[0].macroParent;
                }
            }

            //
            // Compute previous, current and next depth of statement.
            //
            int prevLevel= curLevel;
            // Shift the lookahead: the level read for this statement on the previous pass becomes
            // current, and the following statement is read next.
            curLevel= nextLevel;
            // With no following statement, level 1 is used so the last row of a trailing macro is
            // not treated as a macro call.
            if (pos + 1 < size)
                nextLevel= dvStatements.statementList.get(pos + 1).lines[0].lineNo.split("\\.").length;
            else
                nextLevel= 1;               // ensure pullup of macros at end of listing

            //
            // Pull down or up description if macro depth changed.
            //
            String indent= "";              // indentation of first statement line
            // Leaving macro levels closes one division per level dropped, e.g. from "12.3.1"
            // (level 3) to "13" (level 1) emits two "</pre></div>", then opens a fresh pre for the
            // rows that follow.
            if (prevLevel > curLevel) {
                for (int i= 0; i < prevLevel - curLevel; i+= 1)
                    stmtHdr+= "</pre></div>";
                stmtHdr+= "<pre>";

                //
                //  Reset prefix and statement line start.
                //
                if (curLevel == 1) {          // if macro end
                    // Back at top level no macro is open, so the prefix is cleared and cells
                    // return to the plain CSS classes.
                    prefix= null;
                    toggleBackground= "";
                }

                // The closed division ends the text block, so this row needs only its 4-space
                // indent and no leading line feed.
                indent= formatCode("    ");
                lineStart= true;
            }
            if (prevLevel < curLevel) {
                // Entering an expansion opens the hidden division named prefix + "_mdiv", where
                // prefix was set by the previous statement, the macro call, so that call's [+]
                // button can show it. Cells inside use the x-prefixed classes.
                stmtHdr+= "</pre><div id='" + prefix + "_mdiv' style='display: none'><pre>";
                toggleBackground= "x";

                //
                //  Reset statement line start.
                //
                indent= formatCode("    ");
                // As after a closed division, the first row inside the new one starts without a
                // line feed.
                lineStart= true;
            }

            //
            //  Add description element entry if macro.
            //
            if (curLevel < nextLevel) {
                // A row is a macro call when the next statement is deeper. For "12", "12.1",
                // "12.2", "13": "12" gets [+]/[-] buttons with prefix stmt_12, "12.1" opens
                // stmt_12_mdiv, "12.2" stays inside, and "13" closes it. The id is also added to
                // the Expand All list.
                expandAllList+= "\"" + stmtNo + "\",";
                prefix= stmtNo;

                //
                // Output clickable macro descriptions.
                //
                stmtHdr+= (lineStart ? "" : formatCode("\n")) + "<code id='" + prefix + "_mxclk' class='mxclk' onclick=\"toggleMacroExpand('"
                    + prefix + "')\">[+]</code><code id='" + prefix + "_mcclk' class='mcclk' style='display: none' onclick=\"toggleMacroCollapse('"
                    + prefix + "')\">[-]</code>" + formatCode(" ");
                // The "[+]" text plus its trailing space fill the 4 indent columns, so no further
                // indent is added.
                indent= "";
                lineStart= true;
                // The buttons may already have started a new line, so lineStart is set to stop the
                // statement from adding another.
                isMacro= true;
            } else
                isMacro= false;

            //
            //  Write Statement information.
            //
            stmts= stmtHdr + indent;                  // first line of each statement
            // Any row not starting right after a division change or a macro button begins with a
            // line feed and the 4-space indent.
            if (!lineStart)
                stmts+= formatCode("\n    ");

            //
            //  Add line number.
            //
            stmts= stmts + formatShortLong(stmtNo, statement.lines[0].lineNo, "_lns", "_lnl", 12) + formatCode(" ");

            //
            //  Add macro name.
            //
            stmts= stmts + formatShortLongRight(stmtNo, (statement.lines[0].macroExtendedName == "" ? ""
                : "|" + statement.lines[0].macroExtendedName.substring(1)), "_mcs", "_mcl", 16)
                + " ";


            //
            //  If statement could be assigned a value, add information about it.  Special handling
            //  is needed for lines where an expandable macro is defined.
            //
            if (statement.symbol != null && statement != lastStatement) {
                //
                //  If defines opcode, add hex code, type, and generated hex.
                //
                if (statement.opCodeProcessor != null) {
                    //
                    //  If has a value on parameter line and does not need section,
                    //  add value information.
                    //
                    if (statement.opCodeProcessor.getValueInParm() &&
                            !statement.opCodeProcessor.getNeedSection()) {
                        // Eleven blanks fill the counter field. With the hexLength columns written
                        // below and the three trailing spaces they make exactly align columns,
                        // because formatShortLong always produces its full width whether it pads
                        // or truncates.
                        stmts+= formatCode("           ");
                        // Without a result value the whole hexLength field shows the unresolved
                        // marker, clickable to its full text when longer than that field.
                        if (statement.symbol.resultValue == null)
                            stmts+= formatShortLong(stmtNo, "*** UNRESOLVED ***", "_ets", "_etl", hexLength);
                        else if (statement.symbol.resultValue.type == TokenType.STRING) {
                            // "STRING" is longer than the 3-column type field, so formatShortLong
                            // shows "STR" and reveals the full word on click; the quoted value
                            // gets the remaining hexLength - 3 columns.
                            stmts+= formatShortLong(stmtNo, "STRING", "_ets", "_etl", 3) +
                                formatShortLong(stmtNo, " \""+ DVUtil.escapeString(statement.symbol.resultValue.stringConstant) +
                                "\"", "_evs", "_evl", hexLength - 3);
                        } else if (statement.symbol.resultValue.type == TokenType.FLOAT)
                            stmts+= formatShortLong(stmtNo, "FLOAT", "_ets", "_etl", 3) + formatShortLong(stmtNo,
                                " " + statement.symbol.resultValue.floatConstant.round(precision).toString(),
                                "_evs", "_evl", hexLength - 3);
                        else if (statement.symbol.resultValue.type == TokenType.EXTERNAL_VALUE ||
                                statement.symbol.resultValue.type == TokenType.EXTERNAL_VALUE)
                            stmts+= formatShortLong(stmtNo, statement.symbol.resultValue.type.name(),
                                "_ets", "_etl", 3) +
                                formatShortLong(stmtNo, " " + DVUtil.formatHex(statement.symbol.resultValue.intConstant, 8),
                                "_evs", "_evl", hexLength - 3);
                        else {
                            // Any other type shows its enum name, or for OFFSET the offset
                            // section's name in brackets, in the 3-column clickable type field,
                            // followed by the integer value as hex.
                            String type= statement.symbol.resultValue.type.name();
                            if (statement.symbol.resultValue.type == TokenType.OFFSET)
                                type= "OFFSET [" + statement.symbol.resultValue.getOffsetSection().name.image
                                    + "]";
                            stmts+= formatShortLong(stmtNo, type, "_ets", "_etl", 3) +
                                formatShortLong(stmtNo, " " + DVUtil.formatHex(statement.symbol.resultValue.intConstant,
                                8), "_evs", "_evl", hexLength - 3);
                        }
                        // Three spaces close the align block before the source text.
                        stmts+= formatCode("   ");
                    } else {
                        //
                        //  If there is a value on the parameter line, add it.
                        //
                        String curFrag1= "           ";
                        // The counter column shows the result value through formatHex at width 6
                        // between two and three spaces, or stays 11 blanks when there is no value.
                        if (statement.symbol.resultValue != null) {
                            curFrag1= "  " + DVUtil.formatHex(statement.symbol.resultValue.intConstant, 6)
                                + "   ";
                        }
                        stmts+= formatCode(curFrag1);

                        // The generated hex is left-aligned in hexLength columns; rows without
                        // generated code get blanks of the same width.
                        String curFrag2= getSpaces(hexLength) + "   ";
                        if (statement.genCode != null && statement.genCode.hexCode != null) {
                            String hex= statement.genCode.hexCode;
                            // Hex longer than hexLength gets no padding, since getSpaces returns
                            // "" for a negative count, and this row's source column moves right
                            // rather than the hex being cut.
                            curFrag2= statement.genCode.hexCode + getSpaces(hexLength - hex.length())
                                + "   ";
                        }
                        stmts+= formatCode(curFrag2);
                    }
                } else
                    stmts+= formatCode("            " + spaces);
            } else
                stmts+= formatCode(getSpaces(align));

            //
            //  Generated code details if available.
            //
            if (statement.genCode != null && statement.genCode.details != null) {
                // With detail text the source line becomes a click target: pullUpDown shows or
                // hides the sibling stmtNo + "_detail" element and swaps the cursor between
                // s-resize and n-resize.
                String details= statement.genCode.details;
                // The detParent class is prefixed with toggleBackground so a clickable line inside
                // an expansion takes the xdetParent colours.
                stmts+= "<code id=\"" + stmtNo + "_detParent\" " + "class=\"" + toggleBackground
                    + "detParent\" onclick=\"pullUpDown('" + stmtNo + "_detParent', '" + stmtNo
                    + "_detail')\"";
                // On a macro call row a right-click expands or collapses the macro through
                // toggleMacro, and returning false suppresses the browser's own context menu.
                if (isMacro)
                    stmts+= " oncontextmenu= \"toggleMacro('" + prefix + "'); return false;\"";
                // The source characters are escaped because they sit directly in the markup rather
                // than going through formatCode.
                stmts+= ">" + escapeCode(new String(statement.lines[0].line)) + "</code>";
                stmts+= "<code id=\"" + stmtNo + "_detail\" class=\"detail\" style=\"display: none\">" +
                    "\n";
                // Dropping one trailing line feed keeps the loop below from ending with an empty
                // indented line.
                if (details.charAt(details.length() - 1) == '\n')         // remove last CR if any
                    details= details.substring(0, details.length() - 1);

                //
                //  Build multi-line details.
                //
                while (details.length() > 0) {
                    // Each detail line gets detSpaces so it starts under the source column; "A\nB"
                    // yields detSpaces + "A\n" and then detSpaces + "B".
                    int i= details.indexOf('\n');
                    if (i == -1) {
                        stmts+= detSpaces + details;
                        details= "";
                    } else {
                        stmts+= detSpaces + details.substring(0, i + 1);
                        details= details.substring(i + 1);
                    }
                }
                stmts+= "</code>";

            } else
                stmts+= formatCode(new String(statement.lines[0].line));

            //
            //  Add remaining source lines.
            //
            for (int k= 1; k < statement.lines.length; k+= 1) {
                // Continuation lines repeat the indent, their own line number and macro name, then
                // align blanks so their text lines up with the first line's source. Here the macro
                // name keeps its first 16 characters when too long, while the first line keeps its
                // last 16.
                stmts+= formatCode("\n    ") + formatShortLong(stmtNo, statement.lines[k].lineNo,
                    "_lns", "_lnl", 12) + formatCode(" ") +
                    formatShortLong(stmtNo, (statement.lines[k].macroExtendedName == "" ? ""
                    : "|" + statement.lines[k].macroExtendedName.substring(1)), "_mcs", "_mcl", 16)
                    + formatCode(spaces + new String(statement.lines[k].line));
            }

            //
            //  Add messages if any.
            //
            statement.firstPhaseMessages.addAll(statement.secondPhaseMessages);
            // The line above has added the second-phase messages to the statement's own
            // first-phase list. The first character of each message picks its style: 'E' error,
            // 'W' warning, a space continues the previous message's type, anything else is plain
            // text.
            if (!statement.firstPhaseMessages.isEmpty()) {
                // It starts as a space, so a continuation message that comes before any typed one
                // is written as plain text.
                char type2= ' ';                    // secondary message type
                Iterator<String> iterator1= statement.firstPhaseMessages.iterator();
                while (iterator1.hasNext()) {
                    String message= iterator1.next();
                    char type= message.charAt(0);
                    if (type == ' ')              // if secondary
                        type= type2;
                    else
                        type2= type;
                    // Error and warning classes carry the toggleBackground prefix, so messages
                    // inside an expansion use the x variants; each message starts with cr.
                    if (type == 'E')
                        stmts+= cr + "<code class='" + toggleBackground + "emsg'>" + escapeCode(message) + "</code>";
                    else if (type == 'W')
                        stmts+= cr + "<code class='" + toggleBackground + "wmsg'>" + escapeCode(message) + "</code>";
                    else
                        stmts+= cr + formatCode(message);
                }
            }

            //
            //  Add statement to listing.
            //
            lineStart= false;
            // lineStart is cleared after every statement so the next one begins with a line feed
            // unless a macro boundary sets it again.
            html+= stmts;
            pos+= 1;
        }

        //
        //  Close macro divisions still open at end of listing.
        //
        for (int i= 0; i < toggleBackground.length(); i+= 1)
            html+= "</pre></div><pre>";
        // toggleBackground is only ever "" or "x", so the loop above appends at most one closing
        // sequence, when the last statement lies inside an expansion; clearing it keeps the later
        // tables in the plain classes.
        toggleBackground= "";

        //
        //  Write section listing column header.
        //
        html+= "<code class='field', id='stmtEnd'>\n</code>";
        // Each table has a title division with a fixed id and an end marker element (sectHeader
        // and sectEnd here); the page script reads their offsetTop values to keep the title in
        // view while its table scrolls.
        html+= "</pre><div class='title' id='sectHeader'><pre><code class='title'>\n    List of Sections\n    Name------------  Type---  Align  Size----  External-Name---   ElfType---  ElfAttr-</code></pre></div><pre>";

        //
        //  Write section listing.
        //
        pos= 0;
        // Every row, MMAP included, advances pos, so each row has its own "sec_" ids.
        for (Map.Entry<String, Section> stringSectionEntry : dvStatements.sections.sectionMap.entrySet()) {
            // Rows follow the iteration order of sectionMap.
            section= stringSectionEntry.getValue();

            //
            //  Write section information.
            //
            String secNo= String.format("sec_%d", pos);  // section id
            // Name in 16 columns and type in 7, each clickable when longer, then alignment as hex
            // width 5 and size as hex width 8, the size wrapped with BigInteger.valueOf for
            // formatHex.
            html+= formatCode("    ") + formatShortLong(secNo, section.name.image, "_tns", "_tnl", 16) +
                formatCode("  ") + formatShortLong(secNo, section.type.name(), "_tts", "_ttl", 7) +
                formatCode("  " + DVUtil.formatHex(section.alignValue, 5) + "  " +
                DVUtil.formatHex(BigInteger.valueOf(section.size), 8));
            // MMAP rows stop after the size column; only other section types print external name,
            // ELF type and attributes.
            if (section.type == SectionType.MMAP) {
                html+= formatCode("\n");
                pos+= 1;
            } else {
                String type;
                // Recognised type values print as names padded to 10 columns, any other value as
                // 8-wide hex plus two spaces, and a missing value as UNRESOLVED.
                if (section.typeValue == null)
                    type= "UNRESOLVED";
                else if (section.typeValue.equals(DVUtil.sectionTypeProgbits))
                    type= "PROGBITS  ";
                else if (section.typeValue.equals(DVUtil.sectionTypeNote))
                    type= "NOTE      ";
                else if (section.typeValue.equals(DVUtil.sectionTypeNobits))
                    type= "NOBITS    ";
                else
                    type= DVUtil.formatHex(section.typeValue, 8) + "  ";

                // Attribute text is built from the alloc, execute and write bits in that order.
                String attr= "";
                if (section.attributeValue == null)
                    attr= "UNRESOLVED";
                else {
                    // Each bit found adds its name and a '+': alloc and write give "ALLOC+WRITE+",
                    // trimmed below to "ALLOC+WRITE". When none of the three bits is set, the
                    // whole value is shown as hex, including a value of zero.
                    if (!section.attributeValue.and(DVUtil.sectionAttributeAlloc).equals(BigInteger.ZERO))
                        attr+= "ALLOC+";
                    if (!section.attributeValue.and(DVUtil.sectionAttributeExec).equals(BigInteger.ZERO))
                        attr+= "EXECUTE+";
                    if (!section.attributeValue.and(DVUtil.sectionAttributeWrite).equals(BigInteger.ZERO))
                        attr+= "WRITE+";
                    if (attr.endsWith("+"))
                        attr= attr.substring(0,  attr.length() - 1);
                    else
                        attr= DVUtil.formatHex(section.attributeValue, 8);
                }
                // External name in 16 columns, empty when null, then type and attributes; the row
                // ends with its own line feed.
                html+= (formatCode("  ") + formatShortLong(secNo, (section.externalName == null ? ""
                    : section.externalName), "_txs", "_txl", 16)) + formatCode(" ") +
                    formatCode("  " + type + "  " + attr + "\n");
                pos+= 1;
            }
        }
        // The sectEnd marker bounds how far scrollHeaders lets the section title follow the
        // scroll.
        html+= "<code class='field', id='sectEnd'>\n</code>";

        //
        //  Write symbol listing column header.
        //
        html+= "</pre><div class='title' id='symbHeader'><pre><code class='title'>\n    List of Symbols\n    Name--------------------  External-Name-----------  ExpType----  XBind-----   Type------------------------  Align Len-- Repl-  Size--    Value-or-Relocation-AddEnd---></code></pre></div><pre>";

        //
        //  Write symbol listing.
        //
        pos= 0;
        // Rows follow the iteration order of symbolMap; pos advances only for printed symbols, so
        // sym_ ids are consecutive among listed rows.
        for (Map.Entry<String, Symbol> stringSymbolEntry : dvStatements.symbols.symbolMap.entrySet()) {
            // Names starting with '#' are not listed.
            Symbol symbol= stringSymbolEntry.getValue();

            //
            //  Skip internal symbols.
            //
            if (symbol.name.startsWith("#"))
                continue;

            //
            //  Write symbol information.
            //
            String symNo= String.format("sym_%d", pos);  // symbol id
            // Each symbol row reuses the macro [+]/[-] buttons and script:
            // toggleMacroExpand(symNo) shows symNo + "_mdiv", the hidden division written after
            // the row with the defining and referencing statements.
            html+= "<code id='" + symNo + "_mxclk' class='mxclk' onclick=\"toggleMacroExpand('"
                + symNo + "')\">[+]</code><code id='" + symNo + "_mcclk' class='mcclk' style='display: none' onclick=\"toggleMacroCollapse('"
                + symNo + "')\">[-]</code>" + formatCode(" ") + formatShortLong(symNo, symbol.name, "_sns",
                "_snl", 24) + formatCode("  ");

            String exName;
            // Common and external symbols show externalName and exported ones exportName; that
            // test comes first, so a symbol that is external and exported shows externalName.
            if (symbol.isExternal || symbol.isCommon)
                exName= symbol.externalName;
            else if (symbol.isExported)
                exName= symbol.exportName;
            else
                exName= "";
            // A null name becomes an empty column rather than reaching formatShortLong.
            exName= (exName == null ? "" : exName);
            html+= formatShortLong(symNo, exName, "_xns", "_xnl", 24);

            // Non-exported symbols get 10 blank columns; exported ones get a known type name
            // padded to 10 or the value as 2-wide hex plus padding.
            String typ= "          ";
            if (symbol.isExported) {
                if (symbol.exportType == null)
                    typ= "UNRESOLVED";
                else if (symbol.exportType.equals(DVUtil.symbolTypeObject))
                    typ= "OBJECT    ";
                else if (symbol.exportType.equals(DVUtil.symbolTypeFunc))
                    typ= "FUNCTION  ";
                else if (symbol.exportType.equals(DVUtil.symbolTypeFile))
                    typ= "FILE      ";
                else
                    typ= DVUtil.formatHex(symbol.exportType, 2) + "        ";
            }
            html+= formatCode("  " + typ);

            String bind;
            // Bind is taken from the export settings for exported symbols and from the external
            // settings for external ones; other symbols leave the column blank.
            if (symbol.isExported) {
                if (symbol.exportBind == null)
                    bind= "UNRESOLVED";
                else if (symbol.exportBind.equals(DVUtil.symbolBindGlobal))
                    bind= "GLOBAL    ";
                else if (symbol.isLocalExported)
                    bind= "LOCAL     ";
                else
                    bind= DVUtil.formatHex(symbol.exportBind, 2) + "        ";
            } else if (symbol.isExternal) {
                if (symbol.externalBind == null)
                    bind= "UNRESOLVED";
                else if (symbol.externalBind.equals(DVUtil.symbolBindGlobal))
                    bind= "GLOBAL    ";
                else if (symbol.externalBind.equals(DVUtil.symbolBindWeak))
                    bind= "WEAK      ";
                else
                    bind= DVUtil.formatHex(symbol.externalBind, 2) + "        ";
            } else
                bind= "          ";
            html+= formatCode("   " + bind);

            String symType;
            // The checks run in order, so a common symbol prints COMMON even when also external,
            // and a symbol without an owner statement is reported before its value is examined.
            if (symbol.isCommon)
                symType= "COMMON";
            else if (symbol.isExternal)
                symType= "EXTERNAL";
            else if (symbol.owner == null)
                symType= "UDENFINED";
            else if (symbol.resultValue == null)
                symType= "UNRESOLVED";
            else if (symbol.resultValue.type != TokenType.OFFSET)
                symType= symbol.resultValue.type.name();
            else
                symType= "OFFSET [" + symbol.resultValue.getOffsetSection().name.image + "]";
            // Type in 28 columns, alignment and length as 5-wide hex, then resultRepl's integer
            // value in a 5-column clickable field; formatHex receives null when resultRepl is
            // null.
            html+= formatCode("   ") + formatShortLong(symNo, symType, "_sts", "_stl", 28) +
                formatCode("  " + DVUtil.formatHex(symbol.align, 5)) +
                formatCode(" " + DVUtil.formatHex(symbol.length, 5) + " ") +
                formatShortLong(symNo, DVUtil.formatHex((symbol.resultRepl == null ? null :
                symbol.resultRepl.intConstant), 5), "_rns", "_rnl", 5);

            String symSize;
            // Common symbols show commonSize and external ones nothing; others show resultRepl
            // times length, so a replication of 4 and a length of 8 give 32, written as hex, or
            // UNRESOLVED without a replication value.
            if (symbol.isCommon)
                symSize= DVUtil.formatHex(symbol.commonSize, 6);
            else if (symbol.isExternal)
                symSize= "";
            else
                symSize= (symbol.resultRepl == null ? "UNRESOLVED" :
                 DVUtil.formatHex(symbol.resultRepl.intConstant.multiply(symbol.length),
                 6));
            html+= formatCode("  ") + formatShortLong(symNo, symSize, "_sss", "_ssl", 6);

            String value= "";
            // A missing value is reported as UNRESOLVED only for symbols that are neither external
            // nor common; strings are quoted and escaped, floats rounded with precision, all
            // others printed as 8-wide hex.
            if (symbol.resultValue == null) {
                if (!symbol.isExternal && !symbol.isCommon)
                    value= "UNRESOLVED";
            } else if (symbol.resultValue.type == TokenType.STRING)
                value= "\"" + DVUtil.escapeString(symbol.resultValue.stringConstant) + "\"";
            else if (symbol.resultValue.type == TokenType.FLOAT)
                value= "" + symbol.resultValue.floatConstant.round(precision).toString();
            else
                value= DVUtil.formatHex(symbol.resultValue.intConstant, 8);
            html+= formatCode("    ") + formatShortLong(symNo, value, "_szs", "_szl", 30);

            //
            //  Write Define/Reference information as detail.
            //
            toggleBackground= "x";
            // owner is the statement that defined the symbol; without one the line shows N/A.
            // toggleBackground is "x" here, so the detail text uses the xfield class.
            Statement defined= symbol.owner;    // defining statement if assignment symbol
            // The division starts hidden and is shown only through the row's [+] button.
            html+= "</pre><div id='" + symNo + "_mdiv' style='display: none'><pre>";
            html+= formatCode("           Defined    in Statement: " + (defined == null ? "   N/A" :
                defined.lines[0].lineNo));

            //
            //  Write reference information.
            //
            Iterator<Map.Entry<String, Statement>> referenceIterator= symbol.referenceMap.entrySet().iterator();
            // One line per referenceMap entry, its key printed as the referencing statement
            // number, in the map's iteration order.
            while (referenceIterator.hasNext()) {
                Map.Entry<String, Statement> entry= referenceIterator.next();
                html+= formatCode("\n           Referenced in Statement: " +
                    entry.getKey());
            }

            html+= "</pre></div><pre>";
            // Restoring "" after the division keeps the next symbol row in the plain classes.
            toggleBackground= "";

            pos+= 1;
        }

        //
        //  Write symbol listing termination.
        //
        html+= "<code class='field', id='symbEnd'></code>";

        //
        //  Write relocation listing column header.
        //
        html+= "</pre><div class='title' id='relcHeader'><pre><code class='title'>\n    List of Relocations\n    Section---------  Offset--  Symbol-Name-------------  Symbol-External-Name----  Relocation-ID-----  AddEnd----------</code></pre></div><pre>";

        //
        //  Write relocation listing.
        //
        pos= 0;
        // Sections are read again for their relocations, skipping MMAP; pos runs across all
        // sections so rel_ ids stay distinct over the whole table.
        for (Map.Entry<String, Section> stringSectionEntry : dvStatements.sections.sectionMap.entrySet()) {
            Section section1= stringSectionEntry.getValue();

            //
            //  Ignore MMAP sections.
            //
            if (section1.type == SectionType.MMAP)
                continue;

            // Entries are written in relocationList order, one row each with offset as 8-wide hex
            // and addend as 16-wide hex.
            Iterator<Section.Relocation> relocationIterator= section1.relocationList.iterator();
            while (relocationIterator.hasNext()) {
                Section.Relocation relocation= relocationIterator.next();

                //
                //  Write relocation information.
                //
                String relNo= String.format("rel_%d", pos);  // relocation id

                // The symbol name and external name columns have their own suffixes, so their long
                // forms get their own element ids.
                html+= formatCode("    ") + formatShortLong(relNo, section1.name.image, "_rts",
                    "_rtl", 16) + formatCode("  " + DVUtil.formatHex(relocation.offset, 8) + "  ")
                    + formatShortLong(relNo, relocation.symbol.name, "_rns", "_rnl", 24) +
                    formatCode("  ") + formatShortLong(relNo, (relocation.symbol.externalName == null ?
                    "UNDEFINED" : relocation.symbol.externalName), "_rxs", "_rxl", 24) +
                    formatCode("  ") + formatShortLong(relNo, relocation.relocationID.nameID,
                    "_ris", "_ril", 18) + formatCode("  " + DVUtil.formatHex(relocation.addEnd, 16) + "\n");
                pos+= 1;
            }
        }
        // formatCode replaces only < and >, so the &#x2122 entity in this text reaches the browser
        // intact; the link element is placed between two formatCode calls so its own markup stays
        // unescaped.
        html+= "<code class='field', id='relcEnd'>\n</code>" + formatCode(
            "\n    ----- End of DVASM listing -----\n\n" +
            "    CopyRight Sample Labs Corp.  2021\n\n" +
            "    This work is licensed under the Creative Commons Attribution-NoDerivatives 4.0 International " +
            "License.\n    To view a copy of this license, visit ") +
            "<a class='title', href=\"http://creativecommons.org/licenses/by-nd/4.0/\", " +
            "target= \"_blank\">http://creativecommons.org/licenses/by-nd/4.0</a>" +
            formatCode("\n    or send a letter to Creative Commons, PO Box 1866, Mountain View, " +
            "CA 94042, USA.\n\n" +
            "    DVASM&#x2122 is a trademark of Sample Labs Corp.\n\n");

        //
        //  Write listing trailer.
        //
        html+= htmlTrailer_1 + expandAllList.replaceAll(",$", "") + "];\n";

        //
        //  Place expansion calls for inner macros if any.
        //
        Iterator<String> expandListIterator= expandList.iterator();
        // These calls follow htmlTrailer_1 because toggleMacroExpand ends in updateTopValues and
        // scrollHeaders, which read headerHeight and listing as defined by that script. The array
        // literal before them lost its final comma through replaceAll(",$", ""), e.g.
        // ["stmt_12","stmt_40", becomes ["stmt_12","stmt_40"], and an empty list gives [].
        while (expandListIterator.hasNext())
            html+= "  toggleMacroExpand('" + expandListIterator.next() + "');\n";

        //
        //  Write trailer.
        //
        html+= htmlTrailer_2;

        //
        //  Return HTML.
        //
        return html;
    }

    /**
     * Inner class pairing a macro name with a warning/error flag; since it is not static, creating
     * one needs an enclosing DVHtmlListing instance, and only code in this class can reach its
     * private constructor.
     */
    class MacroEntry {
        private MacroEntry(String name, boolean warnErrFlag) {
            this.name= name;
            this.warnErrFlag= warnErrFlag;
        }
        private String name;                  // name of macro
        private boolean warnErrFlag;          // warning/error flag
    }

    //
    // Add log line to listing.
    //
    private static String formatLog(String form) {
        // Indents each complete line of a log entry by four spaces and colours the entry when its
        // text mentions a warning or error. For "a\nb\n" the result is "    a\n    b\n"; text
        // after the last line feed is not copied.
        int pos;                           // line feed position
        String html= "";                   // formatted log

        //
        //  For each line, shift it right four and add to log.
        //
        while ((pos= form.indexOf('\n')) >= 0) {
            // A remaining lone line feed ends the scan at once and returns the text so far plus
            // "\n", skipping the colouring below, so "a\n\n" returns "    a\n\n".
            if (form.length() == 1)
                return html + "\n";                         // return if empty message
            // The substring keeps the line feed, so each indented line ends its own row.
            html+= "    " + form.substring(0, pos + 1);
            form= form.substring(pos + 1);
        }

        //
        //  Transform line if a warning or error message.
        //
        if (html.toUpperCase().indexOf("WARNING") >= 0)
            html= "</code><code class='xwmsg'>" + html + "</code><code class='field'>";
        else if (html.toUpperCase().indexOf("ERROR") >= 0)
            html= "</code><code class='xemsg'>" + html + "</code><code class='field'>";
        // The warning test runs first, so text containing both words gets the warning class; the
        // wrapper closes the field code element that getListing opened for the log and reopens it
        // afterwards.
        return html;
    }

    //
    //  Creates a string with spaces.
    //
    private static String getSpaces(int length) {
        // A zero or negative length gives "", which callers rely on when a value is wider than its
        // column.
        String spaces= "";
        for (int i= 0; i < length; i+= 1)
            spaces+= " ";
        return spaces;
    }

    //
    //  Formats string for <code>.
    //
    private String formatCode(String html) {
        // The class becomes "field" or "xfield" depending on toggleBackground, matching the style
        // rules, and the text is escaped first.
        return "<code class='" + toggleBackground + "field'>" + escapeCode(html) + "</code>";
    }

    //
    //  Formats short and long strings.  The short string positions are left.
    //
    private String formatShortLong(String name, String value, String shortSuffix,
            String longSuffix, int align) {
        // A value wider than align becomes two elements: the first align characters, visible, and
        // the full text, hidden. Clicking either swaps them through toggleAlternate, so
        // "ABCDEFGHIJ" at width 7 shows "ABCDEFG". Only the short element carries the
        // toggleBackground prefix.
        if (value.length() > align) {
            return "<code id='" + name + shortSuffix + "' class='" + toggleBackground +
                "short' onclick=\"toggleAlternate('" + name + shortSuffix + "', '" +
                name + longSuffix + "')\">" + escapeCode(value.substring(0, align)) + "</code>" +
                "<code id='" + name + longSuffix + "' class='long' style=\"display: none\" " +
                "onclick=\"toggleAlternate('" + name + shortSuffix + "', '" +
                name + longSuffix + "')\">" + escapeCode(value) + "</code>";
        }

        // Shorter values are padded to align, so every cell occupies exactly align columns in the
        // monospace listing.
        return "<code class=\"" + toggleBackground + "field\">" + escapeCode(value) +
            getSpaces(align - value.length()) + "</code>";
    }

    //
    //  Formats short and long strings.  The short string positions are right.
    //
    private String formatShortLongRight(String name, String value, String shortSuffix, String longSuffix, int align) {
        // Like formatShortLong, but when too long the visible part keeps the last align
        // characters: a 20-character value at width 16 shows characters 4 through 19.
        if (value.length() > align) {
            return "<code id='" + name + shortSuffix + "' class='" + toggleBackground +
                "short' onclick=\"toggleAlternate('" + name + shortSuffix + "', '" + name + longSuffix +
                "')\">" + escapeCode(value.substring(value.length() - align)) + "</code><code id='" +
                name + longSuffix + "' class='long' style=\"display: none\" onclick=\"toggleAlternate('" +
                name + shortSuffix +  "', '" + name + longSuffix + "')\">" + escapeCode(value) + "</code>";
        }
        // Same padding as formatShortLong, so both variants give a fixed column width.
        return "<code class=\"" + toggleBackground + "field\">" + escapeCode(value) +
            getSpaces(align - value.length()) + "</code>";
    }

    //
    // Replace special characters.
    //
    private String escapeCode(String html) {
        // Only the angle brackets are replaced, both with regex replaceAll, where these characters
        // are literal; other characters and entities pass through as written.
        html= html.replaceAll("<", "&lt;");
        html= html.replaceAll(">", "&gt;");
        return html;
    }

    //
    // Fields.
    //
    private String toggleBackground= "";                      // toggle background of elements
    /**
     * Float values in both tables are rounded to 42 significant digits with the half-up rounding a
     * MathContext built from a precision alone uses.
     */
    private static MathContext precision= new MathContext(42);
                                                              // precision of float values

    //
    // Listing header and trailer.
    //
    private static final String htmlHeader_1=
        "<!DOCTYPE html>\n" +
        " <html>\n" +
        "  <head>\n" +
        "   <meta charset=\"UTF-8\">" +
        "   <title>";
    /**
     * Script and styles for the page head. setColorTheme uses eval to pick the
     * darkBackground/darkStyle or lightBackground/lightStyle globals defined in htmlTrailer_1,
     * replaces the second style element and stores the choice in localStorage. scrollHeaders
     * shifts each table title by min(scroll - titleTop, max(endTop - titleTop - 300, 0)); with
     * title 100, end 2000 and scroll 600 it moves 500, less 10 pixels, so it follows the table
     * until 300 pixels before its end marker.
     */
    private static final String htmlHeader_2=
        "</title>\n" +
        "   <script>\n" +
        "   function setColorTheme(ct) {\n" +
        "    eval(\"document.getElementById('listing').style.backgroundColor= \" + ct + \"Background\");\n" +
        "    eval(\"document.getElementsByTagName('STYLE')[1].innerHTML= \" + ct + \"Style;\");\n" +
        "    localStorage.DVASMColorTheme= ct;\n" +
        "   }\n" +
        "   function setListingHeight() {\n" +
        "    document.getElementById('listing').style.height=\n" +
        "     ((window.innerHeight * window.devicePixelRatio - document.getElementById(\"header\").clientHeight)) / +\n" +
        "     window.devicePixelRatio - 40 + \"px\";\n" +
        "   }\n" +
        "   function toggleAlternate(fld1, fld2) {\n" +
        "    var t= document.getElementById(fld1).style.display;\n" +
        "    document.getElementById(fld1).style.display= document.getElementById(fld2).style.display;\n" +
        "    document.getElementById(fld2).style.display= t;\n" +
        "   }\n" +
        "   function pullUpDown(parent, detail) {\n" +
        "    var e= document.getElementById(detail).style;\n" +
        "    if (e.display === \"inline\") {\n" +
        "     e.display= \"none\";\n" +
        "\t  document.getElementById(parent).style.cursor= 's-resize';\n" +
        "    }\n" +
        "    else {\n" +
        "     e.display= \"inline\";\n" +
        "\t  document.getElementById(parent).style.cursor= 'n-resize';\n" +
        "    }\n" +
        "    updateTopValues();\n" +
        "   }\n" +
        "   function updateTopValues() {\n" +
        "    stmtEndTop= stmtEnd.offsetTop;\n" +
        "    sectHeaderTop= sectHeader.offsetTop;\n" +
        "    sectEndTop= sectEnd.offsetTop;\n" +
        "    symbHeaderTop= symbHeader.offsetTop;\n" +
        "    symbEndTop= symbEnd.offsetTop;\n" +
        "    relcHeaderTop= relcHeader.offsetTop;\n" +
        "    relcEndTop= relcEnd.offsetTop;\n" +
        "    scrollHeaders();\n" +
        "   }\n" +
        "   function scrollHeaders() {\n" +
        "    var delta;\n" +
        "    var top;\n" +
        "    var listScroll= listing.scrollTop+headerHeight;" +
        "    stmtHeader.style.position= 'static';\n" +
        "\t stmtHeaderTop= stmtHeader.offsetTop;\n" +
        "    stmtEndTop= stmtEnd.offsetTop;\n" +
        "    delta= Math.min(listScroll-stmtHeaderTop, Math.max(stmtEndTop-stmtHeaderTop-300, 0));\n" +
        "    if (delta > 0) {\n" +
        "     stmtHeader.style.position= 'relative';\n" +
        "     stmtHeader.style.top= (delta-10) + 'px';\n" +
        "    }\n" +
        "    sectHeader.style.position= 'static';\n" +
        "\t sectHeaderTop= sectHeader.offsetTop;\n" +
        "    sectEndTop= sectEnd.offsetTop;\n" +
        "    delta= Math.min(listScroll-sectHeaderTop, Math.max(sectEndTop-sectHeaderTop-300, 0));\n" +
        "    if (delta <= 0)\n" +
        "     sectHeader.style.position= 'static';\n" +
        "    else {\n" +
        "     sectHeader.style.position= 'relative';\n" +
        "     sectHeader.style.top= (delta-10) + 'px';\n" +
        "    }\n" +
        "    symbHeader.style.position= 'static';\n" +
        "\t symbHeaderTop= symbHeader.offsetTop;\n" +
        "    symbEndTop= symbEnd.offsetTop;\n" +
        "    delta= Math.min(listScroll-symbHeaderTop, Math.max(symbEndTop-symbHeaderTop-300, 0));\n" +
        "    if (delta > 0) {\n" +
        "     symbHeader.style.position= 'relative';\n" +
        "     symbHeader.style.top= (delta-10) + 'px';\n" +
        "    }\n" +
        "    relcHeader.style.position= 'static';\n" +
        "\t relcHeaderTop= relcHeader.offsetTop;\n" +
        "    relcEndTop= relcEnd.offsetTop;\n" +
        "    delta= Math.min(listScroll-relcHeaderTop, Math.max(relcEndTop-relcHeaderTop-300, 0));\n" +
        "    if (delta > 0) {\n" +
        "     relcHeader.style.position= 'relative';\n" +
        "     relcHeader.style.top= (delta-10) + 'px';\n" +
        "    }\n" +
        "   }\n" +
        "   function expandAll() {\n" +
        "    for (var i= 0; i < expandAllList.length; i++)\n" +
        "     toggleMacroExpand(expandAllList[i]);\n" +
        "   }\n" +
        "   function toggleMacro(prefix) {\n" +
        "    if (document.getElementById(prefix + '_mxclk').style.display === 'none')\n" +
        "      toggleMacroCollapse(prefix);\n" +
        "    else\n" +
        "      toggleMacroExpand(prefix);\n" +
        "   }\n" +
        "   function toggleMacroExpand(prefix) {\n" +
        "    document.getElementById(prefix + '_mxclk').style.display= 'none';\n" +
        "    document.getElementById(prefix + '_mcclk').style.display= 'inline';\n" +
        "    document.getElementById(prefix + '_mdiv').style.display= 'inline';\n" +
        "    updateTopValues();\n" +
        "   }\n" +
        "   function toggleMacroCollapse(prefix) {\n" +
        "    document.getElementById(prefix + '_mxclk').style.display= 'inline';\n" +
        "    document.getElementById(prefix + '_mcclk').style.display= 'none';\n" +
        "    document.getElementById(prefix + '_mdiv').style.display= 'none';\n" +
        "    updateTopValues();\n" +
        "   }\n" +
        "   function stmtListing() {\n" +
        "    stmtHeader.style.position= 'static';\n" +
        "    stmtHeader.scrollIntoView();\n" +
        "   }\n" +
        "   function sectListing() {\n" +
        "    sectHeader.style.position= 'static';\n" +
        "    sectHeader.scrollIntoView();\n" +
        "   }\n" +
        "   function symListing() {\n" +
        "    symbHeader.style.position= 'static';\n" +
        "    symbHeader.scrollIntoView();\n" +
        "   }\n" +
        "   function relListing() {\n" +
        "    relcHeader.style.position= 'static';\n" +
        "    relcHeader.scrollIntoView();\n" +
        "   }\n" +
        "   function getManuals() {\n" +
        "    window.open('https://manuals.example/downloads', '_blank');\n" +
        "   }\n" +
        "   function printListing() {\n" +
        "    stmtHeader.style.position= 'static';\n" +
        "    sectHeader.style.position= 'static';\n" +
        "    symbHeader.style.position= 'static';\n" +
        "    relcHeader.style.position= 'static';\n" +
        "\t var currentStyle= document.getElementsByTagName('STYLE')[1].innerHTML;\n" +
        "    var currentBackground= listing.style.backgroundColor;\n" +
        "    listing.style.backgroundColor= printBackground;\n" +
        "    document.getElementsByTagName('STYLE')[1].innerHTML= printStyle;\n" +
        "\t var printHtml= '<html><head><title></title></head><body><div>' + " +
        "     document.all.item('listing').innerHTML + '</div></body></html>';\n" +
        "\t var printHtml= '<div>' + document.all.item('listing').innerHTML;\n" +
        "    listing.style.backgroundColor= currentBackground;\n" +
        "    document.getElementsByTagName('STYLE')[1].innerHTML= currentStyle;\n" +
        "    updateTopValues();\n" +
        "    var printWindow= window.open('','','width=1920,height=1080,toolbar=yes');\n" +
        "    printWindow.document.body.innerHTML= printHtml;\n" +
        "\t printWindow.print();\n" +
        "    printWindow.close();\n" +
        "   }\n" +
        "  </script>\n" +
        "  <style>\n" +
        "   body { background-color: lightgrey; white-space: nowrap;\n" +
        "         font-size: 1px; font-family: \"Courier 10 Pitch\", monospace; line-height: 1.2; }\n" +
        "   #listcont { background-color: #101010; padding: 15px; border-style: outset; }\n" +
        "   #listing { background-color: #101010; padding: 0px; border-style: none; }\n" +
        "   div.title { padding: 20px 0px 0px 0px; margin: 0px 0px 0px 0px; border-width: 0px; z-index: 1; }\n" +
        "   code { font-size: 18px; font-family: \"Courier 10 Pitch\", monospace; line-height: 1.2; position: relative; }\n" +
        "   a { font-size: 18px; font-family: \"Courier 10 Pitch\", monospace; line-height: 1.1; position: relative; }\n" +
        "   button { font-size: 16px; border-radius: 0%; font-family: \"Courier 10 Pitch\", monospace;\n" +
        "    margin: 15px; margin-top: 7px; }\n" +
        "  </style>\n" +
        "  <style>\n" +
        "   .title    \t\t\t{ color: Gold; background: #101010; }\n" +
        "   .mxclk       \t\t{ color: Gold; }\n" +
        "   .mxclk:hover \t\t{ color: Magenta; cursor: s-resize; }\n" +
        "   .mcclk \t\t\t\t{ color: Gold; }\n" +
        "   .mcclk:hover \t\t{ color: Magenta; cursor: n-resize; }\n" +
        "   .field \t\t\t\t{ color: Lime; }\n" +
        "   .xfield             { color: #D0D0D0; }\n" +
        "   .xxfield            { color: #909090; }\n" +
        "   .wmsg  \t\t\t\t{ color: Yellow; }\n" +
        "   .xwmsg  \t\t\t{ color: Yellow; }\n" +
        "   .xxwmsg             { color: Yellow; }\n" +
        "   .emsg  \t\t\t\t{ color: Orange; }\n" +
        "   .xemsg  \t\t\t{ color: Orange }\n" +
        "   .xxemsg             { color: Orange }\n" +
        "   .short \t\t\t\t{ color: Lime; }\n" +
        "\t.short:hover \t\t{ color: Magenta; cursor: e-resize; }\n" +
        "   .xshort             { color: #D0D0D0; }\n" +
        " \t.xshort:hover \t\t{ color: Magenta; cursor: e-resize; }\n" +
        "   .xxshort            { color: #909090; }\n" +
        "   .xxshort:hover      { color: Magenta; cursor: e-resize; }\n" +
        "   .long \t\t\t\t{ color: Turquoise; }\n" +
        "   .long:hover \t\t{ color: Magenta; cursor: w-resize; }\n" +
        "   .detail \t\t\t{ color: Turquoise; float: left; }\n" +
        " \t.detParent \t\t\t{ color: Lime; float: left; }\n" +
        "   .detParent:hover \t{ color: Magenta; cursor: s-resize; float: left; }\n" +
        "   .xdetParent         { color: #D0D0D0; float: left; }\n" +
        "   .xdetParent:hover\t{ color: Magenta; cursor: s-resize; }\n" +
        "   .xxdetParent        { color: #909090; float: left; }\n" +
        "   .xxdetParent:hover  { color: Magenta; cursor: s-resize; }\n" +
        "  </style>\n" +
        "  </head>\n" +
        "  <body style=\"overflow: hidden\" onresize=\"setListingHeight()\">\n" +
        "   <div id=\"header\" style=\"margin: 0; padding: 0\">\n" +
        "    <button style=\"margin-left: 0; border-width: thin\" onclick=\"location.reload()\">Reload</button>\n" +
        "    <button style=\"border-width: thin\" onclick=\"expandAll()\">Expand All</button>\n" +
        "    <button style=\"border-width: thin\" onclick=\"stmtListing()\">Statement Listing</button>\n" +
        "    <button style=\"border-width: thin\" onclick=\"sectListing()\">Section Listing</button>\n" +
        "    <button style=\"border-width: thin\" onclick=\"symListing()\">Symbol Listing</button>\n" +
        "    <button style=\"border-width: thin\" onclick=\"relListing()\">Relocation Listing</button>\n" +
        "    <button style=\"border-width: thin\" onclick=\"getManuals()\">DVASM Manuals</button>\n" +
        "    <button style=\"border-width: thin; background-color: #101010\" onclick=\"setColorTheme('dark')\">&nbsp</button>\n" +
        "    <button style=\"border-width: thin; background-color: #F8F8F8\" onclick=\"setColorTheme('light')\">&nbsp</button>\n" +
        "    <button style=\"border-width: thin\" onclick=\"printListing()\">Print</button>\n" +
        "    </div>\n" +
        "  <div id=\"listcont\" style=\"max-height: 100%; max-width: 100%\">" +
        "  <div id=\"listing\" style=\"overflow: auto\" onscroll='scrollHeaders()'><pre>";

    /**
     * Closes the listing pre and both enclosing divisions, defines the theme style strings, looks
     * up every title and end marker with its offset, restores the stored theme (dark when none or
     * unknown) and sizes the listing. getListing appends the expand-all array and expansion calls
     * after it, still inside the open script.
     */
    private static final String htmlTrailer_1=
        "  </pre></div></div>\n" +
        "  <script>\n" +             // dark and light theme handlers
        "   darkBackground= \"#101010\";\n" +
        "   darkStyle= \n" +
        "    \".title    \t\t\t{ color: Gold; background: #101010; }\" + \n" +
        "    \".mxclk       \t\t{ color: Gold; }\" + \n" +
        "    \".mxclk:hover \t\t{ color: Magenta; cursor: s-resize; }\" + \n" +
        "    \".mcclk \t\t\t\t{ color: Gold; }\" + \n" +
        "    \".mcclk:hover \t\t{ color: Magenta; cursor: n-resize; }\" + \n" +
        "    \".field \t\t\t\t{ color: Lime; }\" + \n" +
        "    \".xfield \t\t\t\t{ color: #D0D0D0; }\" + \n" +
        "    \".xxfield             { color: #909090; }\" + \n" +
        "    \".wmsg  \t\t\t\t{ color: Gold; }\" + \n" +
        "    \".xwmsg  \t\t\t\t{ color: Gold; }\" + \n" +
        "    \".xxwmsg              { color: Gold; }\" + \n" +
        "    \".emsg  \t\t\t\t{ color: OrangeRed; }\" + \n" +
        "    \".xemsg  \t\t\t\t{ color: OrangeRed }\" + \n" +
        "    \".xxemsg              { color: OrangeRed }\" + \n" +
        "    \".short \t\t\t\t{ color: Lime; }\" + \n" +
        "\t \".short:hover \t\t{ color: Magenta; cursor: e-resize; }\" + \n" +
        "    \".xshort \t\t\t\t{ color: #D0D0D0; }\" + \n" +
        " \t \".xshort:hover \t\t{ color: Magenta; cursor: e-resize; }\" + \n" +
        "    \".xxshort             { color: #909090; }\" + \n" +
        "    \".xxshort:hover       { color: Magenta; cursor: e-resize; }\" + \n" +
        "    \".long \t\t\t\t{ color: Turquoise; }\" + \n" +
        "    \".long:hover \t\t\t{ color: Magenta; cursor: w-resize; }\" +\n" +
        "    \".detail \t\t\t\t{ color: Turquoise; }\" + \n" +
        " \t \".detParent \t\t\t{ color: Lime; }\" + \n" +
        "    \".detParent:hover \t{ color: Magenta; cursor: s-resize; }\" + \n" +
        "\t \".xdetParent \t\t\t{ color: #D0D0D0; }\" + \n" +
        "    \".xdetParent:hover\t{ color: Magenta; cursor: s-resize; }\" + \n" +
        "    \".xxdetParent         { color: #909090; }\" + \n" +
        "    \".xxdetParent:hover   { color: Magenta; cursor: s-resize; }\";\n" +
        "  lightBackground= \"#F8F8F8\";\n" +
        "  lightStyle= \n" +
        "    \".title    \t\t\t{ color: DarkGreen; background: #F8F8F8; }\" + \n" +
        "    \".mxclk \t\t\t\t{ color: DarkGreen; }\" + \n" +
        "    \".mxclk:hover \t\t{ color: Magenta; font-weight: bold; cursor: s-resize; }\" + \n" +
        "    \".mcclk \t\t\t\t{ color: DarkGreen; }\" + \n" +
        "    \".mcclk:hover \t\t{ color: Magenta; font-weight: bold; cursor: n-resize; }\" + \n" +
        "    \".field \t\t\t\t{ color: Maroon; }\" + \n" +
        "    \".xfield \t\t\t\t{ color: Black; }\" + \n" +
        "    \".xxfield             { color: Black; }\" + \n" +
        "    \".wmsg  \t\t\t\t{ color: DarkGreen; font-weight: bold; }\" + \n" +
        "    \".xwmsg  \t\t\t\t{ color: DarkGreen; font-weight: bold; }\" + \n" +
        "    \".xxwmsg              { color: DarkGreen; font-weight: bold; }\" + \n" +
        "    \".emsg  \t\t\t\t{ color: DarkViolet; font-weight: bold; }\" + \n" +
        "    \".xemsg  \t\t\t\t{ color: DarkViolet; font-weight: bold; }\" + \n" +
        "    \".xxemsg              { color: DarkViolet; font-weight: bold; }\" + \n" +
        "    \".short \t\t\t\t{ color: Brown; }\" + \n" +
        "    \".short:hover \t\t{ color: Magenta; font-weight: bold; cursor: e-resize; }\" + \n" +
        "    \".xshort \t\t\t\t{ color: DarkBrown; }\" + \n" +
        "    \".xshort:hover \t\t{ color: Magenta; font-weight: bold; cursor: e-resize; }\" + \n" +
        "    \".xxshort             { color: DarkBrown; }\" + \n" +
        "    \".xxshort:hover       { color: Magenta; font-weight: bold; cursor: e-resize; }\" + \n" +
        "    \".long \t\t\t\t{ color: Blue; }\" + \n" +
        "    \".long:hover \t\t\t{ color: Magenta; font-weight: bold; cursor: w-resize; }\" + \n" +
        "    \".detail \t\t\t\t{ color: Blue; }\" + \n" +
        "    \".detParent \t\t\t{ color: Brown; }\" + \n" +
        "    \".detParent:hover \t{ color: Magenta; font-weight: bold; cursor: s-resize; }\" + \n" +
        "    \".xdetParent \t\t\t{ color: Black; }\" + \n" +
        "    \".xdetParent:hover \t{ color: Magenta; font-weight: bold; cursor: s-resize; }\" +\n" +
        "    \".xxdetParent         { color: Black; }\" + \n" +
        "    \".xxdetParent:hover   { color: Magenta; font-weight: bold; cursor: s-resize; }\";\n" +
        "   printBackground= 'White';\n" +
        "   printStyle= \n" +
        "    \".title, .mxclk, .mcclk, .field, .xfield, .xxfield, .wmsg, .xwmsg, .xxwmsg, .emsg, .xemsg, .xxemsg, " +
        "  .short, .xshort, .xxshort, .long, \" + \n" +
        "    \".detail, .detParent, .xdetParent, .xxdetParent { color: Black; backgroundColor: White; }\";\n" +    // end of handlers
        "  var headerHeight= document.getElementById('header').getBoundingClientRect().height;\n" +
        "  var listing= document.getElementById('listing');\n" +
        "  var stmtHeader= document.getElementById('stmtHeader');\n" +
        "  var stmtHeaderTop= stmtHeader.offsetTop;\n" +
        "  var stmtEnd= document.getElementById('stmtEnd');\n" +
        "  var stmtEndTop= stmtEnd.offsetTop;\n" +
        "  var sectHeader= document.getElementById('sectHeader');\n" +
        "  var sectHeaderTop= sectHeader.offsetTop;\n" +
        "  var sectEnd= document.getElementById('sectEnd');\n" +
        "  var sectEndTop= sectEnd.offsetTop;\n" +
        "  var symbHeader= document.getElementById('symbHeader');\n" +
        "  var symbHeaderTop= symbHeader.offsetTop;\n" +
        "  var symbEnd= document.getElementById('symbEnd');\n" +
        "  var symbEndTop= symbEnd.offsetTop;\n" +
        "  var relcHeader= document.getElementById('relcHeader');\n" +
        "  var relcHeaderTop= relcHeader.offsetTop;\n" +
        "  var relcEnd= document.getElementById('relcEnd');\n" +
        "  var relcEndTop= relcEnd.offsetTop;\n" +
        "  var ct= localStorage.DVASMColorTheme;\n" +
        "  if (ct != 'dark' && ct != 'light')\n" +
        "   ct= 'dark';\n" +
        "   setColorTheme(ct);\n" +
        "  setListingHeight();\n";

    /**
     * Closes the script element left open by htmlTrailer_1 and ends the document.
     */
    private static final String htmlTrailer_2=
        "  </script>\n" +
        " </body>\n" +
        "</html>\n";
}
