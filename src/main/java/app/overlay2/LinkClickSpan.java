/*
 * Clickable span for rich-text links whose target is a JSON action. A click converts the link from
 * HTML to text, parses that as a JSON object and passes the resulting ItemAction to the owner's
 * listener.
 */
package app.overlay2;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;

import app.action3.ItemAction;
import app.callback.PromotionCallback;
import app.util2.HtmlUtils;

import org.json.JSONObject;

public final class LinkClickSpan extends ClickableSpan {
    public final RichTextWidgetView owner;
    public final String link;

    public LinkClickSpan(RichTextWidgetView richTextWidgetView, String str) {
        this.owner = richTextWidgetView;
        this.link = str;
    }

    public final void onClick(View view) {
        ItemAction synoTorAction;
        PromotionCallback promotionCallback = this.owner.getListener();
        if (promotionCallback != null) {
            String str = this.link;
            try {
                synoTorAction = new ItemAction((String) null, new JSONObject(HtmlUtils.fromHtmlToText(str)));
            } catch (Exception e) {
                Log.e("WMRichTextWidgetView", "failed to createActionObjectFromLink " + e);
                synoTorAction = null;
            }
            promotionCallback.onResult(synoTorAction);
        }
    }

    public final void updateDrawState(TextPaint textPaint) {
        super.updateDrawState(textPaint);
        // super applies the link color and an underline; this keeps the color and turns the
        // underline off.
        textPaint.setUnderlineText(false);
    }
}
