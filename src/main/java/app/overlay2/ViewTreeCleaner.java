/*
 * Walks a view tree depth-first and tears down each WebView it finds, unwrapping WebViewWidgetView
 * to its inner web view. Other views are only traversed, not changed.
 */
package app.overlay2;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;

import app.logging.SdkLogger;

public abstract class ViewTreeCleaner {

    public static final void destroyViews(View tree) {
        if (tree == null) return;

        if (tree instanceof WebViewWidgetView) {
            destroyViews(((WebViewWidgetView) tree).getWebView());
            return;
        }

        if (tree instanceof WebView) {
            destroyWebView((WebView) tree);
            return;
        }

        if (tree instanceof ViewGroup) {
            ViewGroup treeGroup = (ViewGroup) tree;
            // Children are visited from last to first, so a WebView that removes itself from this
            // group does not shift the indices still to be visited.
            for (int currentChild = treeGroup.getChildCount() - 1; -1 < currentChild; --currentChild) {
                View childView = treeGroup.getChildAt(currentChild);
                destroyViews(childView);
            }
        }

    }

    public static final void destroyWebView(WebView webView) {
        // The web view is detached from its parent first, then loading is stopped and a blank page
        // is loaded before destroy. Any exception is logged and swallowed, so the caller's walk
        // over the rest of the tree continues.
        try {
            ViewParent parent = webView.getParent();
            ViewParent groupParent = parent;
            if (!(parent instanceof ViewGroup)) {
                groupParent = null;
            }

            ViewGroup viewGroup = (ViewGroup) groupParent;
            if (viewGroup != null) {
                viewGroup.removeView(webView);
            }

            webView.stopLoading();
            webView.loadUrl("about:blank");
            webView.destroy();
        } catch (Exception e) {
            SdkLogger.error(e.getMessage());
        }

    }

}
