/*
 * Sends each back press to its overlay and, when the overlay declines, replays the press to the
 * activity's other handlers.
 */
package app.overlay;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.OnBackPressedDispatcher;

import org.jetbrains.annotations.NotNull;

public final class BackPressCallback extends OnBackPressedCallback {
   public final AnimatedOverlayView overlay;
   public final OnBackPressedDispatcher dispatcher;

   public BackPressCallback(@NotNull final AnimatedOverlayView overlay, @NotNull final OnBackPressedDispatcher dispatcher) {
      // Created enabled, so it is active as soon as it is added to the dispatcher.
      super(true);
      this.overlay = overlay;
      this.dispatcher = dispatcher;
   }

   @Override
   public final void handleOnBackPressed() {
      if (!this.overlay.handleBackPress()) {
         // Disabling first stops the dispatcher from picking this callback again and looping;
         // finally re-enables it even if another handler throws.
         this.setEnabled(false);

         try {
            this.dispatcher.onBackPressed();
         } finally {
            this.setEnabled(true);
         }

      }
   }
}
