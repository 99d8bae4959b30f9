package framework;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.ScriptException;

import org.graalvm.polyglot.Engine;

/**
 * DVMacros - macro file look ups and helpers
 */
public class DVMacros {

  /**
   * DVMacros constructor
   * @param userMacroPath list of user macro directories
   * @throws IOException if there was an intput / output error
   * @throws URISyntaxException if there is a URI syntax error
   */
  protected DVMacros(ArrayList<String> userMacroPath)
      throws IOException, URISyntaxException {
    // One polyglot engine is built per instance and shared through getJSEngine, so every context
    // made from it can reuse compiled sources.
    jsEngine= Engine.newBuilder().build();
    // Try to read user directory or directories
    for (String dir : userMacroPath) {
      File[] files= new File(dir).listFiles();
      // listFiles returns null when the path is not a readable directory.
      if (files == null) {
        throw new IOException("Macro directory [" + dir + "] cannot be read");
      }
      for (File file : files) {
        // User directories are read before the framework set, and entries already in the user set
        // are never replaced, so with two user directories the first one to hold a name wins.
        addMacro(file.getName(), file, null, file.getPath(), (int) file.length(), userMacroSet);
      }
    }
    // Try to read framework directory
    URL dppClass= DVUtil.getClassLocation(this.getClass());
    // When running from class files the macros are listed straight from the directory; inside a
    // JAR no directory can be listed, so the index resource is read instead.
    if (!DVUtil.isClassInJar(this.getClass())) {
      File fd;
      try {
        fd= new File(Paths.get(Paths.get(dppClass.toURI()).toString(),
            "framework/macros").toString());
      } catch (Exception exc) {
        System.err.println(DVUtil.formatException(
            "\n*** Software error - unable to read framework macro names"
            + " from Java resource path [" + dppClass.toString() + "]", exc) + "\n");
        // The exception is printed and then rethrown, so the constructor fails and no half-built
        // instance is left.
        throw exc;
      }
      for (File file : fd.listFiles()) {
        addMacro(file.getName(), file, null, file.getPath(), (int) file.length(), frameworkMacroSet);
      }
    } else {
      // Running from JAR file, index needs to be used
      try (InputStream is = this.getClass().
            getResourceAsStream("/framework/macros/index");
          BufferedReader ir = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
        String line = ir.readLine();
        // An empty line stops the framework index early, so any names after a blank line are never
        // loaded; the architecture index loop below has no such stop.
        while (line != null && !line.equals("")) {
          String resNam = "/framework/macros/" + line;
          InputStream mis = this.getClass().
              getResourceAsStream(resNam);
          // A missing resource still adds an entry with a null stream and the source "***
          // Unavailable ***"; the failure shows up only when that macro is read.
          addMacro(line, null, mis, (mis == null)? "*** Unavailable ***" : "JAR: " + resNam, 0, frameworkMacroSet);
          line = ir.readLine();
        }
      } catch (Exception exc) {
        System.err.println(DVUtil.formatException(
            "\n*** Software error - unable to read framework macro index from main JAR file",
            exc) + "\n");
        throw exc;
      }
    }
  }

  /**
   * Add architectural macros
   * @param stmnt Statement to report errors
   * @param dppObj DPP macro object
   * @param arch programs architecture value
   * @param ext programs architecture extension value
   * @param options architecture options
   * @param abi Application Binary Interface value
   * @param os Operating system value
   * @param abiEnv Application Binary Interface environment value
   * @param arOpCodes Architecture operation codes
   * @param archDirectory Architecture operation code directory
   * @param exOpCodes Extension operation codes
   * @param extDirectory Extension operation code directory
   * @return true if the macros are available without error, otherwise false
   */
  protected boolean addArchitectureMacro(DVStatements.Statement stmnt, DVMacroJSApi dppObj,
      String arch, String ext, String options, String abi, String os, String abiEnv,
      DVOpCodes arOpCodes, String archDirectory, DVOpCodes exOpCodes, String extDirectory) {
    // The opcode tables and directories are stored before the lock and on every call, including
    // calls that are then rejected for a different architecture.
    this.archOpCodes= arOpCodes;
    this.archDirectory= archDirectory;
    this.extOpCodes= exOpCodes;
    this.extDirectory= extDirectory;
    boolean noError= true;
    try {
      architectureLock.lock();
      // Only the first call loads macro sets; later calls just check that the same architecture,
      // options, abi and os are asked for again.
      if (archMacroSet == null) {
        getArchMacros(stmnt, arch, ext, true);
        // getArchMacros reports its own error and leaves the set null on failure, so null here is
        // the failure signal.
        if (archMacroSet == null) {
          return false;
        }
        if (this.extOpCodes != null) {
          getArchMacros(stmnt, arch, ext, false);
          // Extension macros are loaded only when extension opcodes were given; a failure here
          // leaves archMacroSet set, so a later call skips loading and compares settings instead.
          if (this.extMacroSet == null) {
            return false;
          }
        }
        return true;
      }
      // The extension and abiEnv are not compared, so a second call may change them without an
      // error.
      if (!arch.equals(this.architecture) || !options.equals(this.options) || !abi.equals(this.abi) || !os.equals(this.os)) {
        // putErrorFalse yields false, which both returns that value and clears noError so the
        // finally block keeps the first settings.
        return noError= stmnt.putErrorFalse(
            "Multiple architectures error - macros already loaded for architecture [%s]"
            + ", options [%s], abi [%s], os [%s]",
            this.architecture, this.options, this.abi, this.os
            );
      }
    } finally {
      // The settings are recorded while the lock is still held, so a second caller never sees a
      // loaded set with no recorded architecture.
      if (noError && archMacroSet != null) {
        this.architecture= arch;
        this.extension= ext;
        this.options= options;
        this.abi= abi;
        this.os= os;
        this.abiEnv= abiEnv;
      }
      architectureLock.unlock();
    }
    return true;
  }

  /**
   * Get architecture or architecture extension macros
   * @param stmnt statement for reporting errors
   * @param arch Architecture
   * @param ext Architecture extension
   * @param isArchMcr true if architecture macros to be gotten
   */
  protected void getArchMacros(DVStatements.Statement stmnt, String arch, String ext, boolean isArchMcr) {
    // Paths start with "/" for getResourceAsStream; the leading slash is dropped below when the
    // path is joined to a directory on disk.
    String directory= (isArchMcr)? "/arch/" + arch + "/macros":"/arch/" + arch + "/ext/" + ext + "/macros";
    DVOpCodes oc= (isArchMcr)? archOpCodes:extOpCodes;
    String mcrTyp= (isArchMcr)? "architectural":"architectural extension";
    // Macros are gathered in a local map and published only at the end, so a read error leaves the
    // previous field value, null on first load.
    HashMap<String, Macro> mcrs= new HashMap<String, Macro>(1024);
    // Try to read architectural directory
    URL ocClass= DVUtil.getClassLocation(oc.getClass());
    if (!DVUtil.isClassInJar(oc.getClass())) {
      File fd;
      try {
        fd= new File(Paths.get(Paths.get(ocClass.toURI()).toString(),
            directory.substring(1)).toString());
      } catch (Exception exc) {
        stmnt.putError(
            DVUtil.formatException(
                "\n*** Software error - unable to read framework macro names"
                + " from Java resource path [" + ocClass.toString() + "]\n"
                + "Directory [" + directory + "]",
                exc)
            + "\n");
        return;
      }
      File[] files= fd.listFiles();
      if (files == null) {
        stmnt.putError("Unable to read " + mcrTyp + " macro directory [" + fd + "]");
        return;
      }
      for (File file : files) {
        addMacro(file.getName(), file, null, file.getPath(), (int) file.length(), mcrs);
      }
    } else {
      // Running from JAR file, index needs to be used
      try (InputStream is = oc.getClass().
            getResourceAsStream(directory + "/index");
          BufferedReader ir = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
        String line = ir.readLine();
        while (line != null) {
          String resNam = directory + "/" + line;
          InputStream mis = oc.getClass().
              getResourceAsStream(resNam);
          addMacro(line, null, mis, (mis == null)? "*** Unavailable ***" : "JAR: " + resNam, 0, mcrs);
          line = ir.readLine();
        }
      } catch (Exception exc) {
        stmnt.putError(DVUtil.formatException(
            "\nUnable to read " + mcrTyp + " macro index from JAR file [" + directory + "]\n",
            exc) + "\n");
        return;
      }
    }
    if (isArchMcr) {
      // The field is set even if the directory held no .mac files, so an empty set still counts as
      // loaded.
      archMacroSet= mcrs;
    } else {
      extMacroSet= mcrs;
    }
  }

  /**
   * Add macro to macro hash table (if it does not already exist)
   * @param macroName Macro name
   * @param file File with macro
   * @param is InputString
   * @param source Source
   * @param fileSize File size
   * @param macroSet Set of macros
   */
  private void addMacro(String macroName, File file, InputStream is, String source, int fileSize,
                        HashMap<String, Macro> macroSet) {
    // Lookups are case insensitive: names are stored and searched in upper case with the .MAC
    // suffix removed, for example "Load.mac" becomes "LOAD".
    String upperMacroName= macroName.toUpperCase();
    if (!upperMacroName.endsWith(".MAC")) {
      return;
    }
    upperMacroName= upperMacroName.substring(0, upperMacroName.length() - 4).toUpperCase();
    // Don't overwrite elements in the user's set
    if (userMacroSet.containsKey(upperMacroName)) {
      return;
    }
    macroSet.put(upperMacroName, new Macro(upperMacroName, file, is, source, fileSize));
  }

  protected void addInlineMacro(DVStatements.Statement stmnt, DVMacroJSApi dppObj, String source, String inline) {
    // lookingAt anchors at the start only, so the header must open the text while anything may
    // follow the name.
    Matcher mh= matchHeader.matcher(inline);
    if (!mh.lookingAt()) {
      // This should never happen - missing macro header
      stmnt.putError("In line macro has an invalid header");
      return;
    }
    Matcher mn= matchMacroName.matcher(inline);
    // The name search starts right after the header, and the pattern needs whitespace after the
    // name, so a name that ends the text does not match.
    mn.region(mh.end(), inline.length());
    if (!mn.lookingAt()) {
      // This should never happen - missing or invalid macro name
      stmnt.putError("In line macro name is either missing or invalid");
      return;
    }
    String macroName= mn.group("macroName").toUpperCase();
    // Inline macros are kept by the JS API object, not in this class's sets, so they stay local to
    // that object.
    dppObj.addInlineMacro(stmnt, new Macro(macroName, source, inline));
  }

  /**
   * Get a macro definition and location for the file it is stored in (usually a jar)
   * @param dppObj DPP macro object
   * @param macroName MacroName
   * @return Macro that was found
   */
  protected Macro get(DVMacroJSApi dppObj, String macroName) {
    // Search order is inline macros, user, extension, architecture, then framework; the first hit
    // wins.
    String upperMacroName= macroName.toUpperCase();
    Macro mcr;
    if ((mcr= dppObj.getMacro(upperMacroName)) != null) {
      return mcr;
    }
    if ((mcr= userMacroSet.get(upperMacroName)) != null) {
      return mcr;
    }
    if (extMacroSet != null &&
        (mcr= extMacroSet.get(upperMacroName)) != null) {
      return mcr;
    }
    if (archMacroSet != null &&
        (mcr= archMacroSet.get(upperMacroName)) != null) {
      return mcr;
    }
    // Returns null when no set holds the name.
    return frameworkMacroSet.get(upperMacroName);
  }

  /**
   * Macro class has the macro name and internal details
   */
  class Macro {

    /**
     * Macro class constructor
     * @param macroName macro name
     * @param macroFile macro file
     * @param inputStream InputStream value
     * @param sourceLocation Source location for error messages
     * @param codeLength Code Length
     */
    Macro(String macroName, File macroFile, InputStream inputStream, String sourceLocation, int codeLength) {
      this.macroName= macroName;
      this.file= macroFile;
      this.inputStream= inputStream;
      this.codeLength= codeLength;
      this.sourceLocation= sourceLocation;
      this.inlineCode= null;
    }

    /**
     * Macro class constructor for an in line macro
     * @param macroName macro name
     * @param sourceLocation Source location for error messages
     * @param inlineCode In line macro code
     */
    Macro(String macroName, String sourceLocation, String inlineCode) {
      this.macroName= macroName;
      this.file= null;
      this.inputStream= null;
      this.sourceLocation= sourceLocation;
      this.inlineCode= inlineCode;
    }

    /**
     * Execute a macro code
     * @param stmnt Statement
     * @param dppObj mcr js API object
     * @param mcrParms parameters passed to macro
     * @throws ScriptException If any error
     */
    protected void execute(DVStatements.Statement stmnt, DVMacroJSApi dppObj, String mcrParms) throws ScriptException {
      // A fresh DVCode is set before the run so each call collects its own generated lines under a
      // header naming the macro source.
      stmnt.genCode= new DVCode(null, "Macro [" + macroName + "] source location is [" + sourceLocation + "]");
      dppObj.startMacro(stmnt, macroName, mcrParms, jsCode);
      try {
        // jsCode is null until read has run without error, so read must come first.
        dppObj.getContext().eval("js", jsCode);
      } catch (Exception exc) {
        StackTraceElement elm[]= exc.getStackTrace();
        String msg= exc.getMessage() + "\nTrace back:";
        // The trace stops at the first frame of a generated macro function so frames past the
        // macro code are left out of the message.
        for (int i= 0; i < elm.length; i++) {
          msg= msg + String.format("\n  Line: %5d in method: %s", elm[i].getLineNumber(), elm[i].getMethodName());
          if (elm[i].getMethodName().startsWith("$_DVASM_$")) {
            break;
          }
        }
        throw new ScriptException(msg);
      } finally {
        // endMacro runs even on failure, so the JS API object always leaves the macro it entered.
        dppObj.endMacro();
      }
    }

    /**
     * Read macro file
     */
    protected void read() {
      boolean headerParsed= false;
      try {
        readLock.lock();
        // Both a successful build and a permanent error are cached, so the file is read and parsed
        // at most once.
        if (jsCode != null || permError != null) {
          return;
        }
        String fileContents;
        if (inlineCode == null) {
          byte[] contents;
          if (file != null) {
            contents= new byte[codeLength];
            InputStream fs= new FileInputStream(file);
            // read may return fewer bytes than asked, so it loops until the full length is in; a
            // file shorter than its recorded length ends the loop with the bytes it holds.
            for (int curLen= 0, got; curLen < codeLength; curLen+= got) {
              if ((got= fs.read(contents, curLen, codeLength - curLen)) < 0) {
                contents= Arrays.copyOf(contents, curLen);
                break;
              }
            }
            fs.close();
          } else {
            // JAR streams have no known length (codeLength is 0), so the whole stream is read; the
            // stream is closed and cannot be read again.
            contents= inputStream.readAllBytes();
            inputStream.close();
          }
          // Bytes are decoded as UTF-8, like the index reads.
          fileContents= new String(contents, StandardCharsets.UTF_8);
        } else {
          fileContents= inlineCode;
        }
        // A final newline is added so convertEmbeddedCode, which only takes lines ending in a
        // newline, does not drop the last line.
        if (!fileContents.endsWith("\n")) {
          fileContents+= "\n";
        }
        DVMacroHeaderParser parser= new DVMacroHeaderParser(new DVInputString(fileContents));
        parser.start(this);
        // Marks that later errors come from the body, so the message below names the right part.
        headerParsed= true;
        String jsCodeClean= convertEmbeddedCode(fileContents);
        // Convert mcr name to JS string, js does not permit . in function names
        String mcrNameFn= "$_DVASM_$_" + macroName.replace(".", "_") + "_$$_";
        // Make macro run in a function to give macros their own scope
        jsCode=
          "function " + mcrNameFn + "() { "
              + "const DVASM= __dvasm; "
              + "if (DVASM.getMacroName() != \"" + macroName + "\") {"
                  + "DVASM.putError(\"Code of macro [" + macroName + "] invoked by code of macro [\" + DVASM.getMacroName() + \"]\"); "
                  + "return;"
              + " } "
              + "const BigInteger= Java.type(\"java.math.BigInteger\"); "
              + "const BigDecimal= Java.type(\"java.math.BigDecimal\"); "
              + "const Pattern= Java.type(\"java.util.regex.Pattern\"); "
              + "const Matcher= Java.type(\"java.util.regex.Matcher\"); "
              + "eval(DVASM.getEvalParm());"
          + "\n"
          + jsCodeClean
          + "} "
          + mcrNameFn + "();\n";
      } catch (ParseException | ScriptException pexc) {
        if (headerParsed) {
          // Errors are kept in permError and not thrown, so every later read returns at once and
          // callers must check permError.
          permError= String.format("Error while parsing embedded code of macro [%s]\n%s", macroName, pexc.getMessage());
        } else {
          // <EOF> in a header parse message means the end of the header
          permError= String.format("Error while parsing header of macro [%s]\n%s", macroName, pexc.getMessage().replace("<EOF>", "<END_OF_HEADER>"));
        }
      } catch (IOException exc) {
        permError= String.format("I/O Error while reading macro [%s]\n%s", macroName, exc.getMessage());
      } finally {
        readLock.unlock();
      }
    }

    /**
     * Convert embedded code (starting with a \) to JavaScript code
     * @param fileContents string with file contents
     * @return string with file contents, embedded code converted to JavaScript
     * @throws ParseException if a parse error is found in embedded code
     * @throws ScriptException if JavaScript syntax error is found in embedded code
     */
    String convertEmbeddedCode(String fileContents) throws ParseException, ScriptException {
      String jsCodeClean= "";
      // The first line is skipped as the header, so counting starts at 2 to match file line
      // numbers in messages.
      int eol= fileContents.indexOf('\n'), cnt= 2;
      eol+= 1;
      while (eol < fileContents.length()) {
        int eolNext= fileContents.indexOf('\n', eol);
        // A last line with no newline is dropped; read always adds one so this does not happen
        // there.
        if (eolNext < 0) {
          break;
        }
        String currentLine= fileContents.substring(eol, eolNext);
        String jsCodeLine;
        // Only lines starting with a backslash in the first column are assembler lines; all others
        // pass through as JavaScript.
        if (currentLine.strip().equals("") ||
            currentLine.charAt(0) != '\\') {
          jsCodeLine= currentLine;
        } else {
          DVMacroInlineParser parser= new DVMacroInlineParser(new DVInputString(currentLine.substring(1)));
          parser.start();
          if (!parser.error.equals("")) {
            throw new ScriptException(String.format("Error found while parsing line[%d]\n%s", cnt, parser.error));
          }
          // A line with only a comment part becomes a formatComm call that keeps the comment
          // column.
          if ((parser.retString[0] + parser.retString[1] + parser.retString[2]).strip().equals("") &&
              !parser.retString[3].strip().equals("")) {
            int column= 0, columnStart= 0, tabPosition;
            // The text before the first '/' sets the column; a line holding no '/' makes indexOf
            // return -1 and substring throw.
            String currentLineEffectiveLineFormat= currentLine.substring(0, currentLine.indexOf('/')); // Drop comment from format
            // Expand tabs to 4 column tab stops
            while ((tabPosition= currentLineEffectiveLineFormat.indexOf('\t', columnStart)) >= 0) {
              // Tabs move to the next multiple of 4: with column 0 and "ab\t", (0 + 2 + 4) >> 2 <<
              // 2 gives 4, and "abcd\t" gives 8.
              column= ((column + tabPosition - columnStart + 4) >> 2) << 2;
              columnStart= tabPosition + 1;
            }
            column+= (currentLineEffectiveLineFormat.length() - columnStart);
            jsCodeLine=  "DVASM.formatComm(\"" + parser.retString[3] + "\", " + Integer.toString(column) + ");";
          } else {
            // A label part starting with "<" selects formatLeft and the "<" is removed; other
            // lines use formatLine.
            String jsCal= parser.retString[1].startsWith("<")? "DVASM.formatLeft(\"":"DVASM.formatLine(\"";
            if (parser.retString[1].startsWith("<")) {
              parser.retString[1]= parser.retString[1].substring(1);
            }
            // Parts are placed inside JavaScript string quotes as they are, so a quote or
            // backslash in a part changes the generated code.
            jsCodeLine=  jsCal + parser.retString[0].strip()
                + "\", \"" + parser.retString[1].strip()
                + "\", \"" + parser.retString[2].strip()
                + "\", \"" + parser.retString[3].strip() + "\");";
          }
        }
        jsCodeClean+= jsCodeLine + "\n";
        eol= eolNext + 1;
        cnt+= 1;
      }
      return jsCodeClean;
    }

    /**
     * Set permanent error(s)
     * @param msg Message(s)
     */
    protected void setPermError(String msg) {
      // As in the header parser, the first error is kept; a later call leaves it unchanged.
      readLock.lock();
      if (permError == null) {
        permError= msg;
      }
      readLock.unlock();
    }

    /**
     * Macro member variables
     */
    protected String macroName; // Macro name
    protected final File file; // macro file
    protected final InputStream inputStream; // macro InputStream value
    protected int codeLength; // Macro length
    protected final String sourceLocation; // Source location for error messages
    protected final String inlineCode; // Inline code (if any)
    protected String jsCode= null; // Macro Javascript code
    protected ArrayList<DVMacroParm> posParm= new ArrayList<DVMacroParm>(); // Positional parameters
    /**
     * Null until the header parser sets it.
     */
    protected Integer minPosParmSize= null; // Minimal number of positional parameters
    protected HashMap<String, DVMacroParm> keyParm= new HashMap<String, DVMacroParm>(); // Keyword parameters
    protected String permError= null; // Permanent error(s)
    private final ReentrantLock readLock= new ReentrantLock();

  }

  /**
   * Get environment
   * @return environement value
   */
  protected String[] getEnv() {
    // The order is architecture, options, abi, os, abiEnv; all are null until an architecture has
    // been added.
    return new String[] {architecture, options, abi, os, abiEnv};
  }

  /**
   * Get JS engine
   * @return polyglot engine
   */
  protected Engine getJSEngine() {
    return jsEngine;
  }

  /**
   * Environment variables
   */
  private String architecture= null; // Instruction set architecture
  private String options= null; // Architecture options
  private String abi= null; // Application Binary Interface
  private String os= null; // Operating System
  private String extension= null; // Architecture extension
  private DVOpCodes archOpCodes= null; // DVOpCodes for architecture
  private String archDirectory= null; // Directory for architecture
  private DVOpCodes extOpCodes= null; // DVOpCodes for architectural extension
  private String extDirectory= null; // Directory for architectural extension
  private final HashMap<String, Macro> userMacroSet= new HashMap<String, Macro>(1024); // User macro set
  private HashMap<String, Macro> extMacroSet= null; // Architectural extension macro set
  private HashMap<String, Macro> archMacroSet= null; // Architectural macro set
  private final HashMap<String, Macro> frameworkMacroSet= new HashMap<String, Macro>(1024); // Framework macro set
  private String abiEnv= null; // Application Binary Interface environment
  private final ReentrantLock architectureLock= new ReentrantLock(); // Makes changing architecture an atomic operation
  private final Engine jsEngine; // JavaScript engine
  /**
   * Macro constants for parsing
   */
  private final Pattern matchHeader= Pattern.compile("(?:^//macro[\\s\\t]+)", Pattern.CASE_INSENSITIVE);
  /**
   * Names are dot separated identifiers; each part must start with a letter or underscore, so
   * "A.B_1" matches and "1A" does not.
   */
  private final Pattern matchMacroName= Pattern.compile("(?:(?<macroName>(([a-z_][0-9a-z_]*)([\\.][a-z_][0-9a-z_]*)*))[\\s\\t]+)", Pattern.CASE_INSENSITIVE);
  // BigInteger min and max values to transform into Javascript value
  private static final BigInteger jsMaxInt= new BigInteger("+9007199254740991");
  private static final BigInteger jsMinInt= new BigInteger("-9007199254740991");
}
