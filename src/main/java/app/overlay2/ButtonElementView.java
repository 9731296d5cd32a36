/*
 * Shows a ButtonFactory model as an AppCompatButton inside the base element view. The constructor
 * styles the button only when the style is an IconContainer and the model is an
 * AttributedTitleModel. That styling covers the font and shadow, title text or a close icon, and
 * density-scaled padding. It also covers an optional icon that loads asynchronously through
 * ButtonIconCallback and is applied by setIcon. A click forwards the model's action to the
 * PromotionCallback given at construction.
 */
package app.overlay2;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatButton;

import app.action3.ItemAction;
import app.callback.PromotionCallback;
import app.content.AttributedTitleModel;
import app.content.ButtonFactory;
import app.style.ElementStyle;
import app.style.IconContainer;
import app.style.IconSide;
import app.style.IconStyle;
import app.style.PaddingStyle;
import app.style.TextStyle;
import app.image.ImageLoader;
import app.image.LoadedImage;
import app.logging.SdkLogger;
import app.util2.DisplayUtils;

import com.synotor.sdk.R;

import gif.AnimatableStarter;

import kotlin.text.Regex;
import kotlin.text.StringsKt;

public final class ButtonElementView extends BaseElementView {
    /**
     * Field initializers run after the super constructor returns, so getMContext already holds the
     * host context here.
     */
    public final AppCompatButton button = new AppCompatButton(getMContext());
    public final PromotionCallback listener;

    public ButtonElementView(Context context, ButtonFactory buttonFactory, Rect rect, PromotionCallback promotionCallback) {
        super(context, buttonFactory, rect);
        this.listener = promotionCallback;
        ElementStyle elementStyle = buttonFactory.style;
        // Every styling step below needs both an IconContainer style and an AttributedTitleModel;
        // otherwise the button keeps its default text and padding and gets no icon.
        if (elementStyle != null && (elementStyle instanceof IconContainer)) {
            IconContainer iconContainer = (IconContainer) elementStyle;
            if (getMModel() instanceof AttributedTitleModel) {
                ElementStyle titleStyle = ((AttributedTitleModel) getMModel()).style;
                if (titleStyle != null && (titleStyle instanceof TextStyle)) {
                    TextStyle textStyle = (TextStyle) titleStyle;
                    // Font and shadow come from the title model's own style, and only when it is a
                    // TextStyle.
                    textStyle.applyFont(getContext(), this.button);
                    textStyle.applyShadow(this.button);
                }
                this.button.setSupportAllCaps(false);
                // A title of "x", in any case, is shown as the close icon instead of text.
                if (StringsKt.equals(((AttributedTitleModel) getMModel()).text, "x", true)) {
                    this.button.setText("");
                    this.button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_close, 0, 0, 0);
                    this.button.setGravity(Gravity.CENTER);
                    this.button.setPadding(0, 0, 0, 0);
                    // The close-icon button drops its minimum size so it can shrink to the icon.
                    this.button.setMinWidth(0);
                    this.button.setMinHeight(0);
                } else {
                    this.button.setText(((AttributedTitleModel) getMModel()).text);
                }
                int paddingBottom = 0;
                PaddingStyle paddingStyle;
                if (titleStyle == null) {
                    paddingStyle = null;
                } else {
                    paddingStyle = titleStyle.getPadding();
                }
                // A missing padding side is 0; values go through parseDimension, so "8dp" becomes
                // 8 times the display density.
                int paddingLeft = paddingStyle != null ? parseDimension(getContext(), paddingStyle.getLeft()) : 0;
                int paddingTop = paddingStyle != null ? parseDimension(getContext(), paddingStyle.getTop()) : 0;
                int paddingRight = paddingStyle != null ? parseDimension(getContext(), paddingStyle.getRight()) : 0;
                if (paddingStyle != null) {
                    paddingBottom = parseDimension(getContext(), paddingStyle.getBottom());
                }
                this.button.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
                // AppCompatButton carries default minimum sizes; zeroing them and the font padding
                // lets the button wrap just its text and padding.
                this.button.setMinHeight(0);
                this.button.setMinWidth(0);
                this.button.setIncludeFontPadding(false);
                if (iconContainer.getIcon() != null) {
                    setupWithIcon(iconContainer);
                }
                String background = iconContainer.getBackground();
                if (background != null && background.length() > 0) {
                    // An unparsable color gives a transparent button.
                    Integer parseColorWithAlpha = DisplayUtils.parseColorWithAlpha(background, iconContainer.getOpacity());
                    this.button.setBackgroundColor(parseColorWithAlpha != null ? parseColorWithAlpha.intValue() : Color.TRANSPARENT);
                }
            }
        }
        this.button.setBackgroundColor(Color.TRANSPARENT);
        // WRAP_CONTENT keeps the button at its content size inside the full-size element.
        this.button.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        ItemAction synoTorAction = buttonFactory.action;
        if (synoTorAction != null) {
            // A listener is attached only when the model carries an action; the lambda captures
            // that action.
            this.button.setOnClickListener(view -> onButtonClicked(this, synoTorAction, view));
        }
        addView(this.button);
    }

    public static final void onIconLoaded(ButtonElementView buttonElementView, LoadedImage loadedImage) {
        buttonElementView.setIcon(loadedImage);
    }

    /**
     * Converts a dimension string to whole pixels: it trims, drops every character except digits,
     * '.', '+' and '-', parses a float and multiplies by the context's display density,
     * truncating. With density 2.0, "12dp" gives 24 and " 7.5 px" gives 15. Null, blank, unit-only
     * or unparsable input such as "1.2.3" gives 0.
     */
    public static int parseDimension(Context context, String str) {
        if (str == null || StringsKt.isBlank(str)) {
            return 0;
        }
        String obj = StringsKt.trim((CharSequence) str).toString();
        Regex regex = new Regex("[^0-9.+-]");
        String replace = regex.replace(obj, "");
        if (StringsKt.isBlank(replace)) {
            return 0;
        }
        Float floatOrNull = StringsKt.toFloatOrNull(replace);
        if (floatOrNull != null) {
            return (int) (floatOrNull.floatValue() * context.getResources().getDisplayMetrics().density);
        }
        return 0;
    }

    private final void setIcon(LoadedImage loadedImage) {
        try {
            ElementStyle elementStyle = getMModel().style;
            IconStyle icon = ((IconContainer) elementStyle).getIcon();
            if (icon == null) {
                return;
            }
            int i;
            // Left places the icon before the text; any other direction, null included, places it
            // after.
            if (icon.getDirection() == IconSide.Left) {
                i = 1;
            } else {
                i = 0;
            }
            Drawable drawable = loadedImage.drawable;
            // Size and margins are scaled by the system display density, not by the view context's
            // density as parseDimension uses.
            int size = (int) (icon.getSize() * Resources.getSystem().getDisplayMetrics().density);
            int leftMargin = (int) (icon.getLeftMargin() * Resources.getSystem().getDisplayMetrics().density);
            int rightMargin = (int) (icon.getRightMargin() * Resources.getSystem().getDisplayMetrics().density);
            // The wrapper reports its width as left margin + size + right margin, so the compound
            // slot leaves room for both margins.
            InsetIconDrawable insetIconDrawable = new InsetIconDrawable(drawable, leftMargin, rightMargin, size);
            AppCompatButton appCompatButton = this.button;
            if (i != 0) {
                appCompatButton.setCompoundDrawablesWithIntrinsicBounds(insetIconDrawable, (Drawable) null, (Drawable) null, (Drawable) null);
            } else {
                appCompatButton.setCompoundDrawablesWithIntrinsicBounds((Drawable) null, (Drawable) null, insetIconDrawable, (Drawable) null);
            }
            // Animated images start playing once they are set on the button.
            AnimatableStarter.startIfAnimatable(drawable);
        } catch (Exception e) {
            SdkLogger.error(e.getMessage());
        }
    }

    private final void setupWithIcon(IconContainer iconContainer) {
        IconStyle icon = iconContainer.getIcon();
        if (icon != null) {
            String url = icon.getUrl();
            // Loads only for a non-empty URL; the result reaches setIcon through
            // ButtonIconCallback.onImageLoaded.
            if (url != null && url.length() > 0) {
                ImageLoader.load(getMContext(), url, new ButtonIconCallback(this));
            }
        }
    }

    public static final void onButtonClicked(ButtonElementView buttonElementView, ItemAction synoTorAction, View view) {
        PromotionCallback promotionCallback = buttonElementView.listener;
        // With no listener, a click does nothing.
        if (promotionCallback != null) {
            promotionCallback.onResult(synoTorAction);
        }
    }
}
