/*
 * Shows or hides a question's inline media. With a model, it makes the image visible, loads its
 * URL into the view through ImageLoader and makes a click report that URL; the tag view shows only
 * for video media.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.image.ImageLoader;

import survey.ui.MediaKind;
import survey.ui.MediaUiModel;

import java.util.concurrent.ConcurrentHashMap;

import kotlin.jvm.functions.Function1;

public abstract class MediaBinder {

  public static void bindMedia(ImageView view, TextView tag, MediaUiModel model, Function1 onMediaClick) {
    // Without media, the image and tag are hidden and the click listener is cleared, so the view
    // keeps no handler from earlier media.
    if (model == null) {
      view.setVisibility(View.GONE);
      if (tag != null) {
        tag.setVisibility(View.GONE);
      }
      view.setOnClickListener(null);
      return;
    }

    view.setVisibility(View.VISIBLE);
    view.setAdjustViewBounds(true);
    view.setScaleType(ImageView.ScaleType.FIT_CENTER);

    if (tag != null) {
      tag.setVisibility(model.kind == MediaKind.VIDEO ? View.VISIBLE : View.GONE);
    }

    ConcurrentHashMap cache = ImageLoader.cache;
    Context context = view.getContext();
    ImageLoader.loadImage(context, model.url, new ImageLoadCallback(view));

    view.setOnClickListener((v) -> onMediaClick(onMediaClick, model, v));
  }

  public static void onMediaClick(Function1 onMediaClick, MediaUiModel model, View clickedView) {
    onMediaClick.invoke(model.url);
  }
}
