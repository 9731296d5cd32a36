/*
 * Binds a mark question: title, subtitle, low and high score hints, inline media and a row of
 * numbered chips, one per value in the question's range. bind fills the texts and hands the chips
 * to bindChips, which rebuilds them and installs a listener that recolors them and reports the
 * picked value through onSelect as (question id, value). The accent color comes from the
 * EventDispatcher resolved lazily through Koin, so it is first looked up on the first bindChips
 * call, not in the constructor.
 */
package app.ui;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import survey.ui.MarkQuestion;

import app.interaction.EventDispatcher;
import app.util2.HtmlColorUtils;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.synotor.common.di.WMKoinComponent;
import com.synotor.sdk.R;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.JvmClassMappingKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.ranges.IntRange;
import kotlin.text.StringsKt;

import org.koin.core.Koin;
import org.koin.mp.KoinPlatformTools;

public final class MarkViewHolder extends RecyclerView.ViewHolder implements WMKoinComponent {
  public final Function2 onSelect;
  public final Function1 onMediaClick;
  public final Lazy style;
  public final TextView title;
  public final ImageView media;
  public final TextView mediaType;
  public final TextView subtitle;
  public final ChipGroup chipGroup;
  public final TextView leftHint;
  public final TextView rightHint;

  public MarkViewHolder(View itemView, Function2 onSelect, Function1 onMediaClick) {
    super(itemView);
    this.onSelect = onSelect;
    this.onMediaClick = onMediaClick;
    // Style settings are resolved lazily from Koin
    this.style = LazyKt.lazy(KoinPlatformTools.INSTANCE.defaultLazyMode(),
        () -> getKoin().get(JvmClassMappingKt.getKotlinClass(EventDispatcher.class), null, null));
    this.title = itemView.findViewById(R.id.tvMarkTitle);
    this.media = itemView.findViewById(R.id.ivInlineMedia);
    this.mediaType = itemView.findViewById(R.id.tvInlineMediaType);
    this.subtitle = itemView.findViewById(R.id.tvMarkSubtitle);
    this.chipGroup = itemView.findViewById(R.id.chipGroupMarks);
    this.leftHint = itemView.findViewById(R.id.tvLeftMarkHint);
    this.rightHint = itemView.findViewById(R.id.tvRightMarkHint);
  }

  public void bind(MarkQuestion item, Long responseValue) {
    this.title.setText(HtmlColorUtils.htmlToText(item.title));
    String subtitleText = item.subtitle;
    this.subtitle.setText(HtmlColorUtils.htmlToText(subtitleText == null ? "" : subtitleText));
    this.rightHint.setText(HtmlColorUtils.htmlToText(item.highScoreText));
    this.leftHint.setText(HtmlColorUtils.htmlToText(item.lowScoreText));

    // The subtitle shows only when it has non-blank text; null or whitespace-only text hides it
    // with GONE so it takes no space.
    this.subtitle.setVisibility(subtitleText != null && !StringsKt.isBlank(subtitleText) ? View.VISIBLE : View.GONE);
    MediaBinder.bindMedia(this.media, this.mediaType, item.media, this.onMediaClick);
    // The stored Long answer is narrowed to int so it can be compared with chip values; no answer
    // stays null, so no chip starts checked.
    Integer selectedValue = responseValue != null ? responseValue.intValue() : null;
    this.bindChips(this.chipGroup, item.questionId, item.range, selectedValue,
        (Function2<Long, Integer, Unit>) (questionId, value) -> selectChip(this, questionId, value));
  }

  /**
   * Bridges the chip callback to onSelect; it returns Unit because it serves as the body of a
   * Kotlin Function2.
   */
  public static Unit selectChip(MarkViewHolder holder, long questionId, int selectedValue) {
    holder.onSelect.invoke(questionId, selectedValue);
    return Unit.INSTANCE;
  }

  public void bindChips(ChipGroup chipGroup, final long currentQuestionId, IntRange range, Integer responseValue, Function2 onChipSelect) {
    // The old listener is cleared before the chips are removed and rebuilt, so rebuilding cannot
    // report a selection through a previous binding's callback.
    chipGroup.setOnCheckedChangeListener(null);
    chipGroup.removeAllViews();

    // The accent color is parsed once per bindChips call. A missing or unparsable value falls back
    // to the fixed selected color below, and the four resulting colors are captured by the
    // listener.
    EventDispatcher dispatcher = (EventDispatcher) this.style.getValue();
    String accentColor = dispatcher.getAccentColor();
    Integer parsedColor;
    if (accentColor != null) {
      try {
        parsedColor = android.graphics.Color.parseColor(accentColor);
      } catch (Exception ignored) {
        parsedColor = null;
      }
    } else {
      parsedColor = null;
    }

    int selectedColor = parsedColor != null ? parsedColor.intValue() : android.graphics.Color.parseColor("#2F80FF");
    int unselectedColor = android.graphics.Color.parseColor("#F3F4F6");
    int unselectedTextColor = android.graphics.Color.parseColor("#6B7280");
    int unselectedBorderColor = android.graphics.Color.parseColor("#D9D9D9");

    LayoutInflater inflater = LayoutInflater.from(chipGroup.getContext());

    // The range is inclusive at both ends: 1..5 gives five chips labeled 1 to 5, and an empty
    // range gives none.
    for (int i = range.getFirst(); i <= range.getLast(); i++) {
      View chipView = inflater.inflate(R.layout.item_survey_mark_chip, chipGroup, false);
      final Chip chip = (Chip) chipView;

      // Each chip needs its own generated id because the ChipGroup reports checked chips by id;
      // the tag keeps the numeric value for the listener.
      chip.setId(View.generateViewId());
      chip.setText(String.valueOf(i));
      chip.setTag(i);
      // Only the chip equal to the stored answer starts checked and gets the selected colors; all
      // others get the unselected background, text and border.
      chip.setChecked(responseValue != null && i == responseValue);
      if (chip.isChecked()) {
        chip.setChipBackgroundColor(ColorStateList.valueOf(selectedColor));
        chip.setTextColor(Color.WHITE);
        chip.setChipStrokeColor(ColorStateList.valueOf(Color.TRANSPARENT));
      } else {
        chip.setChipBackgroundColor(ColorStateList.valueOf(unselectedColor));
        chip.setTextColor(unselectedTextColor);
        chip.setChipStrokeColor(ColorStateList.valueOf(unselectedBorderColor));
      }

      chipGroup.addView(chip);
    }

    // On every check change, all chips are recolored from the group's checked ids. Then the first
    // checked chip's value is read, from its Integer tag or else by parsing its text, and sent
    // with the question id. When nothing is checked, no value is reported.
    ChipGroup.OnCheckedChangeListener checkedListener = (group, checkedChipId) -> {
      java.util.List<Integer> checkedIds = group.getCheckedChipIds();
      for(int i = 0; i < group.getChildCount(); ++i) {
        View it = group.getChildAt(i);
        Object candidate;
        if (it instanceof Chip) {
          candidate = it;
        } else {
          candidate = null;
        }

        Chip child = (Chip)candidate;
        if (child != null) {
          if (checkedIds.contains(child.getId())) {
            child.setChipBackgroundColor(android.content.res.ColorStateList.valueOf(selectedColor));
            child.setTextColor(Color.WHITE);
            child.setChipStrokeColor(ColorStateList.valueOf(Color.TRANSPARENT));
          } else {
            child.setChipBackgroundColor(ColorStateList.valueOf(unselectedColor));
            child.setTextColor(unselectedTextColor);
            child.setChipStrokeColor(ColorStateList.valueOf(unselectedBorderColor));
          }
        }
      }

      Integer checkedId = (Integer) CollectionsKt.firstOrNull(checkedIds);
      if (checkedId != null) {
        Chip checkedChip = (Chip) group.findViewById(checkedId.intValue());
        Object value = checkedChip.getTag();
        Integer intValue = null;
        if (value instanceof Integer) {
          intValue = (Integer) value;
        }

        if (intValue == null) {
          String intText = checkedChip.getText().toString();
          intValue = StringsKt.toIntOrNull(intText);
        }

        if (intValue != null) {
          onChipSelect.invoke(currentQuestionId, intValue);
        }
      }
    };
    chipGroup.setOnCheckedChangeListener(checkedListener);
  }

  @Override
  public Koin getKoin() {
    return WMKoinComponent.super.getKoin();
  }
}
