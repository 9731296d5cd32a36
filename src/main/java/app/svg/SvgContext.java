/*
 * Holds a mutable document Box reference that is null until assigned.
 */
package app.svg;

import app.graphics.Box;

public final class SvgContext {
    public Box document;
}
