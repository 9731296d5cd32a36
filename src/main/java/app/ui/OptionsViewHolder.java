/*
 * Holds the views of a choice question and owns the nested list of its options. The constructor
 * wires an OptionAdapter whose callback is forwarded through relayOptionChange to onOptionSelected
 * as (question id, option id, isAnswer); onMediaClick is only stored here.
 */
package app.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import survey.ui.OptionAdapter;

import com.synotor.sdk.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;

public final class OptionsViewHolder extends RecyclerView.ViewHolder {

  public final TextView title;
  public final TextView subtitle;
  public final ImageView media;
  public final TextView mediaType;
  public final OptionAdapter adapter;
  public final Function3 onOptionSelected;
  public final Function1 onMediaClick;

  public OptionsViewHolder(View view, Function3 onOptionSelected, Function1 onMediaClick) {
    super(view);
    this.onOptionSelected = onOptionSelected;
    this.onMediaClick = onMediaClick;
    this.title = view.findViewById(R.id.tvTitle);
    this.subtitle = view.findViewById(R.id.tvSubtitle);
    this.media = view.findViewById(R.id.ivInlineMedia);
    this.mediaType = view.findViewById(R.id.tvInlineMediaType);
    RecyclerView options = view.findViewById(R.id.rvOptions);
    this.adapter = new OptionAdapter((Function3<Long, Long, Boolean, Unit>) (questionId, optionId, isAnswer) -> {
      relayOptionChange(this, questionId, optionId, isAnswer);
      return Unit.INSTANCE;
    });
    // The options list gets a vertical LinearLayoutManager and has nested scrolling turned off, so
    // it does not take part in nested scrolling with the list that contains this item.
    options.setLayoutManager(new LinearLayoutManager(view.getContext()));
    options.setAdapter(adapter);
    options.setNestedScrollingEnabled(false);
  }

  public static Unit relayOptionChange(OptionsViewHolder optionsViewHolder, long questionId, long optionId, boolean isAnswer) {
    optionsViewHolder.onOptionSelected.invoke(questionId, optionId, isAnswer);
    return Unit.INSTANCE;
  }
}
