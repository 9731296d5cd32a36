/*
 * Path fill rules: non-zero winding or even-odd.
 */
package app.graphics;

public enum FillRule {
    NON_ZERO, EVEN_ODD
}
