/*
 * Walks text content to collect the area it would cover, moving an x cursor along a fixed baseline
 * by each string's measured width. visitNode handles a text-path node itself, adding the bounds of
 * the referenced path, and returns false; other nodes return true. visitText adds glyph bounds
 * only when the context asks for measurement, but it always advances currentX, so each string is
 * placed after the ones before it.
 */
package app.render;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import app.logging.SdkLogger;
import app.svg.ReferenceResolver;
import app.svg.dom.PathElement;
import app.svg.dom.SvgElement;
import app.svg.dom.SvgNode;
import app.svg.dom.TextPathNode;

import java.util.Objects;

/**
 * Collects bounds without drawing
 */
public final class TextBoundsCollector extends TextVisitor {
    public final RenderState context;
    public final float baselineY;
    public final RectF bounds;
    public float currentX;

    public TextBoundsCollector(RenderState ctx, float startX, float baselineY) {
        ((Object)ctx).getClass();
        this.context = ctx;
        this.currentX = startX;
        this.baselineY = baselineY;
        // The bounds start empty. RectF.union sets an empty rect to the first non-empty one, so
        // the origin is not forced into the result.
        this.bounds = new RectF();
    }

    @Override
    public boolean visitNode(SvgNode node) {
        if (node instanceof TextPathNode) {
            TextPathNode pathNode = (TextPathNode) node;
            ReferenceResolver referenceResolver = node.referenceResolver;

            SvgElement svgMixin = referenceResolver.resolveReference(pathNode.href);
            if (svgMixin == null) {
                SdkLogger.debug("WMSvgTextPath path reference '%s' not found " + pathNode.href);
                return false;
            }

            // The reference must resolve to a PathElement; any other element makes this cast
            // throw.
            PathElement pathMixin = (PathElement) svgMixin;
            final String d = pathMixin.pathData;

            AndroidPathConverter converter = new AndroidPathConverter(Objects.requireNonNull(d));
            Path path = converter.path;
            // The element's transform is applied before measuring, so the bounds are in the
            // transformed coordinates.
            final Matrix matrix = pathMixin.transform;
            if (matrix != null) {
                path.transform(matrix);
            }

            RectF pathBounds = new RectF();
            path.computeBounds(pathBounds, true);

            bounds.union(pathBounds);
            return false;
        }
        return true;
    }

    @Override
    public void visitText(String text) {
        ((Object)text).getClass();
        if (this.context.shouldMeasure()) {
            final Rect textBounds = new Rect();
            context.currentState().fillPaint.getTextBounds(text, 0, text.length(), textBounds);

            // getTextBounds reports bounds relative to the text origin, with the top negative
            // above the baseline. Offsetting by (currentX, baselineY) moves them to where the
            // string would be drawn.
            RectF tBounds = new RectF(textBounds);
            tBounds.offset(this.currentX, this.baselineY);
            bounds.union(tBounds);
        }

        this.currentX += context.currentState().fillPaint.measureText(text);
    }
}
