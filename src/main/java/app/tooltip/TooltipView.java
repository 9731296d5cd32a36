/*
 * Shows a speech-bubble tooltip beside a target view, hosting the content view inside a rounded
 * bubble whose fill, border, corner radii and preferred side the constructor reads from the
 * component definition. positionBubble measures the target on screen, picks the first side in
 * preference order where the bubble fits, and stores the bubble rectangle and arrow tip in local
 * coordinates; onLayout then places the content inside the bubble and onDraw builds the
 * bubble-and-arrow path. Once the view is attached, listeners on the target's view tree observer
 * run checkTargetVisibility on scroll and layout. That check dismisses through onDismiss when the
 * target is detached, hidden or off screen, and repositions when the target has moved. A press on
 * the target can swallow its whole gesture, touches inside the bubble reach the content, and other
 * touches are returned unhandled; detaching or hiding the window removes the listeners and
 * dismisses unless a target press was seen or dismissal is suppressed.
 */
package app.tooltip;

import app.adapter.BorderData;
import app.adapter.WeightData;
import app.answers.list.BackgroundLayerList;
import app.answers.list.WMBackgroundLayer;
import app.carousel.StyleUtils;
import app.content.WidgetObject;
import app.data.SizeData;
import app.overlay2.ClickableOverlayView;
import app.overlay2.TextElementView;
import app.style.CornerRadiusStyle;
import app.style.ElementStyle;
import app.style.HorizontalAlign;
import app.style.PositionStyle;
import app.style.VerticalAlign;
import app.util2.HtmlColorUtils;
import tracking.ComponentDefinition;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;

import androidx.drawerlayout.widget.DrawerLayout;

import java.util.Iterator;

import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

/**
 * Fills the whole area its parent gives it but draws and takes touches only within bubbleRect.
 * targetRect is in screen pixels, while bubbleRect, arrowX and arrowY are local to this view;
 * positionBubble and dispatchTouchEvent convert between the two by subtracting this view's screen
 * location.
 */
public final class TooltipView extends ViewGroup {
   public final TextElementView contentView;
   /**
    * Its attachment, visibility and screen position decide both where the bubble goes and when
    * onDismiss runs.
    */
   public final View targetView;
   /**
    * When non-null, positionBubble copies it into targetRect instead of measuring targetView; it
    * is compared against the screen size, so it is read as screen pixels.
    */
   public final RectF targetBounds;
   public final ComponentDefinition config;
   /**
    * dispatchTouchEvent unboxes the result as a Boolean to decide whether a gesture starting on
    * the target is consumed.
    */
   public final Function0 onTargetTouched;
   public final Function0 onDismiss;
   /**
    * Receives a fresh copy of targetRect each time positionBubble measures the target, so the
    * receiver cannot alter the view's own rectangle.
    */
   public final Function1 onBoundsChanged;
   /**
    * Preferred side from the style, fixed after construction; Top puts the bubble above the target
    * with the arrow pointing down at it.
    */
   public final Side placement;
   public final Paint fillPaint;
   public final Paint strokePaint;
   public final Path path;
   public final CornerRadiusStyle cornerRadii;
   /**
    * These are pixels: 16, 12 and 20 dp scaled by density. At density 2 the default corner radius
    * is 32 px, the gap between target and bubble edge is 24 px and the arrow base is 40 px wide.
    */
   public final float defaultRadius;
   public final float gapPx;
   public final float arrowWidth;
   /**
    * Equal to the border stroke width; the bubble is this much larger than the content on every
    * side, and onLayout insets the content by it.
    */
   public final float strokePadding;
   /**
    * Bubble bounds in this view's coordinates, set by positionBubble and read by onLayout, onDraw
    * and dispatchTouchEvent; empty until the first positioning.
    */
   public final RectF bubbleRect;
   /**
    * Arrow tip in local coordinates; onDraw clamps only the coordinate running along the bubble
    * edge, while the other stays at the target's edge.
    */
   public float arrowX;
   public float arrowY;
   /**
    * Side chosen by the last positionBubble, which differs from placement when the preferred side
    * has no room; onDraw shapes the arrow by it.
    */
   public Side currentPlacement;
   // Screen bounds of the target the bubble points at
   public final RectF targetRect;
   /**
    * The target's observer the listeners were added to, kept so that detachListeners removes them
    * from that same observer.
    */
   public ViewTreeObserver treeObserver;
   public DrawerLayout drawerLayout;
   /**
    * Prevents adding the drawer listener twice and tells detachListeners whether there is one to
    * remove.
    */
   public boolean drawerListenerAttached;
   public final DrawerCloseListener drawerListener;
   /**
    * True from a target press that onTargetTouched consumed until that gesture's up or cancel.
    */
   public boolean touchConsumed;
   public boolean dismissSuppressed;
   /**
    * Set on a press inside the target and never cleared in this class; once it or
    * dismissSuppressed is set, detaching or hiding the window no longer calls onDismiss.
    */
   public boolean touchStarted;
   public final ViewTreeObserver.OnGlobalLayoutListener layoutListener;
   public final ViewTreeObserver.OnScrollChangedListener scrollListener;

   public TooltipView(Context context, TextElementView contentView, View targetView, RectF targetBounds, ComponentDefinition config, Function0 onTargetTouched, Function0 onDismiss, Function1 onBoundsChanged) {
      super(context, null);
      this.contentView = contentView;
      this.targetView = targetView;
      this.targetBounds = targetBounds;
      this.config = config;
      this.onTargetTouched = onTargetTouched;
      this.onDismiss = onDismiss;
      this.onBoundsChanged = onBoundsChanged;
      WidgetObject rootElement;
      ElementStyle rootStyle;
      PositionStyle position;
      VerticalAlign yAlign;
      // Any missing link among config, root element, style or position falls back to Top here and
      // to Center below.
      if (config == null || (rootElement = config.rootVisualElement) == null || (rootStyle = rootElement.style) == null || (position = rootStyle.getPosition()) == null || (yAlign = position.getVerticalReference()) == null) {
         yAlign = VerticalAlign.Top;
      }

      HorizontalAlign xAlign;
      if (config == null || (rootElement = config.rootVisualElement) == null || (rootStyle = rootElement.style) == null || (position = rootStyle.getPosition()) == null || (xAlign = position.getHorizontalReference()) == null) {
         xAlign = HorizontalAlign.Center;
      }

      // A vertical reference of Top or Bottom picks that side outright; any other vertical value
      // lets the horizontal reference decide, and a horizontal value other than Left or Right ends
      // at Top. Example: vertical neither Top nor Bottom with horizontal Right gives Side.Right.
      Side side;
      switch(yAlign) {
      case Top:
         side = Side.Top;
         break;
      case Bottom:
         side = Side.Bottom;
         break;
      default:
         switch(xAlign) {
         case Left:
            side = Side.Left;
            break;
         case Right:
            side = Side.Right;
            break;
         default:
            side = Side.Top;
            break;
         }
         break;
      }

      this.placement = side;
      Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
      WidgetObject root;
      if (config != null) {
         root = config.rootVisualElement;
      } else {
         root = null;
      }

      BackgroundLayerList layers;
      WMBackgroundLayer firstLayer;
      // firstOrNull yields null for an empty layer list, which then falls back exactly like a
      // missing list.
      if (root != null && (layers = root.backgroundLayers) != null) {
         firstLayer = (WMBackgroundLayer)CollectionsKt.firstOrNull(layers);
      } else {
         firstLayer = null;
      }

      // The first background layer wins over the element style
      String background;
      if (firstLayer == null || (background = firstLayer.getBackground()) == null) {
         if (root != null) {
            ElementStyle backgroundStyle = root.style;
            if (backgroundStyle != null) {
               background = backgroundStyle.getBackground();
            } else {
               background = null;
            }
         } else {
            background = null;
         }
      }

      Object opacityValue;
      // Opacity uses the same layer-then-style fallback as the background but independently, so
      // the colour can come from the layer while the opacity comes from the style.
      if (firstLayer == null || (opacityValue = firstLayer.getOpacity()) == null) {
         if (root != null) {
            ElementStyle opacityStyle = root.style;
            if (opacityStyle != null) {
               opacityValue = opacityStyle.getOpacity();
            } else {
               opacityValue = null;
            }
         } else {
            opacityValue = null;
         }
      }

      float borderOpacity = 1.0F;
      float opacity;
      // Opacity may be a number or a numeric string; any other type, or a string that does not
      // parse, counts as fully opaque.
      if (opacityValue instanceof Number) {
         opacity = ((Number)opacityValue).floatValue();
      } else if (opacityValue instanceof String) {
         Float parsedOpacity = StringsKt.toFloatOrNull((String)opacityValue);
         opacity = parsedOpacity != null ? parsedOpacity : 1.0F;
      } else {
         opacity = 1.0F;
      }

      // Opaque white stays the fill when there is no background or the colour cannot be parsed.
      int baseColor = Color.WHITE;
      // Any exception thrown while parsing leaves baseColor white.
      if (background != null) {
         try {
            baseColor = HtmlColorUtils.INSTANCE.parseColorOrDefault(Color.WHITE, background);
         } catch (Exception e) {
         }
      }

      int color;
      // Below 1, the opacity replaces the colour's alpha byte and keeps its RGB: opacity 0.5 gives
      // (int)127.5 = 127, so 0xFF3366CC becomes 0x7F3366CC. At or above 1, the parsed colour keeps
      // its own alpha; a negative opacity clamps to alpha 0.
      if (opacity >= 1.0F) {
         color = baseColor;
      } else {
         color = baseColor & 16777215 | RangesKt.coerceIn((int)(opacity * 255.0F), 0, 255) << 24;
      }
      paint.setColor(color);
      paint.setStyle(Paint.Style.FILL);
      // The shadow (8 px blur, 4 px down) is black with alpha opacity × 100, so opacity 1 gives
      // alpha 100 and 0.5 gives 50, fading with the fill.
      int shadowColor = Color.argb((int)(opacity * 100.0F), 0, 0, 0);
      paint.setShadowLayer(8.0F, 0.0F, 4.0F, shadowColor);
      this.fillPaint = paint;
      ComponentDefinition definition = this.config;
      WidgetObject element;
      Paint strokePaint;
      // strokePaint is null only when there is no config or root element; a root with no border
      // anywhere still gets a stroke paint, of width 0.
      if (definition != null && (element = definition.rootVisualElement) != null) {
         ElementStyle elementStyle = element.style;
         BorderData border;
         WeightData weight;
         int borderWeight;
         int strokeColor;
         float strokeWidth;
         boolean hasBorder;
         // An own border counts only when its average weight is above 0. Weights are dp and become
         // pixels below, so weight 2 at density 3 gives a 6 px stroke.
         if (elementStyle != null && (border = elementStyle.getBorder()) != null && (weight = border.getWeight()) != null && (borderWeight = weight.average()) > 0) {
            ElementStyle colorStyle = element.style;
            BorderData colorBorder;
            String borderColor;
            if (colorStyle != null && (colorBorder = colorStyle.getBorder()) != null && (borderColor = colorBorder.getColor()) != null) {
               // Opaque black is used when no border colour is given.
               strokeColor = HtmlColorUtils.INSTANCE.parseColorOrDefault(Color.BLACK, borderColor);
            } else {
               strokeColor = Color.BLACK;
            }

            strokeWidth = (float)borderWeight * this.getResources().getDisplayMetrics().density;
            ElementStyle opacityStyle = element.style;
            if (opacityStyle != null) {
               BorderData opacityBorder = opacityStyle.getBorder();
               if (opacityBorder != null) {
                  borderOpacity = opacityBorder.getOpacity();
               }
            }

            hasBorder = true;
         } else {
            strokeColor = Color.BLACK;
            hasBorder = false;
            strokeWidth = 0.0F;
         }

         // No own border: fall back to the border of a nested element
         if (!hasBorder) {
            // Used only when the root has no positive border of its own; a border found here sets
            // colour, width and opacity without checking that its weight is positive.
            WidgetObject borderElement = StyleUtils.findBorderNode(element);
            if (borderElement != null) {
               ElementStyle borderStyle = borderElement.style;
               if (borderStyle != null) {
                  BorderData borderData = borderStyle.getBorder();
                  if (borderData != null) {
                     String borderColor = borderData.getColor();
                     strokeColor = borderColor != null ? HtmlColorUtils.INSTANCE.parseColorOrDefault(Color.BLACK, borderColor) : Color.BLACK;
                     strokeWidth = (float)borderData.getWeight().average() * this.getResources().getDisplayMetrics().density;
                     borderOpacity = borderData.getOpacity();
                  }
               }
            }
         }

         strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
         strokePaint.setStyle(Paint.Style.STROKE);
         strokePaint.setColor(strokeColor);
         strokePaint.setStrokeWidth(strokeWidth);
         // Applied after setColor, so border opacity overrides the colour's own alpha: 0.4 gives
         // (int)102.0 = 102, and values outside 0..1 clamp to 0 or 255.
         strokePaint.setAlpha(RangesKt.coerceIn((int)(borderOpacity * 255.0F), 0, 255));
         strokePaint.setStrokeJoin(Paint.Join.ROUND);
         strokePaint.setStrokeCap(Paint.Cap.ROUND);
         strokePaint.setStrokeMiter(10.0F);
      } else {
         strokePaint = null;
      }

      this.strokePaint = strokePaint;
      this.path = new Path();
      // Without corner radii in the style, onDraw uses defaultRadius for all four corners.
      CornerRadiusStyle radii = null;
      ComponentDefinition radiusDefinition = this.config;
      if (radiusDefinition != null) {
         WidgetObject radiusElement = radiusDefinition.rootVisualElement;
         if (radiusElement != null) {
            ElementStyle radiusStyle = radiusElement.style;
            if (radiusStyle != null) {
               radii = radiusStyle.getCornerRadius();
            }
         }
      }

      this.cornerRadii = radii;
      this.defaultRadius = this.getResources().getDisplayMetrics().density * 16.0F;
      this.gapPx = this.getResources().getDisplayMetrics().density * 12.0F;
      this.arrowWidth = this.getResources().getDisplayMetrics().density * 20.0F;
      float padding;
      // Read back from the paint, so strokePadding is 0 whenever strokePaint is null.
      if (this.strokePaint != null) {
         padding = this.strokePaint.getStrokeWidth();
      } else {
         padding = 0.0F;
      }

      this.strokePadding = padding;
      this.bubbleRect = new RectF();
      this.currentPlacement = this.placement;
      this.targetRect = new RectF();
      this.drawerListener = new DrawerCloseListener(this);
      // A ViewGroup skips onDraw by default; clearing this flag is what lets the bubble path be
      // drawn.
      this.setWillNotDraw(false);
      this.setClickable(false);
      if (contentView instanceof TextElementView) {
         contentView.clearForeground();
      }
      // getChildAt(0) returns null when the content has no children, which the null check covers.
      View firstChild = contentView.getChildAt(0);
      if (firstChild != null && firstChild instanceof ClickableOverlayView) {
         ((ClickableOverlayView)firstChild).clearForeground();
      }

      // Size changes of the content must reposition the bubble, because the bubble dimensions are
      // derived from the content size.
      contentView.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> onContentLayoutChange(this, v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));
      this.addView(contentView);
      // Created here but registered only in onAttachedToWindow, on the target's observer rather
      // than this view's; both listeners end in checkTargetVisibility.
      this.layoutListener = () -> onTargetGlobalLayout(this);
      this.scrollListener = () -> onTargetScrollChanged(this);
   }

   /**
    * Runs for every layout of the content, including those caused by onLayout moving it into a new
    * bubbleRect; returning early on a pure move keeps those moves from triggering another
    * positioning.
    */
   public static final void onContentLayoutChange(TooltipView tooltip, View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
      // Only a size change of the content needs a new position
      if (right - left == oldRight - oldLeft && bottom - top == oldBottom - oldTop) {
         return;
      }
      // positionBubble may call requestLayout, so it runs from the message queue rather than
      // inside the layout pass that reported the change.
      tooltip.post(() -> repositionAfterLayoutChange(tooltip));
   }

   public static final void repositionAfterLayoutChange(TooltipView tooltip) {
      tooltip.positionBubble();
   }

   public static final void onTargetScrollChanged(TooltipView tooltip) {
      tooltip.checkTargetVisibility();
   }

   /**
    * Runs on every scroll and global layout of the target's tree. It dismisses when the target is
    * detached, not VISIBLE, or entirely off screen, and also when any of these checks throws.
    * Otherwise it repositions only when the target's screen bounds differ from targetRect, so
    * unrelated scrolls and layouts cause no relayout.
    */
   public final void checkTargetVisibility() {
      try {
         if (!this.targetView.isAttachedToWindow()) {
            Function0 dismiss = this.onDismiss;
            if (dismiss != null) {
               dismiss.invoke();
            }
         } else if (this.targetView.getVisibility() != View.VISIBLE) {
            Function0 dismiss = this.onDismiss;
            if (dismiss != null) {
               dismiss.invoke();
            }
         } else {
            int[] location = new int[2];
            this.targetView.getLocationOnScreen(location);
            float left = (float)location[0];
            float top = (float)location[1];
            float right = (float)this.targetView.getWidth() + left;
            float bottom = (float)this.targetView.getHeight() + top;
            int screenHeight = this.getResources().getDisplayMetrics().heightPixels;
            int screenWidth = this.getResources().getDisplayMetrics().widthPixels;
            // A target partly on screen still counts. Example: on a 1920 px tall screen, a target
            // spanning y 1900..2000 stays, while one at 1930..2000 dismisses.
            if (!new RectF(left, top, right, bottom).intersects(0.0F, 0.0F, (float)screenWidth, (float)screenHeight)) {
               Function0 dismiss = this.onDismiss;
               if (dismiss != null) {
                  dismiss.invoke();
               }
            } else {
               RectF target = this.targetRect;
               if (target.left != left || target.top != top || target.right != right || target.bottom != bottom) {
                  this.positionBubble();
               }
            }
         }
      } catch (Exception e) {
         Function0 dismiss = this.onDismiss;
         if (dismiss != null) {
            dismiss.invoke();
         }
      }
   }

   @Override
   public final boolean dispatchTouchEvent(MotionEvent event) {
      // Raw coordinates are screen pixels, matching targetRect, so the target test needs no
      // conversion.
      float rx = event.getRawX();
      float ry = event.getRawY();
      // A press inside the target runs onTargetTouched, and its result decides whether the whole
      // gesture is swallowed. touchStarted then keeps detach from calling onDismiss.
      if (event.getAction() == MotionEvent.ACTION_DOWN && this.targetRect.contains(rx, ry)) {
         this.touchStarted = true;
         // Returning false for the down tells the parent this view does not want the gesture, so
         // the rest of it goes elsewhere.
         return this.touchConsumed = (Boolean)this.onTargetTouched.invoke();
      } else if (this.touchConsumed) {
         // The gesture ends on ACTION_UP or ACTION_CANCEL, so the next one is judged afresh.
         if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            this.touchConsumed = false;
         }

         return true;
      } else {
         int[] loc = new int[2];
         this.getLocationOnScreen(loc);
         float lx = rx - (float)loc[0];
         float ly = ry - (float)loc[1];
         // bubbleRect is local, so the raw point is shifted by this view's screen position first.
         // Returning false outside the bubble leaves the touch unhandled here, so views beneath
         // the tooltip can take it.
         return this.bubbleRect.contains(lx, ly) ? super.dispatchTouchEvent(event) : false;
      }
   }

   @Override
   public final void onAttachedToWindow() {
      super.onAttachedToWindow();
      // Listeners are added only if the target is already attached and its observer is alive;
      // otherwise the tooltip is neither tracked nor positioned through this path.
      if (this.targetView.isAttachedToWindow()) {
         ViewTreeObserver obs = this.targetView.getViewTreeObserver();
         if (obs.isAlive()) {
            this.treeObserver = obs;
            obs.addOnGlobalLayoutListener(this.layoutListener);
            obs.addOnScrollChangedListener(this.scrollListener);
            // Posted, so the first positionBubble and the drawer lookup run after the attach has
            // completed rather than during it.
            this.post(() -> attachToDrawer(this));
         }
      }
   }

   @Override
   public final void onDetachedFromWindow() {
      super.onDetachedFromWindow();
      // detachListeners clears its fields, so running it again after a window hide finds nothing
      // left to remove.
      this.detachListeners();
      if (!this.touchStarted && !this.dismissSuppressed) {
         Function0 dismiss = this.onDismiss;
         if (dismiss != null) {
            dismiss.invoke();
         }
      }

   }

   @Override
   public final void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      this.path.reset();
      // Half the stroke width insets the path so that the stroke, centred on it, stays within
      // bubbleRect: a 6 px stroke moves each edge 3 px inward.
      float strokeHalf = (this.strokePaint != null ? this.strokePaint.getStrokeWidth() : 0.0F) / 2.0F;
      float density = this.getResources().getDisplayMetrics().density;
      float left = this.bubbleRect.left + strokeHalf;
      float top = this.bubbleRect.top + strokeHalf;
      float right = this.bubbleRect.right - strokeHalf;
      float bottom = this.bubbleRect.bottom - strokeHalf;
      CornerRadiusStyle radii = this.cornerRadii;
      // Radii come in dp from the style, or as defaultRadius already in pixels, less half the
      // stroke and never below 0. Example: 8 dp at density 2 with a 6 px stroke gives 16 − 3 = 13
      // px.
      float tl = RangesKt.coerceAtLeast((radii != null ? (float)radii.getTopLeft() * density : this.defaultRadius) - strokeHalf, 0.0F);
      float tr = RangesKt.coerceAtLeast((radii != null ? (float)radii.getTopRight() * density : this.defaultRadius) - strokeHalf, 0.0F);
      float bl = RangesKt.coerceAtLeast((radii != null ? (float)radii.getBottomLeft() * density : this.defaultRadius) - strokeHalf, 0.0F);
      float br = RangesKt.coerceAtLeast((radii != null ? (float)radii.getBottomRight() * density : this.defaultRadius) - strokeHalf, 0.0F);
      // The arrow tip sits at (arrowX, arrowY); its base is kept clear of the rounded corners
      switch(this.currentPlacement) {
      case Top: {
         float inset = Math.max(bl, br);
         float halfArrow = this.arrowWidth / 2.0F;
         float minX = left + inset + halfArrow;
         float maxX = right - inset - halfArrow;
         // Example: bubble edges 0..100, bottom corners 16 px and a 40 px arrow give the range
         // 36..64, so an arrowX of 5 draws the tip at 36. On a bubble too narrow for this, the
         // ends cross, and min/max swap them so coerceIn still gets a valid range.
         float cx = RangesKt.coerceIn(this.arrowX, Math.min(minX, maxX), Math.max(minX, maxX));
         // The path starts at the tip, runs along one half of the arrow base, rounds all four
         // corners with quadratic curves whose control point is the rectangle corner, and closes
         // from the other half, so bubble and arrow form one shape.
         this.path.moveTo(cx, this.arrowY);
         this.path.lineTo(cx - this.arrowWidth / 2.0F, bottom);
         this.path.lineTo(left + bl, bottom);
         this.path.quadTo(left, bottom, left, bottom - bl);
         this.path.lineTo(left, top + tl);
         this.path.quadTo(left, top, tl + left, top);
         this.path.lineTo(right - tr, top);
         this.path.quadTo(right, top, right, tr + top);
         this.path.lineTo(right, bottom - br);
         this.path.quadTo(right, bottom, right - br, bottom);
         this.path.lineTo(this.arrowWidth / 2.0F + cx, bottom);
         this.path.close();
         break;
      }
      case Bottom: {
         // Mirror of Top: the arrow base lies on the top edge, so the clamp uses the top corners.
         float inset = Math.max(tl, tr);
         float halfArrow = this.arrowWidth / 2.0F;
         float minX = left + inset + halfArrow;
         float maxX = right - inset - halfArrow;
         float cx = RangesKt.coerceIn(this.arrowX, Math.min(minX, maxX), Math.max(minX, maxX));
         this.path.moveTo(cx, this.arrowY);
         this.path.lineTo(cx - this.arrowWidth / 2.0F, top);
         this.path.lineTo(left + tl, top);
         this.path.quadTo(left, top, left, tl + top);
         this.path.lineTo(left, bottom - bl);
         this.path.quadTo(left, bottom, bl + left, bottom);
         this.path.lineTo(right - br, bottom);
         this.path.quadTo(right, bottom, right, bottom - br);
         this.path.lineTo(right, top + tr);
         this.path.quadTo(right, top, right - tr, top);
         this.path.lineTo(this.arrowWidth / 2.0F + cx, top);
         this.path.close();
         break;
      }
      case Left: {
         // The bubble is left of the target, so the arrow base lies on the right edge and the
         // right corners bound it vertically.
         float inset = Math.max(tr, br);
         float halfArrow = this.arrowWidth / 2.0F;
         float minY = top + inset + halfArrow;
         float maxY = bottom - inset - halfArrow;
         float cy = RangesKt.coerceIn(this.arrowY, Math.min(minY, maxY), Math.max(minY, maxY));
         this.path.moveTo(this.arrowX, cy);
         this.path.lineTo(right, cy - this.arrowWidth / 2.0F);
         this.path.lineTo(right, top + tr);
         this.path.quadTo(right, top, right - tr, top);
         this.path.lineTo(left + tl, top);
         this.path.quadTo(left, top, left, tl + top);
         this.path.lineTo(left, bottom - bl);
         this.path.quadTo(left, bottom, bl + left, bottom);
         this.path.lineTo(right - br, bottom);
         this.path.quadTo(right, bottom, right, bottom - br);
         this.path.lineTo(right, this.arrowWidth / 2.0F + cy);
         this.path.close();
         break;
      }
      case Right: {
         // The bubble is right of the target, so the arrow base lies on the left edge and the left
         // corners bound it vertically.
         float inset = Math.max(tl, bl);
         float halfArrow = this.arrowWidth / 2.0F;
         float minY = top + inset + halfArrow;
         float maxY = bottom - inset - halfArrow;
         float cy = RangesKt.coerceIn(this.arrowY, Math.min(minY, maxY), Math.max(minY, maxY));
         this.path.moveTo(this.arrowX, cy);
         this.path.lineTo(left, cy - this.arrowWidth / 2.0F);
         this.path.lineTo(left, top + tl);
         this.path.quadTo(left, top, tl + left, top);
         this.path.lineTo(right - tr, top);
         this.path.quadTo(right, top, right, tr + top);
         this.path.lineTo(right, bottom - br);
         this.path.quadTo(right, bottom, right - br, bottom);
         this.path.lineTo(left + bl, bottom);
         this.path.quadTo(left, bottom, left, bottom - bl);
         this.path.lineTo(left, this.arrowWidth / 2.0F + cy);
         this.path.close();
         break;
      }
      default:
         throw new NoWhenBranchMatchedException();
      }

      // The fill is drawn first so the stroke covers its edge; both use the same path, so the
      // arrow is bordered too.
      canvas.drawPath(this.path, this.fillPaint);
      if (this.strokePaint != null) {
         canvas.drawPath(this.path, this.strokePaint);
      }

   }

   @Override
   public final void onLayout(boolean changed, int l, int t, int r, int b) {
      // The content sits strokePadding inside the bubble's top-left corner at its measured size;
      // the int cast drops any fraction of a pixel.
      int left = (int)(this.bubbleRect.left + this.strokePadding);
      int top = (int)(this.bubbleRect.top + this.strokePadding);
      this.contentView.layout(left, top, this.contentView.getMeasuredWidth() + left, this.contentView.getMeasuredHeight() + top);
   }

   @Override
   public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      LayoutParams lp = this.contentView.getLayoutParams();
      // A positive layout size is enforced exactly; otherwise the content picks its own size.
      int wSpec = lp.width > 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY) : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
      int hSpec = lp.height > 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY) : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
      this.measureChild(this.contentView, wSpec, hSpec);
      // This view reports the sizes from the parent's specs regardless of the content, so the
      // bubble can be placed anywhere within them.
      int widthSize = MeasureSpec.getSize(widthMeasureSpec);
      int heightSize = MeasureSpec.getSize(heightMeasureSpec);
      this.setMeasuredDimension(widthSize, heightSize);
   }

   @Override
   public final void onWindowVisibilityChanged(int visibility) {
      super.onWindowVisibilityChanged(visibility);
      // Any visibility other than VISIBLE stops tracking and dismisses under the same conditions
      // as detaching.
      if (visibility != View.VISIBLE) {
         this.detachListeners();
         if (!this.touchStarted && !this.dismissSuppressed) {
            Function0 dismiss = this.onDismiss;
            if (dismiss != null) {
               dismiss.invoke();
            }
         }
      }

   }

   /**
    * Recomputes targetRect, the side, bubbleRect and the arrow tip. It is reached from the posted
    * attach step, from content size changes and from checkTargetVisibility, and it dismisses
    * whenever the target cannot be pointed at.
    */
   public final void positionBubble() {
      // A detached, hidden or zero-sized target dismisses instead of positioning.
      if (this.targetView.isAttachedToWindow() && this.targetView.getVisibility() == View.VISIBLE && this.targetView.getWidth() > 0 && this.targetView.getHeight() > 0) {
         // Old bubble, compared at the end so that requestLayout is skipped when nothing moved.
         RectF previous = new RectF(this.bubbleRect);
         if (this.targetBounds != null) {
            this.targetRect.set(this.targetBounds);
         } else {
            int[] location = new int[2];
            this.targetView.getLocationOnScreen(location);
            this.targetRect.set((float)location[0], (float)location[1], (float)this.targetView.getWidth() + (float)location[0], (float)location[1] + (float)this.targetView.getHeight());
         }

         int screenHeight = this.getResources().getDisplayMetrics().heightPixels;
         int screenWidth = this.getResources().getDisplayMetrics().widthPixels;
         Function1 boundsCallback = this.onBoundsChanged;
         if (boundsCallback != null) {
            boundsCallback.invoke(new RectF(this.targetRect));
         }

         if (this.targetRect.intersects(0.0F, 0.0F, (float)screenWidth, (float)screenHeight)) {
            LayoutParams lp = this.contentView.getLayoutParams();
            // The bubble is the content plus strokePadding on each side, preferring a positive
            // layout size over the measured one. Example: 200 × 80 content with a 6 px stroke
            // gives a 212 × 92 bubble.
            float contentWidth = lp.width > 0 ? (float)lp.width : (float)this.contentView.getMeasuredWidth();
            float bubbleW = this.strokePadding * 2.0F + contentWidth;
            float contentHeight = lp.height > 0 ? (float)lp.height : (float)this.contentView.getMeasuredHeight();
            float bubbleH = this.strokePadding * 2.0F + contentHeight;
            ComponentDefinition definition = this.config;
            WidgetObject rootElement;
            ElementStyle rootStyle;
            PositionStyle position;
            if (definition != null && (rootElement = definition.rootVisualElement) != null && (rootStyle = rootElement.style) != null) {
               position = rootStyle.getPosition();
            } else {
               position = null;
            }

            SizeData horizontal = null;
            if (position != null) {
               horizontal = position.getHorizontal();
            }

            // Offsets are converted to pixels against the screen width and height. For Top and
            // Bottom, offsetY pushes the bubble away from the target and offsetX shifts it left;
            // for Left and Right, offsetX pushes it away and offsetY shifts it down. The arrow tip
            // moves by the same amounts.
            float offsetX = horizontal != null ? horizontal.toPixels(screenWidth) : 0.0F;
            SizeData vertical = null;
            if (position != null) {
               vertical = position.getVertical();
            }

            float offsetY = vertical != null ? vertical.toPixels(screenHeight) : 0.0F;
            Iterable candidates;
            // Preference order: the configured side, then its opposite, then the two sides across
            // the other axis.
            switch(this.placement) {
            case Top:
               candidates = CollectionsKt.listOf(new Side[]{Side.Top, Side.Bottom, Side.Left, Side.Right});
               break;
            case Bottom:
               candidates = CollectionsKt.listOf(new Side[]{Side.Bottom, Side.Top, Side.Left, Side.Right});
               break;
            case Left:
               candidates = CollectionsKt.listOf(new Side[]{Side.Left, Side.Right, Side.Top, Side.Bottom});
               break;
            case Right:
               candidates = CollectionsKt.listOf(new Side[]{Side.Right, Side.Left, Side.Top, Side.Bottom});
               break;
            default:
               throw new NoWhenBranchMatchedException();
            }

            // First side, in order of preference, where the bubble fits on screen
            Iterator iterator = candidates.iterator();
            Side fitting = null;
            while(iterator.hasNext()) {
               Side candidate = (Side)iterator.next();
               boolean fits;
               switch (candidate) {
                  case Top:
                     // A side fits when the gap, bubble and offset leave at least 10 px to that
                     // screen edge and the bubble spans no more than the screen minus 20 px
                     // across. Example: target top 500, gap 24, bubble height 80, offset 0 gives
                     // 500 − 24 − 80 = 396 ≥ 10, so Top fits.
                     fits = this.targetRect.top - this.gapPx - bubbleH - offsetY >= 10.0F && bubbleW <= (float)screenWidth - 20.0F;
                     break;
                  case Bottom:
                     fits = this.targetRect.bottom + this.gapPx + bubbleH + offsetY <= (float)screenHeight - 10.0F && bubbleW <= (float)screenWidth - 20.0F;
                     break;
                  case Left:
                     fits = this.targetRect.left - this.gapPx - bubbleW - offsetX >= 10.0F && bubbleH <= (float)screenHeight - 20.0F;
                     break;
                  case Right:
                     fits = this.targetRect.right + this.gapPx + bubbleW + offsetX <= (float)screenWidth - 10.0F && bubbleH <= (float)screenHeight - 20.0F;
                     break;
                  default:
                     throw new NoWhenBranchMatchedException();
               }

               if (fits) {
                  fitting = candidate;
                  break;
               }
            }

            // When no side fits, the configured side is used even though its fit check failed.
            Side finalPlacement = fitting != null ? fitting : this.placement;
            this.currentPlacement = finalPlacement;
            switch(finalPlacement) {
            case Top: {
               // The bubble is centred on the target, then kept 10 px from the side edges.
               // Example: a target at 100..200 with a 150 px bubble gives x = 150 − 75 = 75,
               // within 10..920 on a 1080 px screen. A bubble wider than the screen minus 20 px
               // ends at the right clamp, because min is applied last.
               float x = Math.min(Math.max(this.targetRect.centerX() - bubbleW / 2.0F - offsetX, 10.0F), (float)screenWidth - bubbleW - 10.0F);
               float y = this.targetRect.top - this.gapPx - bubbleH - offsetY;
               this.bubbleRect.set(x, y, bubbleW + x, bubbleH + y);
               // The tip touches the target's top edge at its centre; onDraw may slide it sideways
               // to keep it off the corners.
               this.arrowX = this.targetRect.centerX() - offsetX;
               this.arrowY = this.targetRect.top - offsetY;
               break;
            }
            case Bottom: {
               float x = Math.min(Math.max(this.targetRect.centerX() - bubbleW / 2.0F - offsetX, 10.0F), (float)screenWidth - bubbleW - 10.0F);
               float y = this.targetRect.bottom + this.gapPx + offsetY;
               this.bubbleRect.set(x, y, bubbleW + x, bubbleH + y);
               this.arrowX = this.targetRect.centerX() - offsetX;
               this.arrowY = this.targetRect.bottom + offsetY;
               break;
            }
            case Left: {
               // The same clamp applied vertically, keeping 10 px from the top and bottom screen
               // edges.
               float y = Math.min(Math.max(this.targetRect.centerY() - bubbleH / 2.0F + offsetY, 10.0F), (float)screenHeight - bubbleH - 10.0F);
               float x = this.targetRect.left - this.gapPx - bubbleW - offsetX;
               this.bubbleRect.set(x, y, bubbleW + x, bubbleH + y);
               this.arrowX = this.targetRect.left - offsetX;
               this.arrowY = this.targetRect.centerY() + offsetY;
               break;
            }
            case Right: {
               float y = Math.min(Math.max(this.targetRect.centerY() - bubbleH / 2.0F + offsetY, 10.0F), (float)screenHeight - bubbleH - 10.0F);
               float x = this.targetRect.right + this.gapPx + offsetX;
               this.bubbleRect.set(x, y, bubbleW + x, bubbleH + y);
               this.arrowX = this.targetRect.right + offsetX;
               this.arrowY = this.targetRect.centerY() + offsetY;
               break;
            }
            default:
               throw new NoWhenBranchMatchedException();
            }

            // Convert from screen to local coordinates
            int[] ownLocation = new int[2];
            this.getLocationOnScreen(ownLocation);
            float screenX = (float)ownLocation[0];
            float screenY = (float)ownLocation[1];
            // Example: with this view at screen (0, 63), a bubble at screen y 396 is stored at
            // local y 333.
            this.bubbleRect.offset(-screenX, -screenY);
            this.arrowX -= screenX;
            this.arrowY -= screenY;
            // requestLayout makes onLayout move the content to the new bubbleRect, and invalidate
            // redraws the path. A bubble that stays in place asks for no new layout pass, which
            // would run the global layout listener, and this method, again.
            if (!previous.equals(this.bubbleRect)) {
               this.requestLayout();
            }
            // invalidate runs every time, so a redraw follows even when only the side or the arrow
            // tip changed.
            this.invalidate();
         } else {
            // The target lies entirely outside the screen rectangle, so the tooltip dismisses
            // instead of moving.
            Function0 dismiss = this.onDismiss;
            if (dismiss != null) {
               dismiss.invoke();
            }
         }
      } else {
         Function0 dismiss = this.onDismiss;
         if (dismiss != null) {
            dismiss.invoke();
         }
      }

   }

   /**
    * Removes both observer listeners and the drawer listener, ignoring exceptions from either
    * step, then clears the fields so that a repeat call finds nothing to remove.
    */
   public final void detachListeners() {
      try {
         ViewTreeObserver vto = this.treeObserver;
         if (vto != null) {
            if (vto.isAlive()) {
               vto.removeOnGlobalLayoutListener(this.layoutListener);
               vto.removeOnScrollChangedListener(this.scrollListener);
            }
         }
      } catch (Exception e) {
      }

      try {
         if (this.drawerListenerAttached) {
            DrawerLayout drawer = this.drawerLayout;
            if (drawer != null) {
               drawer.removeDrawerListener(this.drawerListener);
            }
         }
      } catch (Exception e) {
      }

      this.treeObserver = null;
      this.drawerLayout = null;
      this.drawerListenerAttached = false;
   }

   /**
    * Runs from the post in onAttachedToWindow. It positions the bubble first, then looks for a
    * DrawerLayout among the target's ancestors and registers drawerListener on it at most once.
    */
   public static final void attachToDrawer(TooltipView tooltip) {
      tooltip.positionBubble();

      try {
         if (!tooltip.drawerListenerAttached && tooltip.targetView.isAttachedToWindow()) {
            View target = tooltip.targetView;
            Class[] types = new Class[]{DrawerLayout.class};
            View found = null;

            // Walk up the parents until one of the wanted types is reached
            try {
               ViewParent current = target.getParent();
               boolean matched = false;
               // The loop stops on the first ancestor matching a type in types, leaving current on
               // it, or runs off the top leaving null; found is therefore the nearest DrawerLayout
               // or null.
               while(current != null && !matched) {
                  for (int index = 0; index < types.length; index++) {
                     if (types[index].isInstance(current)) {
                        matched = true;
                     }
                  }

                  if (!matched) {
                     current = current.getParent();
                  }
               }

               found = (View)current;
            } catch (Exception e) {
            }

            DrawerLayout drawer;
            if (found instanceof DrawerLayout) {
               drawer = (DrawerLayout)found;
            } else {
               drawer = null;
            }

            tooltip.drawerLayout = drawer;
            if (drawer != null) {
               drawer.addDrawerListener(tooltip.drawerListener);
               tooltip.drawerListenerAttached = true;
            }
         }
      } catch (Exception e) {
         // After any failure no drawer is recorded, so detachListeners will not try to remove a
         // listener from it.
         tooltip.drawerLayout = null;
         tooltip.drawerListenerAttached = false;
      }

   }

   /**
    * Shares checkTargetVisibility with the scroll listener, so layout changes in the target's tree
    * get the same dismiss-or-reposition handling.
    */
   public static final void onTargetGlobalLayout(TooltipView tooltip) {
      tooltip.checkTargetVisibility();
   }
}
