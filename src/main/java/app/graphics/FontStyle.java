/*
 * Font slant values: normal, italic or oblique.
 */
package app.graphics;

public enum FontStyle {
    NORMAL, ITALIC, OBLIQUE
}
