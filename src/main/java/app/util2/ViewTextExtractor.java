/*
 * Derives a short text label for a view. extractText tries the first non-empty text found
 * depth-first in the view tree, then the resource entry name of the view id, then the class name.
 * extractTextRecursive stops at the first leaf with text and caps it at 128 characters.
 * extractTextAccumulated joins every leaf text up to 300 characters. Both hold views through weak
 * references and return an empty string once the view is gone.
 */
package app.util2;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import synotor.core.ErrorFormatter;
import app.logging.SdkLogger;

public abstract class ViewTextExtractor {

    public static String extractText(View view) {
        String visibleText = extractTextRecursive(new WeakReference<>(view));
        if (!TextUtils.isEmpty(visibleText)) {
            return visibleText;
        } else if (view.getId() > 1000) {
            try {
                return view.getResources().getResourceEntryName(view.getId());
            } catch (Exception e) {
                SdkLogger.error("exception. message: %s", e.getMessage());
                return view.getId() + "";
            }
        } else {
            return view.getClass().getSimpleName();
        }
    }

    public static String extractTextRecursive(WeakReference<View> viewRef) {
        if (viewRef.get() == null)
            return "";

        String text = "";
        try {
            if (viewRef.get() instanceof ViewGroup) {
                // The reference is checked again on each pass, so a collected view ends the loop
                // with whatever text was found so far.
                for (int i = 0; viewRef.get() != null && i < ((ViewGroup) viewRef.get()).getChildCount(); ++i) {
                    View view = ((ViewGroup) viewRef.get()).getChildAt(i);
                    String res = extractTextRecursive(new WeakReference<>(view));
                    if (!TextUtils.isEmpty(res)) {
                        text = res;
                        break;
                    }
                }
            } else {
                text = extractSimpleViewText(viewRef);
            }
        } catch (Exception e) {
            SdkLogger.error(e.toString());
        }

        // For example, a 200-character label comes back as its first 128 characters.
        return text.length() > 128 ? text.substring(0, 128) : text;
    }

    public static String extractTextAccumulated(WeakReference<View> viewRef) {
        if (viewRef.get() == null)
            return "";

        String text = "";
        try {
            if (viewRef.get() instanceof ViewGroup) {
                StringBuilder builder = new StringBuilder();
                for (int i = 0; viewRef.get() != null && i < ((ViewGroup) viewRef.get()).getChildCount(); ++i) {
                    View view = ((ViewGroup) viewRef.get()).getChildAt(i);
                    String res = extractTextAccumulated(new WeakReference<>(view));
                    if (!TextUtils.isEmpty(res)) {
                        builder.append(res);
                        // Collection stops once 300 characters are reached. Texts are joined with
                        // no separator, so OK and Cancel give OKCancel.
                        if (builder.length() >= 300)
                            break;
                    }
                }
                text = builder.toString();
            } else {
                text = extractSimpleViewText(viewRef);
            }
        } catch (Exception e) {
            SdkLogger.error(e.toString());
        }

        return text.length() > 300 ? text.substring(0, 300) : text;
    }

    @SuppressWarnings("unchecked")
    public static String extractSimpleViewText(WeakReference viewRef) {
        String text = "";
        try {
            // EditText is tested before TextView because it is a subclass. An edit field reports
            // its hint, never the typed text, and a missing hint gives an empty string through the
            // caught exception.
            if (viewRef.get() instanceof EditText) {
                EditText view = (EditText) viewRef.get();
                try {
                    text = view.getHint().toString();
                } catch (Exception e) {
                    return "";
                }
            } else if (viewRef.get() instanceof TextView) {
                TextView view = (TextView) viewRef.get();
                try {
                    text = view.getText().toString();
                    // An empty TextView falls back to its content description.
                    if (text.length() == 0) {
                        if (view.getContentDescription() != null) {
                            text = view.getContentDescription().toString();
                        }
                    }
                } catch (Exception e) {
                    SdkLogger.error(e.toString());
                    return "";
                }
            } else if (viewRef.get() instanceof Spinner) {
                Spinner view = (Spinner) viewRef.get();
                try {
                    Object selection = view.getSelectedItem();
                    // A spinner uses its selected item when that is a non-empty String. Otherwise
                    // it runs extractText on the selected row view, which can itself end in an id
                    // name or class name.
                    if (selection instanceof String && !TextUtils.isEmpty((CharSequence) selection)) {
                        text = (String) selection;
                    } else {
                        View selected = view.getSelectedView();
                        if (selected != null) {
                            text = extractText(selected);
                        }
                    }
                } catch (Exception e) {
                    SdkLogger.error(e.toString());
                    return "";
                }
            } else {
                // Any other view supplies only its content description, and an empty string when
                // it has none.
                View actualView = (View) viewRef.get();
                final CharSequence contentDescription =
                        actualView != null ? actualView.getContentDescription() : null;
                text = contentDescription != null ? contentDescription.toString() : null;
                if (text == null) {
                    return "";
                }
            }
        } catch (Exception e) {
            SdkLogger.error(ErrorFormatter.formatMessage(
                    e, new StringBuilder("failed to extractTextFromSimpleView ")));
            return "";
        }

        return text;
    }

} // ViewTextExtractor
