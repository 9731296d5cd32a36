/*
 * How a gradient fills beyond its ends: pad, reflect or repeat.
 */
package app.graphics;

public enum SpreadMethod {
    PAD, REFLECT, REPEAT
}
