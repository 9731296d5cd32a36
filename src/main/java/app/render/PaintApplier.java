/*
 * Turns style properties into Android paint and canvas state for rendering. applyStyle checks each
 * bit of a style's specifiedMask with hasProperty and copies the matching values into the shape's
 * style. After the inputs of a derived setting have been copied, it rebuilds that setting on the
 * shape's fill and stroke paints: color through applyPaintColor and scaleAlpha, the dash effect,
 * and the typeface through resolveTypeface. clipToBounds and drawBackground read the current
 * render state to clip the canvas and fill it with the viewport color.
 */
package app.render;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Typeface;

import app.graphics.ClipRect;
import app.graphics.Element;
import app.graphics.EmptyElement;
import app.graphics.FontStyle;
import app.graphics.Length;
import app.graphics.Color2;
import app.graphics.Style;
import app.graphics.TextDecoration;

import java.util.Iterator;
import java.util.List;

import kotlin.math.MathKt;

public abstract class PaintApplier {

    /**
     * True when any bit of prop is set in the mask. A multi-bit prop such as 6149 therefore asks
     * whether any one of its grouped properties was given.
     */
    public static final boolean hasProperty(Style s, long prop) { return (s.specifiedMask & prop) != 0L; }

    /**
     * Sets the fill or stroke paint color. A Color2 uses its own color, an EmptyElement falls back
     * to style.color, and anything else, including null, leaves the paint unchanged.
     */
    public static final void applyPaintColor(RenderState jobCanvas, ElementRenderState renderNode, boolean isFill, Element element) {
        ((Object)jobCanvas).getClass();

        // Only the fill or stroke opacity scales the alpha here. The overall opacity field plays
        // no part in this color.
        float opacity = isFill ? renderNode.style.fillOpacity : renderNode.style.strokeOpacity;

        final int baseColor;
        if (element instanceof Color2) {
            baseColor = ((Color2) element).argb;
        } else if (element instanceof EmptyElement) {
            Color2 paintColor = renderNode.style.color;
            baseColor = paintColor.argb;
        } else {
            return;
        }
        // Example: base 0x80FF0000 with opacity 0.5 gives alpha round(128 * 0.5) = 64, so the
        // paint gets 0x40FF0000.
        int adjustedColor = scaleAlpha(baseColor, opacity);
        if (isFill) {
            renderNode.fillPaint.setColor(adjustedColor);
        } else {
            renderNode.strokePaint.setColor(adjustedColor);
        }
    }

    public static final Typeface resolveTypeface(RenderState renderContext, String fontFamily, int fontWeight, FontStyle italicFlag) {
        boolean isItalic = (italicFlag == FontStyle.ITALIC);

        int fontStyle;
        // Weights above 500 map to bold, so 500 stays normal and 600 is bold. Combined with
        // italic, this yields one of Android's four Typeface style constants.
        if (fontWeight > 500) {
            fontStyle = isItalic ? Typeface.BOLD_ITALIC : Typeface.BOLD;
        } else {
            fontStyle = isItalic ? Typeface.ITALIC : Typeface.NORMAL;
        }

        // Only generic family names are matched, and cursive and fantasy use sans-serif. Any other
        // name returns null so the caller can try its next family. The name must be non-null,
        // because a switch on a null String throws.
        switch (fontFamily) {
            case "serif":
                return Typeface.create(Typeface.SERIF, fontStyle);

            case "sans-serif":
            case "cursive":
            case "fantasy":
                return Typeface.create(Typeface.SANS_SERIF, fontStyle);

            case "monospace":
                return Typeface.create(Typeface.MONOSPACE, fontStyle);
        }
        return null;
    }

    public static final int scaleAlpha(int argb, float alpha) {
        // The mask removes the sign extension of the arithmetic shift, so an alpha byte of 0xFF
        // reads as 255 rather than -1.
        int baseAlpha = (argb >> 24) & 0xFF;
        int scaledAlpha = MathKt.roundToInt(baseAlpha * alpha);

        // Clamping keeps the alpha within one byte when the factor is negative or above 1. For
        // example, 200 * 1.5 = 300 is clamped to 255.
        if (scaledAlpha < 0) {
            scaledAlpha = 0;
        } else if (scaledAlpha > 255) {
            scaledAlpha = 255;
        }

        // Only the alpha byte is replaced; the RGB bits pass through unchanged.
        return (scaledAlpha << 24) | (argb & 0x00FFFFFF);
    }

    public static final void clipToBounds(RenderState renderContext, float x, float y, float width, float height) {
        float clipLeft = x;
        float clipTop = y;
        float clipRight = x + width;
        float clipBottom = y + height;

        // The clip path's lengths act as insets. Left and top push the near edges inward, and
        // right and bottom pull the far edges back. For example, x = 10 with width 100 and insets
        // of 5 clips from 15 to 105. Horizontal insets resolve to pixels, and vertical ones
        // resolve against height.
        ClipRect clipRect = renderContext.currentState().style.clipPath;
        if (clipRect != null) {
            clipLeft += clipRect.left.toPixels(renderContext);
            clipTop += clipRect.top.resolveHeight(renderContext);
            clipRight -= clipRect.right.toPixels(renderContext);
            clipBottom -= clipRect.bottom.resolveHeight(renderContext);
        }

        Canvas canvas = renderContext.canvas.canvas;
        canvas.clipRect(clipLeft, clipTop, clipRight, clipBottom);
    }

    /**
     * Fills the whole canvas with the viewportFill color, scaled by viewportFillOpacity when set;
     * any other element draws nothing.
     */
    public static final void drawBackground(RenderState renderContext) {
        Element fill = renderContext.currentState().style.viewportFill;

        int baseColor;
        if (fill instanceof Color2) {
            baseColor = ((Color2) fill).argb;
        } else if (fill instanceof EmptyElement) {
            baseColor = renderContext.currentState().style.color.argb;
        } else {
            return;
        }

        // When viewportFillOpacity is unset, the color's own alpha is used unchanged. A set value
        // is unboxed and scales the alpha.
        if (renderContext.currentState().style.viewportFillOpacity != null) {
            baseColor = scaleAlpha(baseColor, renderContext.currentState().style.viewportFillOpacity);
        }


        Canvas canvas = renderContext.canvas.canvas;
        // drawColor paints the whole current clip, so the fill stays inside any clip set earlier,
        // for example by clipToBounds.
        canvas.drawColor(baseColor);
    }

    // Copies the properties whose bits are set in style's mask into the shape's state and updates its paints.
    public static final void applyStyle(RenderState jobCanvas, ElementRenderState shape, Style style) {

        // Both arguments are required: getClass throws on null before any shape state changes.
        shape.getClass();
        style.getClass();

        if (PaintApplier.hasProperty(style, 4096L)) {
            shape.style.color = style.color;
        }

        if (PaintApplier.hasProperty(style, 2048L)) {
            shape.style.opacity = style.opacity;
        }

        if (PaintApplier.hasProperty(style, 1L)) {
            shape.style.fill = style.fill;
            Element fill = style.fill;
            // Fill is enabled unless it is null or is the Color2.TRANSPARENT instance, checked by
            // reference.
            shape.fillEnabled = fill != null && fill != Color2.TRANSPARENT;
        }
        if (PaintApplier.hasProperty(style, 4L)) {
            shape.style.fillOpacity = style.fillOpacity;
        }


        // 6149 is the sum of the fill, fill-opacity, opacity and color bits (1 + 4 + 2048 + 4096).
        // A change to any of them recomputes the fill color, which reads values already copied
        // above, so the copies must come first.
        if (PaintApplier.hasProperty(style, 6149L)) {
            PaintApplier.applyPaintColor(jobCanvas, shape, true, shape.style.fill);
        }

        if (PaintApplier.hasProperty(style, 2L)) {
            shape.style.fillRule = style.fillRule;
        }

        if (PaintApplier.hasProperty(style, 8L)) {
            shape.style.stroke = style.stroke;
            Element stroke = style.stroke;
            shape.strokeEnabled = stroke != null && stroke != Color2.TRANSPARENT;
        }
        if (PaintApplier.hasProperty(style, 16L)) {
            shape.style.strokeOpacity = style.strokeOpacity;
        }

        // 6168 groups the stroke, stroke-opacity, opacity and color bits (8 + 16 + 2048 + 4096).
        // The stroke color is rebuilt from the just-updated shape state.
        if (PaintApplier.hasProperty(style, 6168L)) {
            PaintApplier.applyPaintColor(jobCanvas, shape, false, shape.style.stroke);
        }

        if (PaintApplier.hasProperty(style, 34359738368L)) {
            shape.style.vectorEffect = style.vectorEffect;
        }


        if (PaintApplier.hasProperty(style, 32L)) {
            shape.style.strokeWidth = style.strokeWidth;
            // strokeWidth must be non-null when its bit is set, or this throws.
            shape.strokePaint.setStrokeWidth(style.strokeWidth.resolveWidth(jobCanvas));
        }
        if (PaintApplier.hasProperty(style, 64L)) {
            shape.style.strokeLinecap = style.strokeLinecap;
            // A null cap is stored in the style but leaves the paint's current cap unchanged; the
            // line join below behaves the same way.
            if (style.strokeLinecap != null) {
                switch (style.strokeLinecap) {
                    case BUTT:
                        shape.strokePaint.setStrokeCap(Paint.Cap.BUTT);
                        break;
                    case ROUND:
                        shape.strokePaint.setStrokeCap(Paint.Cap.ROUND);
                        break;
                    case SQUARE:
                        shape.strokePaint.setStrokeCap(Paint.Cap.SQUARE);
                        break;
                }
            }
        }
        if (PaintApplier.hasProperty(style, 128L)) {
            shape.style.strokeLinejoin = style.strokeLinejoin;
            if (style.strokeLinejoin != null) {
                switch (style.strokeLinejoin) {
                    case MITER:
                        shape.strokePaint.setStrokeJoin(Paint.Join.MITER);
                        break;
                    case BEVEL:
                        shape.strokePaint.setStrokeJoin(Paint.Join.BEVEL);
                        break;
                    case ROUND:
                        shape.strokePaint.setStrokeJoin(Paint.Join.ROUND);
                        break;
                }
            }
        }
        if (PaintApplier.hasProperty(style, 256L)) {
            shape.style.strokeMiterLimit = style.strokeMiterLimit;

            shape.strokePaint.setStrokeMiter(style.strokeMiterLimit);
        }
        if (PaintApplier.hasProperty(style, 512L)) {
            shape.style.strokeDashArray = style.strokeDashArray;
        }
        if (PaintApplier.hasProperty(style, 1024L)) {
            shape.style.strokeDashOffset = style.strokeDashOffset;
        }

        // 1536 covers the dash array and dash offset bits (512 + 1024). Both are read back from
        // the shape's style, so giving only an offset reuses a dash array set earlier.
        if (PaintApplier.hasProperty(style, 1536L)) {
            Length[] dashArray = shape.style.strokeDashArray;
            if (dashArray == null) {
                shape.strokePaint.setPathEffect(null);
            } else {
                int baseLen = dashArray.length;
                // DashPathEffect needs on/off pairs, so an odd-length list is repeated once. For
                // example, [5,3,2] becomes [5,3,2,5,3,2] with sum 20. An empty array gives no
                // intervals and a zero sum.
                int intervalLen = (baseLen % 2 == 0) ? baseLen : baseLen * 2;
                float[] intervals = new float[intervalLen];

                float sum = 0.0f;
                for (int idx = 0; idx < intervalLen; ++idx) {
                    float pixelVal = dashArray[idx % baseLen].resolveWidth(jobCanvas);
                    intervals[idx] = pixelVal;
                    sum += pixelVal;
                }

                // A zero total would describe a pattern of no length, so dashing is switched off.
                if (sum == 0.0f) {
                    shape.strokePaint.setPathEffect(null);
                } else {
                    // strokeDashOffset must be set whenever a dash array with a non-zero total is,
                    // or this throws.
                    float rawOffset = shape.style.strokeDashOffset.resolveWidth(jobCanvas);

                    // A negative offset is shifted forward by one period. With sum 20, an offset
                    // of -5 gives -5 % 20 + 20 = 15. Non-negative offsets pass through unchanged.
                    float normalizedOffset = rawOffset < 0.0f ? (rawOffset % sum + sum) : rawOffset;

                    shape.strokePaint.setPathEffect(new DashPathEffect(intervals, normalizedOffset));
                }
            }
        }

        if (PaintApplier.hasProperty(style, 16384L)) {
            // The current state's fill-paint text size is taken as the base that resolveAgainst
            // uses for both paints.
            float basePixels = jobCanvas.currentState().fillPaint.getTextSize();

            shape.style.fontSize = style.fontSize;


            shape.fillPaint.setTextSize(style.fontSize.resolveAgainst(jobCanvas, basePixels));


            shape.strokePaint.setTextSize(style.fontSize.resolveAgainst(jobCanvas, basePixels));
        }
        if (PaintApplier.hasProperty(style, 8192L)) {
            shape.style.fontFamilies = style.fontFamilies;
        }

        // A weight of -1 or 1 is a relative step. -1 lowers the current weight by 100 unless it is
        // 100 or less, and 1 raises it by 100 unless it is 900 or more, so 400 with 1 becomes 500.
        // Any other value, null included, replaces the weight. A step requires the shape to
        // already hold a weight, because it is unboxed.
        if (PaintApplier.hasProperty(style, 32768L)) {
            Integer weightStep = style.fontWeight;
            if (weightStep != null && weightStep == -1) {
                Integer currentWeight = shape.style.fontWeight;
                if (currentWeight > 100) {
                    shape.style.fontWeight = currentWeight - 100;
                }
            } else if (weightStep != null && weightStep == 1) {
                Integer currentWeight = shape.style.fontWeight;
                if (currentWeight < 900) {
                    shape.style.fontWeight = currentWeight + 100;
                }
            } else {
                shape.style.fontWeight = style.fontWeight;
            }
        }

        if (PaintApplier.hasProperty(style, 65536L)) {
            shape.style.fontStyle = style.fontStyle;
        }

        // 106496 groups family, weight and style (8192 + 32768 + 65536). The first family that
        // resolveTypeface recognizes wins; otherwise serif is used. Both paints receive the same
        // typeface.
        if (PaintApplier.hasProperty(style, 106496L)) {

            List fontFamilies = shape.style.fontFamilies;
            Typeface resolvedTypeface = null;

            if (fontFamilies != null) {
                Iterator family = fontFamilies.iterator();
                while (family.hasNext()) {
                    String tFamily = (String) family.next();
                    resolvedTypeface = PaintApplier.resolveTypeface(jobCanvas, tFamily, shape.style.fontWeight, shape.style.fontStyle);
                    if (resolvedTypeface != null) {
                        break;
                    }
                }
            }

            if (resolvedTypeface == null) {
                resolvedTypeface = PaintApplier.resolveTypeface(jobCanvas, "serif", shape.style.fontWeight, shape.style.fontStyle);
            }

            shape.fillPaint.setTypeface(resolvedTypeface);
            shape.strokePaint.setTypeface(resolvedTypeface);
        }

        if (PaintApplier.hasProperty(style, 131072L)) {
            shape.style.textDecoration = style.textDecoration;

            // Each paint gets the flag that matches the decoration; any other value, null
            // included, clears both strike-through and underline.
            shape.fillPaint.setStrikeThruText(style.textDecoration == TextDecoration.LINE_THROUGH);
            shape.fillPaint.setUnderlineText(style.textDecoration == TextDecoration.UNDERLINE);
            shape.strokePaint.setStrikeThruText(style.textDecoration == TextDecoration.LINE_THROUGH);
            shape.strokePaint.setUnderlineText(style.textDecoration == TextDecoration.UNDERLINE);
        }
        if (PaintApplier.hasProperty(style, 68719476736L)) {
            shape.style.direction = style.direction;
        }

        if (PaintApplier.hasProperty(style, 262144L)) {
            shape.style.textAnchor = style.textAnchor;
        }


        if (PaintApplier.hasProperty(style, 524288L)) {
            shape.style.overflowVisible = style.overflowVisible;
        }

        // The properties from here on are only copied into the shape's style; no paint setting is
        // derived from them in this method.
        if (PaintApplier.hasProperty(style, 2097152L)) {
            shape.style.markerStart = style.markerStart;
        }
        if (PaintApplier.hasProperty(style, 4194304L)) {
            shape.style.markerMid = style.markerMid;
        }
        if (PaintApplier.hasProperty(style, 8388608L)) {
            shape.style.markerEnd = style.markerEnd;
        }

        if (PaintApplier.hasProperty(style, 16777216L)) {
            shape.style.display = style.display;
        }
        if (PaintApplier.hasProperty(style, 33554432L)) {
            shape.style.visibility = style.visibility;
        }

        if (PaintApplier.hasProperty(style, 1048576L)) {
            shape.style.clipPath = style.clipPath;
        }

        if (PaintApplier.hasProperty(style, 268435456L)) {
            shape.style.clipPathRef = style.clipPathRef;
        }

        if (PaintApplier.hasProperty(style, 536870912L)) {
            shape.style.clipRule = style.clipRule;
        }

        if (PaintApplier.hasProperty(style, 1073741824L)) {
            shape.style.maskRef = style.maskRef;
        }

        if (PaintApplier.hasProperty(style, 67108864L)) {
            shape.style.stopColor = style.stopColor;
        }
        if (PaintApplier.hasProperty(style, 134217728L)) {
            shape.style.stopOpacity = style.stopOpacity;
        }

        if (PaintApplier.hasProperty(style, 8589934592L)) {
            shape.style.viewportFill = style.viewportFill;
        }

        if (PaintApplier.hasProperty(style, 17179869184L)) {
            shape.style.viewportFillOpacity = style.viewportFillOpacity;
        }

        if (PaintApplier.hasProperty(style, 137438953472L)) {
            shape.style.renderMode = style.renderMode;
        }
    }
}
