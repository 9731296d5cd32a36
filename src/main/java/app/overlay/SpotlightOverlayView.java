/*
 * Spotlights a target view by building a TooltipView from the main canvas, target view and inner
 * rectangle, then animating it in. The tooltip gets two callbacks: one fires the first element or
 * trigger condition in the inherited trigger list, and the other calls onDismiss. A third
 * callback, passed only when a scrim is set, forwards rectangles to the scrim's hole. updateLayout
 * re-reads the target's screen position and asks the tooltip to re-place its bubble; dismiss runs
 * the base exit animation, then detaches the tooltip's listeners.
 */
package app.overlay;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.RectF;
import android.view.View;

import app.action2.FindElementAction;
import app.animation.AnimationUtils;
import app.callback.OverlayListener;
import app.callback.PromotionCallback;
import app.condition.ElementCondition;
import app.condition.TriggerCondition;
import app.elementdesc.ElemDescriptor;
import app.flow.Trigger;
import app.overlay2.TextElementView;
import app.tooltip.TooltipView;

import java.util.List;
import java.util.Objects;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SpotlightOverlayView extends ElementOverlayView {
   @Nullable public TooltipView overlay;
   @Nullable public HighlightScrimView backcoverHoleView;

   public final HighlightScrimView getBackcoverHoleView() {
      return backcoverHoleView;
   }

   public final void setBackcoverHoleView(HighlightScrimView scrim) {
      this.backcoverHoleView = scrim;
   }

   /**
    * Adapter for the tooltip's hole callback; returning Unit fits the Kotlin function type it is
    * used as.
    */
   public static final Unit applyHole(HighlightScrimView scrim, RectF hole) {
      scrim.setHole(hole);
      return Unit.INSTANCE;
   }

   @Override
   public final void dismiss() {
      super.dismiss();

      if (overlay != null) {
         // Runs after the base dismiss has started the exit animations.
         overlay.dismissSuppressed = true;
         overlay.detachListeners();
      }

   }

   public static final Unit invokeDismiss(SpotlightOverlayView view) {
      view.onDismiss();
      return Unit.INSTANCE;
   }

   public final void showOverlay() {
      TextElementView promo = getMMainCanvas();
      View elem = getMTargetView();
      if (promo != null && elem != null) {
         // The scrim is read once here, so setBackcoverHoleView must come before showOverlay for
         // the tooltip to get a hole callback.
         final HighlightScrimView scrim = this.backcoverHoleView;

         overlay = new TooltipView(
                 Objects.requireNonNull(getContext()),
                 promo,
                 elem,
                 getMInnerElementRect(),
                 this.getVisualDesign(),
                 () -> fireMatchingTrigger(this),
                 () -> invokeDismiss(this),
                 scrim != null
                         ? rectF -> applyHole(scrim, (RectF) rectF)
                         : null
         );

         addView(overlay);

         // Uses whatever mAnimation holds at this point; a null animator just skips the entrance
         // animation.
         ObjectAnimator animator = AnimationUtils.createAnimator(overlay, getMAnimation(), true);
         if (animator != null) {
            animator.start();
         }
      }
   }

   public static final boolean fireMatchingTrigger(SpotlightOverlayView view) {
      List<Trigger> triggers = view.getTriggers();
      if (triggers != null) {
         for (Trigger trigger : triggers) {
            // Only the first trigger that is an ElementCondition or TriggerCondition is used. It
            // goes to the callback, and the result is true only for TriggerCondition. Example:
            // [other, ElementCondition, TriggerCondition] fires the ElementCondition and returns
            // false.
            if (trigger instanceof ElementCondition || trigger instanceof TriggerCondition) {
               Function1<Trigger, Unit> callback = view.getOnTriggerFired();
               if (callback != null) callback.invoke(trigger);
               return trigger instanceof TriggerCondition;
            }
         }
      }
      return false;
   }

   public final void updateLayout(@NotNull ElemDescriptor descriptor) {
      View elem = getMTargetView();
      if (elem != null) {
         int[] loc = new int[2];
         elem.getLocationOnScreen(loc);
         setMTargetViewLocation(loc);

         // The descriptor's frame becomes the inner rect and is shifted by getElementLocation's
         // offset. The tooltip's targetBounds is then overwritten in place, not replaced, before
         // its bubble is re-positioned.
         setMInnerElementRect(descriptor.elemFrame);

         int[] offset = this.getElementLocation(elem);
         RectF elementRect = getMInnerElementRect();
         if (elementRect != null) {
            elementRect.offset((float) offset[0], (float) offset[1]);
         }
         RectF innerElementRect = getMInnerElementRect();
         if (innerElementRect != null && overlay != null) {
            RectF bounds = overlay.targetBounds;
            if (bounds != null) {
               bounds.set(innerElementRect);
            }

            overlay.positionBubble();
         }
      }
   }

   public SpotlightOverlayView(Context context, LayoutParams layoutParams, FindElementAction action, PromotionCallback cb, OverlayListener listener ) {
      super(context, layoutParams, action, cb, listener);
   }
}
