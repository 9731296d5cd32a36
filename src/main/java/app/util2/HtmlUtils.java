/*
 * Strips HTML markup to plain text using legacy parsing; a null input throws.
 */
package app.util2;

import android.text.Html;

public abstract class HtmlUtils {
    public static String fromHtmlToText(final String html) {
        html.getClass();
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString();
    }
}
