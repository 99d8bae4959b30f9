/*
 * Holds the settings of one named macro parameter: integer, boolean, list and keyword flags,
 * optional list size bounds, and a default value with an empty-default flag.
 */
package framework;

public class DVMacroParm {
    protected String name;
    protected boolean isInt = false;
    protected boolean isBool = false;
    protected boolean isList = false;
    protected Integer minListSize = null;
    protected Integer maxListSize = null;
    protected boolean isKeyWord = false;
    protected String defaultValue = null;
    protected boolean defaultValueEmpty = false;

    protected DVMacroParm(String name) {
        this.name = name;
    }
}
