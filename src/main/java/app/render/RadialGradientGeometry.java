/*
 * Immutable centre and radius of a radial gradient, compared and hashed as a value over its three
 * floats.
 */
package app.render;

import app.compose.tracking.FloatHashCombiner;

public final class RadialGradientGeometry {
    public final float cx;

    public final float cy;

    public final float radius;

    /**
     * The r argument is stored as radius, and toString prints it back under the name r.
     */
    public RadialGradientGeometry(float cx, float cy, float r) {
        this.cx = cx;
        this.cy = cy;
        this.radius = r;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof RadialGradientGeometry)) return false;
        RadialGradientGeometry that = (RadialGradientGeometry) other;
        // Float.compare makes NaN equal to itself and separates 0.0f from -0.0f, in line with
        // Float.hashCode.
        if (Float.compare(this.cx, that.cx) != 0) return false;
        if (Float.compare(this.cy, that.cy) != 0) return false;
        return Float.compare(this.radius, that.radius) == 0;
    }

    @Override
    public int hashCode() {
        // cx's hash times 31 is combined with cy through FloatHashCombiner using multiplier 31,
        // and radius's hash is added to the result.
        int fHash = Float.hashCode(this.cx);
        int fHash1 = fHash * 31;
        float iHash1 = cy;
        fHash = FloatHashCombiner.combineFloatHash(fHash1, iHash1, 31);
        int iHash = Float.hashCode(this.radius) + fHash;
        return iHash;
    }

    @Override
    public String toString() {
        return "RadialGradientGeometry(cx=" + cx + ", cy=" + cy + ", r=" + radius + ")";
    }
}
