/*
 * Appends a string then a char to sb, changing it, and returns the builder's full text.
 */
package app.util;

public abstract class StringBuilders {
    public static String appendStringAndChar(StringBuilder sb, String string, char c) {
        return sb.append(string).append(c).toString();
    }
}
