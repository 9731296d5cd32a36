/*
 * Immutable position and size of a pattern tile, compared and hashed as a value over its four
 * floats.
 */
package app.render;

import app.compose.tracking.FloatHashCombiner;

public final class PatternTileGeometry {
    public final float x;
    public final float y;
    public final float width;
    public final float height;

    public PatternTileGeometry(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof PatternTileGeometry)) return false;
        PatternTileGeometry that = (PatternTileGeometry) other;
        // Float.compare treats NaN as equal to itself and 0.0f as different from -0.0f, matching
        // Float.hashCode so equal tiles hash alike.
        if (Float.compare(this.x, that.x) != 0) return false;
        if (Float.compare(this.y, that.y) != 0) return false;
        if (Float.compare(this.width, that.width) != 0) return false;
        return Float.compare(this.height, that.height) == 0;
    }

    @Override
    public int hashCode() {
        // The hash begins with x's hash times 31. It then passes that with y, and the result with
        // width, through FloatHashCombiner with multiplier 31, and adds height's hash last.
        int fHash = Float.hashCode(this.x);
        int fHash1 = fHash * 31;

        float fHash2 = y;
        fHash = FloatHashCombiner.combineFloatHash(fHash1, fHash2, 31);

        fHash2 = width;
        fHash = FloatHashCombiner.combineFloatHash(fHash, fHash2, 31);
        int iHash = Float.hashCode(this.height) + fHash;
        return iHash;
    }

    @Override
    public String toString() {
        return "PatternTileGeometry(x=" + x + ", y=" + y + ", width=" + width + ", height=" + height + ")";
    }
}
