/*
 * Builds a base element view that holds one multi-line text view, taking its text, font, gravity
 * and shadow from a title model and its style. The constructor applies the font, text, alignment
 * and shadow in that order. It then gives the text view the base view's layout params and adds it
 * as a child. Alignment is looked up through the ordinal table in AlignmentSwitchMap, and any case
 * not mapped leaves the text centered.
 */
package app.overlay2;

import android.content.Context;
import android.graphics.Rect;
import android.text.InputType;
import android.view.Gravity;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.appcompat.widget.AppCompatTextView;

import app.content.AttributedTitleModel;
import app.style.Alignment;
import app.style.ElementStyle;
import app.style.FontStyle;
import app.style.TextStyle;

public final class TextOverlayView extends BaseElementView {

    public TextOverlayView(Context context, AttributedTitleModel model, Rect rect) {
        super(context, model, rect);
        // Throws NullPointerException at once when model is null.
        model.getClass();
        AppCompatTextView overlayTextView = new AppCompatTextView(this.getMContext());
        // CENTER is the starting value that the alignment below can override.
        overlayTextView.setGravity(Gravity.CENTER);
        overlayTextView.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
        overlayTextView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE);
        overlayTextView.setSingleLine(false);
        // setLines sets both the minimum and maximum to five lines, then setMaxLines raises the
        // maximum to ten. The view is therefore at least five lines tall and at most ten.
        overlayTextView.setLines(5);
        overlayTextView.setMaxLines(10);
        overlayTextView.setFocusable(true);
        overlayTextView.setTextScaleX(1.0F);
        overlayTextView.setLineSpacing(0.0F, 1.0F);
        AttributedTitleModel currentModel = (AttributedTitleModel) this.getMModel();
        if (currentModel == null) {
            throw new NullPointerException();
        } else {
            // The font, alignment and shadow steps run only when the style is a TextStyle; any
            // other style keeps the defaults set above.
            ElementStyle style = this.getMModel().style;
            if (style instanceof TextStyle) {
                ((TextStyle) style).applyFont(context, overlayTextView);
            }

            overlayTextView.setText(this.getMModel().text);

            ElementStyle alignmentStyle = this.getMModel().style;
            TextStyle textStyle = alignmentStyle instanceof TextStyle ? (TextStyle) alignmentStyle : null;
            if (textStyle != null) {
                FontStyle font = textStyle.getFont();
                if (font != null) {
                    Alignment alignment = font.getAlignment();
                    if (alignment != null) {
                        // The table maps Left to case 1 and Right to case 2, and every other
                        // alignment falls to the default branch. For example, Right gives
                        // CENTER_VERTICAL | RIGHT, while an unmapped alignment gives CENTER.
                        switch (AlignmentSwitchMap.alignmentCases[alignment.ordinal()]) {
                            case 1:
                                // The view is created as an AppCompatTextView, never an EditText,
                                // so the first value always applies.
                                overlayTextView.setGravity(!((Object) overlayTextView instanceof EditText) ? Gravity.CENTER_VERTICAL | Gravity.LEFT : Gravity.LEFT);
                                break;
                            case 2:
                                overlayTextView.setGravity(!((Object) overlayTextView instanceof EditText) ? Gravity.CENTER_VERTICAL | Gravity.RIGHT : Gravity.RIGHT);
                                break;
                            default:
                                overlayTextView.setGravity(!((Object) overlayTextView instanceof EditText) ? Gravity.CENTER : Gravity.CENTER_HORIZONTAL);
                        }
                    }
                }
            }

            ElementStyle shadowStyle = this.getMModel().style;
            TextStyle shadowTextStyle = shadowStyle instanceof TextStyle ? (TextStyle) shadowStyle : null;
            if (shadowTextStyle != null) {
                shadowTextStyle.applyShadow(overlayTextView);
            }

            // The text view takes the base view's layout params before it is added as a child.
            overlayTextView.setLayoutParams(this.getMLayoutParams());
            this.addView(overlayTextView);
        }
    }
}
