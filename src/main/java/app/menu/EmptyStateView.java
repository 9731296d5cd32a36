/*
 * Builds a full-size empty-state panel by inflating its layout into itself and styling the title
 * bold and the subtitle regular in Proxima Nova with theme colors. Image and text are filled in
 * later through bind, using resource ids.
 */
package app.menu;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.ImageViewCompat;

import com.synotor.sdk.R;

import app.util2.LocaleResources;

public final class EmptyStateView extends FrameLayout {
    public final ImageView imageView;
    public final TextView titleView;
    public final TextView subtitleView;

    public EmptyStateView(Context context, MenuTheme theme) {
        super(context);

        setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        // Passing true attaches the layout's children to this FrameLayout, so the findViewById
        // lookups below search them.
        LayoutInflater.from(context).inflate(R.layout.view_wm_menu_empty_state, this, true);
        imageView = (ImageView) findViewById(R.id.wm_empty_image);
        titleView = (TextView) findViewById(R.id.wm_empty_title);
        subtitleView = (TextView) findViewById(R.id.wm_empty_subtitle);
        Typeface proximaNova = ResourcesCompat.getFont(context, R.font.proximanova_regular);
        titleView.setTypeface(proximaNova, Typeface.BOLD);
        titleView.setTextColor(theme.onBackgroundColor);
        subtitleView.setTypeface(proximaNova, Typeface.NORMAL);
        subtitleView.setTextColor(theme.secondaryTextColor);
    }

    /**
     * Each id must name an existing drawable or string. Strings come from the localized resources
     * rather than the context's default ones, and the image tint is cleared so the drawable keeps
     * its own colors.
     */
    public void bind(int imageRes, int titleRes, int subtitleRes) {
        imageView.setImageResource(imageRes);
        ImageViewCompat.setImageTintList(imageView, null);
        titleView.setText(
                LocaleResources.getLocalizedResources(getContext()).getString(titleRes)
        );
        subtitleView.setText(
                LocaleResources.getLocalizedResources(getContext()).getString(subtitleRes)
        );

    }
}
