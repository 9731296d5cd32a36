/*
 * Builds a new Style holding a starting value for each property, so every call returns an
 * independent object that callers can change freely. The Length values are created fresh on each
 * call, while Color2.BLACK and the enum values are shared references.
 */
package app.graphics;

/**
 * Creates a Style holding the default value of every property. */
public abstract class StyleDefaults {
    public static Style create() {
        Style style = new Style();
        // -1L has every bit set in the mask.
        style.specifiedMask = -1L;
        style.fill = Color2.BLACK;
        style.fillRule = FillRule.NON_ZERO;
        style.fillOpacity = 1.0f;
        // No stroke paint by default.
        style.stroke = null;
        style.strokeOpacity = 1.0f;
        // One-argument Length means pixels, so the stroke is 1px wide.
        style.strokeWidth = new Length(1.0f);
        style.strokeLinecap = LineCap.BUTT;
        style.strokeLinejoin = LineJoin.MITER;
        style.strokeMiterLimit = 4.0f;
        style.strokeDashArray = null;
        style.strokeDashOffset = new Length(0.0f);
        style.opacity = 1.0f;
        style.color = Color2.BLACK;
        style.fontFamilies = null;
        // 12pt resolves to 16px through Length.toPixels.
        style.fontSize = new Length(12.0f, LengthUnit.PT);
        style.fontWeight = 400;
        style.fontStyle = FontStyle.NORMAL;
        style.textDecoration = TextDecoration.NONE;
        style.direction = TextDirection.LTR;
        style.textAnchor = TextAnchor.START;
        style.overflowVisible = true;
        style.clipPath = null;
        style.markerStart = null;
        style.markerMid = null;
        style.markerEnd = null;
        style.display = true;
        style.visibility = true;
        style.stopColor = Color2.BLACK;
        style.stopOpacity = 1.0f;
        style.clipPathRef = null;
        style.clipRule = FillRule.NON_ZERO;
        style.maskRef = null;
        style.solidColor = null;
        style.solidOpacity = 1.0f;
        style.viewportFill = null;
        style.viewportFillOpacity = 1.0f;
        style.vectorEffect = VectorEffect.NONE;
        style.renderMode = RenderMode.AUTO;
        return style;
    }
}
