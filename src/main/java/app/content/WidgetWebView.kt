package app.content

import android.content.Context
import android.webkit.WebView

/**
 * The WebView of a web widget.
 */
class WidgetWebView(context: Context) : WebView(context)
