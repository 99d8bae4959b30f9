package framework;

import java.util.HashMap;
import java.util.regex.Pattern;

import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.HostAccess;
import org.graalvm.polyglot.PolyglotAccess;
import org.graalvm.polyglot.ResourceLimits;

/**
 * Class defining the APIs available to macro jar developer for JS macros.
 * An instance of DVMacroJSApi is bound into its JS context under the name __dvasm.
 * <br>
 * Public methods defined in this class can freely be used by script JS code.
 */

public class DVMacroJSApi {

    private final DVParseInput parseInput;
    private Context context;

    protected DVMacroJSApi(DVParseInput parseInput, DVMacros macros) {
        this.parseInput = parseInput;
        this.macros = macros;                           // Initial macros - will be replaced
        // One context per instance, built on the shared engine from the initial macros. Host
        // lookup is limited to this class, BigInteger, BigDecimal, Pattern and Matcher.
        context = Context.newBuilder("js")
                .engine(macros.getJSEngine())
                .allowHostClassLookup(s -> {
                        return (s.equals("framework.DVMacroJSApi")
                    || s.equals("java.math.BigInteger")
                    || s.equals("java.math.BigDecimal")
                    || s.equals("java.util.regex.Pattern")
                    || s.equals("java.util.regex.Matcher")
                );
            })
                .allowHostClassLoading(true)
                .allowHostAccess(HostAccess.ALL)
                .allowPolyglotAccess(PolyglotAccess.ALL)
                .resourceLimits(ResourceLimits.newBuilder().statementLimit(Integer.MAX_VALUE, null).build())
                .build();
        // Scripts reach this object as __dvasm, and all its public methods can be called from JS.
        context.getBindings("js").putMember("__dvasm", this);
    }

    /**
     * Add a single line to the currently generating output.
     * @param s         line to be generated
     */
    public void insertLine(String s) {
        // Adds the newline here, so callers pass a line without its terminator. The bytes use the
        // platform default charset.
        parseInput.insertLine((s + "\n").getBytes());
    }

    /**
     * Add a single line to the currently generating output - but only the instruction part
     * (i.e. No code line formatting)
     * @param label     label field
     * @param opCode    opcode field
     * @param parms     parm field
     * @param comment   comment to follow the instructing
     */
    public void formatLeft(String label, String opCode, String parms, String comment) {
        parseInput.formatLeft(label, opCode, parms, comment);
    }

    /**
     * Add a single line to the currently generating output.
     * This method retrieves the desired formatting information so a
     * neat, consistent and beautiful generated line is issued
     * @param label     label field
     * @param opCode    opcode field
     * @param parms     parm field
     * @param comment   comment to follow the instructing
     */
    public void formatLine(String label, String opCode, String parms, String comment) {
        parseInput.formatLine(label, opCode, parms, comment);
    }

    /**
     * Format comment so it is neatly indented and positioned for
     * subsequent output lines
     * @param c         Comment preceded by one or more whitespace or space followed by asterisk
     */
    public void formatComm(String c, int ndxAdj) {
        parseInput.formatComm(c, ndxAdj);
    }

    /**
     * Increase currently applicable indentation
     */
    public void setIndentIn() {
        parseInput.setIndentIn();
    }

    /**
     * Decrease currently applicable indentation
     */
    public void setIndentOut() {
        parseInput.setIndentOut();
    }

    /**
     * Mark all as though processing the macro named
     * @param evalOwner     Pending statement object to own any code generated, info, warnings or error messages
     * @param macroName     Macro name from invocation
     * @param parmValue     Parameter
     * @param jsCode        JS code segment
     */
    protected void startMacro(DVStatements.Statement evalOwner, String macroName, String parmValue, String jsCode) {
        // The owner is also put on the current DVThread, which must be a DVThread or the cast
        // throws ClassCastException. Messages issued by the script go to this owner.
        this.evalOwner = evalOwner;
        ((DVThread)DVThread.currentThread()).setEvalOwner(this.evalOwner);
        parseInput.startMacro(macroName, evalOwner);
        this.macroName = macroName;
        this.evalParm = parmValue;
        this.jsCode = jsCode;
    }

    /**
     * Stop processing the macro named
     */
    protected void endMacro() {
        parseInput.endMacro();
    }

    /**
     * Return the in-line Macro object for a given macroName, or null if there is none
     * @param macroName     Name of the in-line macro
     */
    protected DVMacros.Macro getMacro(String macroName) {
        DVMacros.Macro macro = null;
        if (inlineMacroSet != null) {
            macro = inlineMacroSet.get(macroName);
        }
        return macro;
    }

    protected void addInlineMacro(DVStatements.Statement expStmt, DVMacros.Macro localMacro) {
        if (inlineMacroSet == null) {
            inlineMacroSet = new HashMap<>();
        }
        // The first definition of a name wins. A later duplicate is reported as an error on
        // expStmt and is discarded.
        if (inlineMacroSet.putIfAbsent(localMacro.macroName, localMacro) != null) {
            expStmt.putError(String.format("In-line macro [%s] already exists - new macro definition ignored", localMacro.macroName));
        }
    }

    protected Context getContext() {
        return context;
    }

    /**
     * Return to caller name of the macro which is currently being expanded
     * @return (String) macro name
     */
    public String getMacroName() {
        return macroName;
    }

    public String getEvalParm() {
        return evalParm;
    }

    public String getCode() {
        return jsCode;
    }
    /**
     * Return to caller the environment of the current macros
     * @return (String[]) environment entries
     */
    public String[] getEnv() {
        return macros.getEnv();
    }

    protected void setEnv(DVMacros macros) {
        this.macros = macros;
    }

    /**
     * Issue an informational message for the statement being expanded.
     * @param info      informational text
     */
    public void putInfo(String info) {
        // Before startMacro has run, evalOwner is null and the message methods throw
        // NullPointerException.
        evalOwner.putInfo(info);
    }

    /**
     * Issue a warning message for the statement being expanded.
     * @param warning   warning message text
     */
    public void putWarning(String warning) {
        evalOwner.putWarning(warning);
    }

    /**
     * Issue an error message for the statement being expanded.
     * @param error     Error message text
     */
    public void putError(String error) {
        evalOwner.putError(error);
    }

    /**
     * Save a JS global value, by name
     * @param key           Thing being saved and put
     * @param value         (Object) value to be saved
     */
    public void putJSGlobal(String key, Object value) {
        // Globals live for the life of this object and are shared by every macro expanded through
        // it. They are not cleared between macros.
        jSGlobal.put(key, value);
    }

    /**
     * Retrieve a JS global, by name
     * @param key           Thing being retrieved
     * @return              (Object) value saved under key
     */
    public Object getJSGlobal(String key) {
        return jSGlobal.get(key);
    }

    /**
     * Delete a JS global, by name
     * @param key           Thing being dropped
     * @return              (Object) value that is deleted
     */
    public Object dropJSGlobal(String key) {
        return jSGlobal.remove(key);
    }

    /**
     * Returns a string describing the language in which the script is written
     * @return              (String) language name
     */
    public String getLanguage() {
        return "ASM";
    }

    /**
     * Return a name for a new label which is unique to the current instruction
     * stream
     * @return              String form of a label name that is unique
     */
    public String getNewLabel() {
        labelNo++;
        // The counter starts at 0 and is incremented first, so the first label is "Asm000001". The
        // numbering is zero-padded to six digits and grows wider past 999999.
        return String.format("Asm%06d", labelNo);
    }

    protected DVMacros macros = null;
    private DVStatements.Statement evalOwner;
    private String macroName;
    private String evalParm;
    private String jsCode;

    private HashMap<String, DVMacros.Macro> inlineMacroSet;
    private HashMap<String, Object> jSGlobal = new HashMap<>();
    private int labelNo = 0;
    private final Pattern expRegister = Pattern.compile("(?<prefix>.*)(?<begin>[0-9]+)[-](?<end>[0-9]+)$");
}
