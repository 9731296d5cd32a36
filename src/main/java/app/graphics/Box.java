/*
 * Plain mutable rectangle whose four public float fields Length reads as a view box or viewport
 * when resolving percentages.
 */
package app.graphics;

/** Rectangle given as (x, y, width, height). */
public final class Box {
    public float x;
    public float y;
    public float width;
    public float height;

    public Box(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    @Override
    public final String toString() {
        // Prints, for example, [0.0 0.0 10.0 5.0].
        return "[" + x + " " + y + " " + width + " " + height + "]";
    }
}
