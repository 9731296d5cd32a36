/*
 * Base view for overlay elements: a RelativeLayout that keeps the host context, the WidgetObject
 * model and one MATCH_PARENT layout params object that subclasses and image callbacks reuse. The
 * constructor adds a separate shadow layer when the style has a shadow and the node type name
 * lacks "flex". The layer is sized and offset so that its inner shape lines up with the element's
 * own rectangle, while the blur and offset fit around it. applyBackground, called separately,
 * paints the fill and border as one LayerDrawable.
 */
package app.overlay2;

import app.adapter.BorderData;
import app.content.NodeType;
import app.content.WidgetObject;
import app.style.CornerRadiusStyle;
import app.style.ElementStyle;
import app.style.ShadowStyle;
import app.util2.DisplayUtils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import kotlin.text.StringsKt;

public class BaseElementView extends RelativeLayout {
    public final Context hostContext;
    public final WidgetObject model;
    /**
     * Shared MATCH_PARENT params; child views added later by load callbacks use this same object
     * to fill the element.
     */
    public final RelativeLayout.LayoutParams layoutParams;

    public BaseElementView(Context context, WidgetObject widgetObject, Rect parentRect) {
        super(context);
        this.hostContext = context;
        this.model = widgetObject;
        this.layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        NodeType nodeType = widgetObject.type;
        if (nodeType != null) {
            // The flex check ignores case, so a type name containing "Flex" or "FLEX" also gets no
            // shadow layer.
            String typeName = nodeType.name();
            // Flex nodes get no separate shadow layer
            if (typeName != null && !StringsKt.contains(typeName, "flex", true)) {
                ElementStyle elementStyle = widgetObject.style;
                if (elementStyle != null && elementStyle.getShadow() != null) {
                    View shadowView = new FrameLayout(context);
                    if (elementStyle != null) {
                        ShapeDrawable shapeDrawable = new ShapeDrawable();
                        // Eight values, an x and a y radius for each of the four corners as
                        // RoundRectShape expects; all zero gives square corners when no corner
                        // radius is set.
                        float[] radii = {0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
                        ShadowStyle shadow = elementStyle.getShadow();
                        if (shadow != null) {
                            CornerRadiusStyle cornerRadius = elementStyle.getCornerRadius();
                            if (cornerRadius != null) {
                                radii = cornerRadius.toPixelArray();
                            }
                            // Room added on every side to hold the blur: 1.5 times the blur
                            // radius, truncated, so a blur of 4 gives 6.
                            int blurRadius = (int) (shadow.getBlurRadius() * 1.5);
                            shapeDrawable.setShape(new RoundRectShape(radii, null, null));
                            // The fill stays transparent so only the paint's shadow layer shows;
                            // with no colorWithOpacity no shadow layer is set and nothing visible
                            // is drawn.
                            shapeDrawable.getPaint().setColor(Color.TRANSPARENT);
                            Integer colorWithOpacity = shadow.getColorWithOpacity();
                            if (colorWithOpacity != null) {
                                shapeDrawable.getPaint().setShadowLayer(shadow.getBlurRadius(), shadow.getOffsetX(), shadow.getOffsetY(), colorWithOpacity.intValue());
                            }
                            // A paint shadow on shapes needs a software layer to render under
                            // hardware acceleration on older API levels.
                            shadowView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                            RelativeLayout.LayoutParams createLayoutParams = widgetObject.createLayoutParams(parentRect);
                            // Grows the element's size by the blur room on both sides plus the
                            // absolute offset: width 100, blur room 6 and offsetX -3 give 100 + 12
                            // + 3 = 115.
                            createLayoutParams.width = (int) (((float) ((blurRadius * 2) + createLayoutParams.width)) + Math.abs(shadow.getOffsetX()));
                            createLayoutParams.height = (int) (((float) ((blurRadius * 2) + createLayoutParams.height)) + Math.abs(shadow.getOffsetY()));
                            // Each margin shrinks by the blur room, and also by the offset on the
                            // side the shadow moves toward: with offsetX -3 and room 6 the left
                            // margin drops by 9 and the right by 6.
                            createLayoutParams.setMargins((createLayoutParams.leftMargin - blurRadius) - (shadow.getOffsetX() < 0.0f ? Math.abs((int) shadow.getOffsetX()) : 0), (createLayoutParams.topMargin - blurRadius) - (shadow.getOffsetY() < 0.0f ? Math.abs((int) shadow.getOffsetY()) : 0), (createLayoutParams.rightMargin - blurRadius) - (shadow.getOffsetX() > 0.0f ? Math.abs((int) shadow.getOffsetX()) : 0), (createLayoutParams.bottomMargin - blurRadius) - (shadow.getOffsetY() > 0.0f ? Math.abs((int) shadow.getOffsetY()) : 0));
                            shadowView.setLayoutParams(createLayoutParams);
                            LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{shapeDrawable});
                            // The insets put the shape back on the element's own rectangle:
                            // continuing the example, left inset 3 + 6 = 9 and right inset 0 + 6 =
                            // 6, matching the widened margins.
                            layerDrawable.setLayerInset(0, Math.abs(Math.min((int) shadow.getOffsetX(), 0)) + blurRadius, Math.abs(Math.min((int) shadow.getOffsetY(), 0)) + blurRadius, Math.abs(Math.max((int) shadow.getOffsetX(), 0)) + blurRadius, Math.abs(Math.max((int) shadow.getOffsetY(), 0)) + blurRadius);
                            shadowView.setBackground(layerDrawable);
                        }
                    }
                    // Added in the base constructor, so it draws beneath any views that subclass
                    // constructors add afterwards.
                    addView(shadowView);
                }
            }
        }
    }

    /**
     * Builds the background from up to two layers, fill then border; it does nothing when the
     * style is null or neither layer applies.
     */
    public final void applyBackground() {
        ElementStyle elementStyle = this.model.style;
        if (elementStyle != null) {
            ArrayList arrayList = new ArrayList();
            ShapeDrawable fillDrawable = new ShapeDrawable();
            ShapeDrawable strokeDrawable = new ShapeDrawable();
            int i = 0;
            float[] radii = {0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
            CornerRadiusStyle cornerRadius = elementStyle.getCornerRadius();
            if (cornerRadius != null) {
                radii = cornerRadius.toPixelArray();
                // Only the fill takes the rounded shape here; with no corner radius it keeps
                // ShapeDrawable's default rectangle.
                fillDrawable.setShape(new RoundRectShape(radii, null, null));
            }
            String background = elementStyle.getBackground();
            // The fill is added only for a non-empty background string that parses together with
            // the style's opacity.
            if (!(background == null || background.length() == 0)) {
                Integer parseColorWithAlpha = DisplayUtils.parseColorWithAlpha(elementStyle.getBackground(), elementStyle.getOpacity());
                if (parseColorWithAlpha != null) {
                    int intValue = parseColorWithAlpha.intValue();
                    fillDrawable.getPaint().setColor(intValue);
                    setBackgroundColor(intValue);
                    arrayList.add(fillDrawable);
                }
            }
            BorderData border = elementStyle.getBorder();
            int strokeWidth = 0;
            if (border != null) {
                // A stroke is centred on the shape's edge, and the inset below moves that edge in
                // by half the width, so a weight of 2 gives a 4-pixel stroke covering the outer 4
                // pixels.
                strokeWidth = border.getWeight().getValue() * 2;
                if (strokeWidth > 0) {
                    try {
                        strokeDrawable.setShape(new RoundRectShape(radii, null, radii));
                        strokeDrawable.getPaint().setStyle(Paint.Style.STROKE);
                        strokeDrawable.getPaint().setStrokeWidth(strokeWidth);
                        Integer parseColorWithAlpha2 = DisplayUtils.parseColorWithAlpha(border.getColor(), border.getOpacity());
                        if (parseColorWithAlpha2 != null) {
                            strokeDrawable.getPaint().setColor(parseColorWithAlpha2.intValue());
                        }
                        arrayList.add(strokeDrawable);
                    } catch (Exception unused) {
                        strokeDrawable.setShape(new RoundRectShape(radii, null, radii));
                        strokeDrawable.getPaint().setStyle(Paint.Style.STROKE);
                        strokeDrawable.getPaint().setColor(Color.WHITE);
                        strokeDrawable.getPaint().setStrokeWidth((float) strokeWidth);
                    }
                }
            }
            if (!arrayList.isEmpty()) {
                Drawable[] drawableArr = (Drawable[]) arrayList.toArray(new Drawable[0]);
                LayerDrawable layerDrawable = new LayerDrawable(drawableArr);
                // Every layer, the fill included, gets the same inset, so the fill also stops half
                // a stroke inside the edge; with no border the inset is 0.
                int inset = strokeWidth > 0 ? strokeWidth / 2 : 0;
                int length = drawableArr.length;
                while (i < length) {
                    layerDrawable.setLayerInset(i, inset, inset, inset, inset);
                    i++;
                }
                // Replaces any background set earlier in this method, including the plain color
                // set for the fill.
                setBackground(layerDrawable);
            }
        }
    }

    final public Context getMContext() {
        return this.hostContext;
    }

    final public RelativeLayout.LayoutParams getMLayoutParams() {
        return this.layoutParams;
    }

    final public WidgetObject getMModel() {
        return this.model;
    }

    public final void clearForeground() {
        setForeground(null);
    }
}
