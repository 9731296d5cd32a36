/*
 * Promotion overlay that builds its content from an Experience's component definition the same way
 * ConfirmOverlayView does. Here ElementViewBuilder gets false, and the action callback is handed
 * to the built views. It never takes the back key: onAttachedToWindow registers no callback for
 * this class, and handleBackPress returns false.
 */
package app.overlay;

import android.content.Context;
import android.graphics.Rect;

import app.callback.PromotionCallback;
import app.carousel.ElementViewBuilder;
import app.content.NodeType;
import app.content.WidgetObject;
import synotor.core.ErrorFormatter;
import app.logging.SdkLogger;
import app.model3.Experience;
import app.overlay2.TextElementView;
import app.view.factory.ElementViewFactory;
import tracking.ComponentDefinition;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("unused")
public final class PromotionOverlayView extends AnimatedOverlayView {
   public final ComponentDefinition visualDesign;

   @Override
   public ComponentDefinition getVisualDesign() {
      return this.visualDesign;
   }

   // Back-key handling is skipped for this view in onAttachedToWindow.
   @Override
   public final boolean handleBackPress() {
      return false;
   }

   @Override
   public int getAnimationDuration() {
      return 500;
   }

   /**
    * actionCallback has no nullness annotation and is passed to the builders unchanged.
    */
   public PromotionOverlayView(@NotNull final Context context, @NotNull final LayoutParams params, @NotNull final Experience data, final PromotionCallback actionCallback) {
      super(context, params);
      this.visualDesign = data.getComponentDefinition();
      try {
         // Bounds come straight from params, so MATCH_PARENT or WRAP_CONTENT sizes arrive as their
         // negative constants.
         final Rect rect = new Rect(0, 0, params.width, params.height);
         ComponentDefinition componentDef = data.getComponentDefinition();
         if (componentDef != null) {
            final WidgetObject rootVisualElement = componentDef.rootVisualElement;
            TextElementView mainCanvas = null;
            if (rootVisualElement != null) {
               final NodeType type = rootVisualElement.type;
               if (type == NodeType.TEXT_ELEMENT) {
                  mainCanvas = (TextElementView) new ElementViewFactory(context).createView(rootVisualElement, rect, actionCallback);
               } else if (type == NodeType.FLEX_CANVAS || type == NodeType.GALLERY_CONTAINER || type == NodeType.FIXED_CONTAINER) {
                  // Container roots of the three listed types become a flex canvas; other non-text
                  // types only log and leave the canvas null.
                  mainCanvas = new ElementViewBuilder(context, false).createFlexCanvas(componentDef, rect, actionCallback);
               } else {
                  SdkLogger.debug("WMUIGenerator default");
               }
            }
            this.setMMainCanvas(mainCanvas);
         }
         // Without a definition or with an unsupported root type, nothing is added and the overlay
         // stays empty.
         TextElementView canvas = this.getMMainCanvas();
         if (canvas != null) {
            this.addView(canvas);
         }
      } catch (Exception e) {
         SdkLogger.debug("WMShoutoutPromotionView", ErrorFormatter.formatMessage(e, new StringBuilder("failed to add view ")));
      }
   }
}
