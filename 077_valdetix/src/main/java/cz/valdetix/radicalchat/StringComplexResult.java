/*
 * Carries a text with start and stop indexes; a new instance is empty, with both indexes -1 and
 * isValid false.
 */
package cz.valdetix.radicalchat;

public class StringComplexResult {

    public String text;
    public int startIndex;
    public int stopIndex;
    public boolean isValid;

    public StringComplexResult() {
        text = "";
        startIndex = -1;
        stopIndex = -1;
        isValid = false;
    }
}
