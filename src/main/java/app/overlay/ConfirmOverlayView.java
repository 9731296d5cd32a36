/*
 * Confirmation overlay that builds its content from an Experience's component definition and
 * always consumes the back key, reporting a close action through the dismiss callback. The
 * constructor picks a builder by the root element's type, stores the result as the main canvas and
 * adds it as the only child. Any build failure is logged and leaves the overlay empty.
 */
package app.overlay;

import android.content.Context;
import android.graphics.Rect;

import app.action3.ItemAction;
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
import org.jetbrains.annotations.Nullable;

public final class ConfirmOverlayView extends AnimatedOverlayView {
   public final PromotionCallback dismissAction;

   public final ComponentDefinition visualDesign;

   @Override
   public final boolean handleBackPress() {
      PromotionCallback cb = dismissAction;
      if (cb != null) {
         // The back key never reaches the activity here. A non-null callback receives the lazily
         // built close action, and this method does not dismiss the overlay itself.
         cb.onResult(ItemAction.closeActionLazy.getValue());
      }
      return true;
   }

   @Override
   public ComponentDefinition getVisualDesign() {
      return this.visualDesign;
   }

   @Override
   public int getAnimationDuration() {
      return 1000;
   }

   public ConfirmOverlayView(@NotNull final Context context, @NotNull final LayoutParams params, @NotNull final Experience experience, @Nullable final PromotionCallback dismissAction) {
      super(context, params);
      this.dismissAction = dismissAction;
      this.visualDesign = experience.getComponentDefinition();

      try {
         // Content bounds start at the origin and use the params' width and height as given, so
         // MATCH_PARENT or WRAP_CONTENT arrive as their negative constants.
         final Rect rect = new Rect(0, 0, params.width, params.height);
         final ComponentDefinition componentDef = experience.getComponentDefinition();
         if (componentDef != null) {
            WidgetObject rootVisualElement = componentDef.rootVisualElement;
            TextElementView mainCanvas = null;
            if (rootVisualElement != null) {
               final NodeType type = rootVisualElement.type;
               if (type == NodeType.TEXT_ELEMENT) {
                  // Text roots go through the element factory, and the result is cast to
                  // TextElementView. The three container types build a flex canvas with the
                  // builder flag true, where PromotionOverlayView passes false. Any other type
                  // leaves mainCanvas null.
                  mainCanvas = (TextElementView) new ElementViewFactory(context).createView(rootVisualElement, rect, dismissAction);
               } else if (type == NodeType.FLEX_CANVAS || type == NodeType.GALLERY_CONTAINER || type == NodeType.FIXED_CONTAINER) {
                  mainCanvas = new ElementViewBuilder(context, true).createFlexCanvas(componentDef, rect, dismissAction);
               } else {
                  SdkLogger.debug("WMUIGenerator default");
               }
            }
            // Reached only when a definition exists; otherwise the canvas stays null and nothing
            // is added.
            this.setMMainCanvas(mainCanvas);
         }
         TextElementView canvas = this.getMMainCanvas();
         if (canvas != null) {
            this.addView(canvas);
         }
      } catch (Exception e) {
         SdkLogger.debug("WMShoutoutPromotionView", ErrorFormatter.formatMessage(e, new StringBuilder("failed to add view ")));
      }
   }
}
