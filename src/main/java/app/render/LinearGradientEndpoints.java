/*
 * Immutable pair of gradient endpoints, from (x1, y1) to (x2, y2), compared and hashed as a value
 * over the four floats.
 */
package app.render;

import app.compose.tracking.FloatHashCombiner;

public final class LinearGradientEndpoints {
    public final float x1;
    public final float y1;
    public final float x2;
    public final float y2;

    public LinearGradientEndpoints(float x1, float y1, float x2, float y2) {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof LinearGradientEndpoints)) return false;
        LinearGradientEndpoints that = (LinearGradientEndpoints) other;
        // Float.compare is used instead of ==, so NaN equals NaN and 0.0f differs from -0.0f,
        // which keeps equals consistent with Float.hashCode.
        if (Float.compare(this.x1, that.x1) != 0) return false;
        if (Float.compare(this.y1, that.y1) != 0) return false;
        if (Float.compare(this.x2, that.x2) != 0) return false;
        return Float.compare(this.y2, that.y2) == 0;
    }

    @Override
    public int hashCode() {
        // The chain begins with x1's hash times 31. It then passes that with y1, and the result
        // with x2, through FloatHashCombiner with multiplier 31, and finally adds y2's Float hash.
        int fHash = Float.hashCode(x1);
        int fHash1 = fHash * 31;
        float fHash2 = y1;
        fHash = FloatHashCombiner.combineFloatHash(fHash1, fHash2, 31);
        float fHash3 = x2;
        fHash = FloatHashCombiner.combineFloatHash(fHash, fHash3, 31);
        int iHash = Float.hashCode(y2) + fHash;
        return iHash;
    }

    @Override
    public String toString() {
        return "LinearGradientEndpoints(x1=" + x1 + ", y1=" + y1 + ", x2=" + x2 + ", y2=" + y2 + ")";
    }
}
