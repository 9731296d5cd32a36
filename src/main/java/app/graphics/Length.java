/*
 * Converts a number with a unit into pixels at 96 pixels per inch. Absolute units need no state.
 * EM and EX scale by the current fill paint's text size. PERCENT is measured against the current
 * view box, then the viewport, and yields the bare number when both are null. toPixels is the
 * general path, resolveAgainst, resolveWidth and resolveHeight only change what percentages are
 * measured against, and toPx converts without any state.
 */
package app.graphics;

import app.render.RenderState;

import kotlin.NoWhenBranchMatchedException;

public final class Length implements Cloneable {
    
    // Fields
    public final float value;
    public final LengthUnit unit;
    
    // Constructors
    public Length(float value, LengthUnit unit) {
        this.value = value;
        this.unit = unit;
    }
    
    /**
     * Unitless lengths are taken as pixels.
     */
    public Length(float value) {
        this.value = value;
        this.unit = LengthUnit.PX;
    }
    
    // Properties
    public final boolean isZero() { return value == 0f; }
    
    public final boolean isNegative() { return value < 0f; }
    
    // Functions
    public final float resolveAgainst(RenderState state, float referenceSize) {
        // Percent of a caller-given size: 50% of 200 gives 100.
        if (unit == LengthUnit.PERCENT) return value * referenceSize / 100f;
        return toPixels(state);
    }
    
    public final float resolveWidth(RenderState state) {
        if (unit == LengthUnit.PERCENT) {
            // View box first, then viewport; without either the raw percentage number is returned.
            Box vb = state.current().viewBox;
            if (vb == null) vb = state.current().viewPort;
            if (vb == null) return value;
            float vbW = vb.width;
            float refLen;
            // Percentages refer to the box diagonal divided by sqrt(2)
            if (vbW == vb.height)
                refLen = vbW;
            else
                refLen = (float) (Math.sqrt(vbW * vbW + vb.height * vb.height)
                        / 1.414213562373095);
            // Example: a 300 by 400 box has diagonal 500, so refLen is about 353.55 and 10% gives
            // about 35.36.
            return value * refLen / 100f;
        }
        return toPixels(state);
    }
    
    public final float resolveHeight(RenderState state) {
        if (unit == LengthUnit.PERCENT) {
            Box vb = state.current().viewBox;
            if (vb == null) vb = state.current().viewPort;
            if (vb == null) return value;
            // Percent of the box height: 25% of 400 gives 100.
            return value * vb.height / 100f;
        }
        return toPixels(state);
    }
    
    public final float toPixels(RenderState state) {
        switch (unit) {
            case PX:
                return value;
            case PT:
                // 72 points per inch, so 12pt gives 16px; a pica is 12 points.
                return value * 96f / 72f;
            case PC:
                return value * 96f / 6f;
            case CM:
                return value * 96f / 2.54f;
            case MM:
                return value * 96f / 25.4f;
            case IN:
                return value * 96f;
            case EM:
                return value * state.current().fillPaint.getTextSize();
            case EX:
                // One ex is taken as half the text size: with size 16, 2ex gives 16.
                return state.current().fillPaint.getTextSize() / 2f * value;
            case PERCENT:
                Box vb = state.current().viewBox;
                if (vb == null) vb = state.current().viewPort;
                // Plain toPixels measures percentages against the box width.
                return vb != null ? value * vb.width / 100f : value;
            default:
                throw new NoWhenBranchMatchedException();
        }
    }
    
    public final float toPx() {
        switch (unit) {
            case PX:
                return value;
            case PT:
                return value * 96f / 72f;
            case PC:
                return value * 96f / 6f;
            case CM:
                return value * 96f / 2.54f;
            case MM:
                return value * 96f / 25.4f;
            case IN:
                return value * 96f;
            case EM:
            case EX:
            case PERCENT:
                // No state is available here, so relative units return their number unconverted:
                // 50% gives 50.
                return value;
            default:
                throw new NoWhenBranchMatchedException();
        }
    }
    
    @Override
    public final Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
    
    @Override
    public final String toString() {
        return value + unit.suffix;
    }
}
