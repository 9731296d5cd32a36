package app.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.synotor.sdk.R;

import kotlin.jvm.functions.Function1;

/**
 * Holds the views of an info item. onMediaClick is stored for whoever binds the item and is not
 * invoked here.
 */
public final class InfoViewHolder extends RecyclerView.ViewHolder {

  public final TextView title;
  public final TextView subtitle;
  public final ImageView media;
  public final TextView mediaType;
  public final Function1 onMediaClick;


  /**
   * Views are looked up once per holder. Each is null if the inflated layout lacks that id.
   */
  public InfoViewHolder(Function1 onMediaClick, View itemView) {
    super(itemView);
    this.onMediaClick = onMediaClick;
    this.title = itemView.findViewById(R.id.tvInfoTitle);
    this.subtitle = itemView.findViewById(R.id.tvInfoSubtitle);
    this.media = itemView.findViewById(R.id.ivInlineMedia);
    this.mediaType = itemView.findViewById(R.id.tvInlineMediaType);
  }
}
