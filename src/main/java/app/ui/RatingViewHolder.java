/*
 * Binds a rating question: texts, inline media and a star RatingBar sized to the question's scale.
 * Bar colors are resolved per item, first from the item's own selected and unselected colors, then
 * from the accent color of the EventDispatcher taken lazily from Koin, then from fixed fallbacks.
 * They are applied by tinting the bar's layered drawable. A user's change reaches onRate as
 * (question id, whole stars).
 */
package app.ui;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import survey.ui.RatingItem;

import app.interaction.EventDispatcher;
import app.util2.HtmlColorUtils;

import com.synotor.common.di.WMKoinComponent;
import com.synotor.sdk.R;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.JvmClassMappingKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.text.StringsKt;

import org.koin.core.Koin;
import org.koin.mp.KoinPlatformTools;

public final class RatingViewHolder extends RecyclerView.ViewHolder implements WMKoinComponent {
  public final Function2 onRate;
  public final Function1 onMediaClick;
  public final Lazy style;
  public final TextView title;
  public final ImageView media;
  public final TextView mediaType;
  public final TextView leftHint;
  public final TextView rightHint;
  public final TextView subtitle;
  public final RatingBar ratingBar;

  public RatingViewHolder(View itemView, Function2 onRate, Function1 onMediaClick) {
    super(itemView);
    this.onRate = onRate;
    this.onMediaClick = onMediaClick;
    // Style settings are resolved lazily from Koin
    this.style = LazyKt.lazy(KoinPlatformTools.INSTANCE.defaultLazyMode(),
        () -> getKoin().get(JvmClassMappingKt.getKotlinClass(EventDispatcher.class), null, null));
    this.title = itemView.findViewById(R.id.tvRatingTitle);
    this.media = itemView.findViewById(R.id.ivInlineMedia);
    this.mediaType = itemView.findViewById(R.id.tvInlineMediaType);
    this.leftHint = itemView.findViewById(R.id.tvLeftHint);
    this.rightHint = itemView.findViewById(R.id.tvRightHint);
    this.subtitle = itemView.findViewById(R.id.tvRatingSubtitle);
    this.ratingBar = itemView.findViewById(R.id.ratingBar);
  }

  public void bind(RatingItem item, Long selectedRating) {
    this.title.setText(HtmlColorUtils.htmlToText(item.title));
    this.leftHint.setText(HtmlColorUtils.htmlToText(item.lowScoreText));
    this.rightHint.setText(HtmlColorUtils.htmlToText(item.highScoreText));
    String subtitleText = item.subtitle;
    this.subtitle.setText(HtmlColorUtils.htmlToText(subtitleText == null ? "" : subtitleText));
    this.subtitle.setVisibility(subtitleText != null && !StringsKt.isBlank(subtitleText) ? View.VISIBLE : View.GONE);

    MediaBinder.bindMedia(this.media, this.mediaType, item.media, this.onMediaClick);
    // There is one star per scale step and steps are whole stars, so a rating of 3 out of 5 fills
    // exactly three stars.
    this.ratingBar.setNumStars(item.scale);
    this.ratingBar.setStepSize(1.0F);
    // Each color source is parsed on its own; a missing or unparsable string becomes null, so the
    // next source in the fallback chain is used.
    String selectedColor = item.selectedColor;
    Integer selectedColorInt = null;
    if (selectedColor != null) {
      try {
        selectedColorInt = Color.parseColor(selectedColor);
      } catch (Exception ignored) {
        selectedColorInt = null;
      }
    }
    String unselectedColor = item.unselectedColor;
    Integer unselectedColorInt = null;
    if (unselectedColor != null) {
      try {
        unselectedColorInt = Color.parseColor(unselectedColor);
      } catch (Exception ignored) {
        unselectedColorInt = null;
      }
    }

    String accentColor = ((EventDispatcher) this.style.getValue()).getAccentColor();
    Integer accentColorInt = null;
    if (accentColor != null) {
      try {
        accentColorInt = Color.parseColor(accentColor);
      } catch (Exception ignored) {
        accentColorInt = null;
      }
    }

    int progressColor = selectedColorInt != null ? selectedColorInt : (accentColorInt != null ? accentColorInt : Color.parseColor("#2F80FF"));
    // The track uses the item's unselected color. Failing that, it uses a faint accent, but only
    // when the item gives no selected color: an opaque accent has alpha 255 * 0.1 = 25.5, cut to
    // 25. Otherwise it uses a fixed color.
    int trackColor = unselectedColorInt != null
            ? unselectedColorInt
            : (selectedColorInt == null && accentColorInt != null
                    ? Color.argb((int) (Color.alpha(accentColorInt) * 0.1f), Color.red(accentColorInt), Color.green(accentColorInt), Color.blue(accentColorInt))
                    : Color.parseColor("#E5E7EB"));

    // Tinting happens only when the progress drawable is a LayerDrawable; other drawables keep
    // their own colors.
    Drawable drawable = this.ratingBar.getProgressDrawable();
    LayerDrawable layerDrawable = drawable instanceof LayerDrawable ? (LayerDrawable) drawable : null;
    if (layerDrawable != null) {
      Drawable background = layerDrawable.findDrawableByLayerId(android.R.id.background);
      if (background != null) {
        // mutate gives this drawable its own state, so the tint does not spread to other bars
        // sharing the same resource; SRC_IN keeps the star shape and replaces its color.
        // Background and secondary progress take the track color, and progress takes the filled
        // color.
        Drawable wrappedBackground = DrawableCompat.wrap(background.mutate());
        DrawableCompat.setTint(wrappedBackground, trackColor);
        DrawableCompat.setTintMode(wrappedBackground, PorterDuff.Mode.SRC_IN);
      }
      Drawable secondaryProgress = layerDrawable.findDrawableByLayerId(android.R.id.secondaryProgress);
      if (secondaryProgress != null) {
        Drawable wrappedSecondary = DrawableCompat.wrap(secondaryProgress.mutate());
        DrawableCompat.setTint(wrappedSecondary, trackColor);
        DrawableCompat.setTintMode(wrappedSecondary, PorterDuff.Mode.SRC_IN);
      }
      Drawable progress = layerDrawable.findDrawableByLayerId(android.R.id.progress);
      if (progress != null) {
        Drawable wrappedProgress = DrawableCompat.wrap(progress.mutate());
        DrawableCompat.setTint(wrappedProgress, progressColor);
        DrawableCompat.setTintMode(wrappedProgress, PorterDuff.Mode.SRC_IN);
      }
    }

    // The listener is removed before the saved rating is restored, so setting it cannot trigger
    // the previous item's callback; no saved rating shows zero stars.
    this.ratingBar.setOnRatingBarChangeListener(null);
    this.ratingBar.setRating(selectedRating != null ? (float) selectedRating.longValue() : 0.0F);
    this.ratingBar.setOnRatingBarChangeListener((bar, updateRating, isUser) -> relayRating(this, item, bar, updateRating, isUser));
  }

  public static void relayRating(RatingViewHolder ratingViewHolder, RatingItem item, RatingBar bar, float rating, boolean isUser) {
    // Only changes made by the user are reported; the float rating is cut to int, so 4.0 gives 4.
    if (isUser) {
      ratingViewHolder.onRate.invoke(item.questionId, (int) rating);
    }
  }

  /**
   * Uses WMKoinComponent's default container, which the lazy style lookup relies on.
   */
  @Override
  public Koin getKoin() {
    return WMKoinComponent.super.getKoin();
  }
}
