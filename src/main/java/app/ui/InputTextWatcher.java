/*
 * Reports each text edit in a free-text answer. After every change it reads the holder's whole
 * answer field, not just the changed span, and passes it with the question id to the holder's
 * onAnswerChanged callback.
 */
package app.ui;

import android.text.Editable;
import android.text.TextWatcher;

import survey.ui.FreeTextQuestion;

public final class InputTextWatcher implements TextWatcher {
  public final TextInputViewHolder holder;
  public final FreeTextQuestion item;

  public InputTextWatcher(TextInputViewHolder holder, FreeTextQuestion item) {
    this.holder = holder;
    this.item = item;
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    // no-op
  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
    // no-op
  }

  @Override
  public void afterTextChanged(Editable s) {
    holder.onAnswerChanged.invoke(
        item.questionId,
        holder.answerField.getText().toString()
    );
  }
}
