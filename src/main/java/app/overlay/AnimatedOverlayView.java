/*
 * Base class for centered overlay views that take the back key while attached and remove
 * themselves from their parent after an exit animation. On attach, any earlier callback is
 * removed. The view then walks its own context chain to find a ComponentActivity, and if that
 * fails it walks the context reported by a lazily created AppInspector singleton. A
 * BackPressCallback is added to that activity's dispatcher and removed again on detach. Subclasses
 * supply handleBackPress and getAnimationDuration. dismiss animates the main canvas and the
 * overlay, and removeFromParent runs when an animation ends, when there is no animator, or when
 * setup fails.
 */
package app.overlay;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.OnBackPressedDispatcher;

import app.animation.AnimationConfig;
import app.animation.AnimationUtils;
import app.inspector.AppInspector;
import app.logging.SdkLogger;
import app.overlay2.TextElementView;
import tracking.ComponentDefinition;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** @noinspection SameParameterValue*/
@SuppressWarnings({"SameParameterValue", "unused"})
public abstract class AnimatedOverlayView extends RelativeLayout {
   @NotNull
   public final Context mContext;
   // Content view that subclasses build in their constructors; dismiss animates it with mAnimation
   // only when it is non-null.
   public @Nullable TextElementView mMainCanvas;
   // The constructor adds CENTER_IN_PARENT to this same object, so the caller's params instance is
   // changed too.
   @NotNull
   public final LayoutParams params;
   // A fresh default config drives the entrance animation in the constructor, because no setter
   // can run before it. Replacing it later only affects the canvas exit animation in dismiss and
   // the tooltip animation in subclasses.
   @NotNull
   public AnimationConfig mAnimation;
   public @Nullable FrameLayout mShadowLayout;
   // Null while detached, for PromotionOverlayView, or when no ComponentActivity could be found.
   @Nullable
   public BackPressCallback backCallback;

   public abstract int getAnimationDuration();

   @Nullable
   public ComponentDefinition getVisualDesign() {
      return null;
   }

   @Override
   public void onAttachedToWindow() {
      super.onAttachedToWindow();
      // Removing the old callback first means repeated attaches never leave two callbacks
      // registered for one overlay.
      final OnBackPressedCallback onBackPressedCallback = backCallback;
      if (onBackPressedCallback != null) {
         onBackPressedCallback.remove();
      }
      BackPressCallback newCallback = null;
      backCallback = null;

      // Promotion overlays don't take over the back key.
      if (this instanceof PromotionOverlayView) {
         return;
      }

      androidx.activity.ComponentActivity activity = null;
      // Unwraps ContextWrapper layers until one is a ComponentActivity; reaching a non-wrapper
      // context ends the loop with activity still null.
      Context certain = getContext();
      while (certain instanceof ContextWrapper) {
         if (certain instanceof androidx.activity.ComponentActivity) {
            activity = (androidx.activity.ComponentActivity) certain;
            break;
         }
         certain = ((ContextWrapper) certain).getBaseContext();
      }

      if (activity == null) {
         // Fallback lookup through the shared AppInspector. It is created on first use, and the
         // second check inside the lock stops two threads from each creating one.
         AppInspector inspector = AppInspector.instance;
         if (inspector == null) {
            synchronized (AppInspector.lock) {
               inspector = AppInspector.instance;
               if (inspector == null) {
                  inspector = new AppInspector();
                  AppInspector.instance = inspector;
               }
            }
         }
         for (Context uncertain = inspector.getCurrentContext(); uncertain instanceof ContextWrapper; uncertain = ((ContextWrapper) uncertain).getBaseContext()) {
            if (uncertain instanceof androidx.activity.ComponentActivity) {
               activity = (androidx.activity.ComponentActivity) uncertain;
               break;
            }
         }
      }

      if (activity != null) {
         OnBackPressedDispatcher dispatcher = activity.getOnBackPressedDispatcher();
         BackPressCallback callback = new BackPressCallback(this, dispatcher);
         // Registering with the activity as lifecycle owner lets the dispatcher drop the callback
         // on its own when the activity is destroyed.
         dispatcher.addCallback(activity, callback);
         newCallback = callback;
      }

      backCallback = newCallback;
   }

   /**
    * Back-press dispatch. Return true to consume the back key for this overlay (no
    * navigation is forwarded to the underlying activity). Return false to bubble the
    * back key through to the activity's native navigator.
    */
   public abstract boolean handleBackPress();

   @Override
   public void onDetachedFromWindow() {
      final OnBackPressedCallback onBackPressedCallback = backCallback;
      if (onBackPressedCallback != null) {
         onBackPressedCallback.remove();
      }
      backCallback = null;
      super.onDetachedFromWindow();
   }

   public void dismiss() {
      final TextElementView mainCanvas = this.mMainCanvas;
      if (mainCanvas != null) {
         // The canvas exits with the configured animation and the overlay with a null config. Each
         // animation's end calls removeFromParent on this overlay, and a second call finds no
         // parent and does nothing.
         this.animateView(mainCanvas, this.mAnimation);
      }
      this.animateView(this, null);
   }

   public final void animateView(@NotNull final View view, @Nullable final AnimationConfig animation) {
      try {
         // A null animator means there is nothing to play, so the overlay is removed at once. An
         // exception while building or starting is logged and also removes it, so a setup failure
         // never leaves the overlay on screen.
         final ObjectAnimator animator = AnimationUtils.createAnimator(view, animation, false);
         if (animator != null) {
            animator.addListener(new RemoveOnAnimationEndListener(this));
            animator.start();
         } else {
            this.removeFromParent();
         }
      } catch (Exception e) {
         SdkLogger.error(e.getMessage());
         this.removeFromParent();
      }

   }

   public final void removeFromParent() {
      try {
         // The parent is cast to ViewGroup; any failure is logged and swallowed instead of
         // reaching the caller.
         if (getParent() != null) {
            final ViewParent parent = getParent();
            final ViewGroup vg = (ViewGroup) parent;
            vg.removeView(this);
         }
      } catch (Exception e) {
         SdkLogger.error(e.getMessage());
      }
   }

   public AnimatedOverlayView(@NotNull final Context context, @NotNull final LayoutParams params) {
      super(context);
      this.mContext = context;
      this.params = params;
      this.mAnimation = new AnimationConfig();
      // Centering must be set before the view is laid out. Animation errors here are only logged
      // and don't stop construction.
      params.addRule(CENTER_IN_PARENT, TRUE);
      try {
         ObjectAnimator animator = AnimationUtils.createAnimator(this, this.mAnimation, true);
         if (animator != null) {
            animator.start();
         }
      } catch (Exception e) {
         SdkLogger.error(e.getMessage());
      }

   }

   @NotNull
   public final Context getMContext() {
      return this.mContext;
   }

   @Nullable
   public final TextElementView getMMainCanvas() {
      return this.mMainCanvas;
   }

   public final void setMMainCanvas(@Nullable final TextElementView mainCanvas) {
      this.mMainCanvas = mainCanvas;
   }

   @NotNull
   public final LayoutParams getParams() {
      return this.params;
   }

   @NotNull
   public final AnimationConfig getMAnimation() {
      return this.mAnimation;
   }

   public final void setMAnimation(@NotNull final AnimationConfig animation) {
      this.mAnimation = animation;
   }

   @Nullable
   public final FrameLayout getMShadowLayout() {
      return this.mShadowLayout;
   }

   public final void setMShadowLayout(@Nullable final FrameLayout shadowLayout) {
      this.mShadowLayout = shadowLayout;
   }
}
