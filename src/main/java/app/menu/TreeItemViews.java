/*
 * Binds flattened menu-tree rows to Android views and animates sections opening and closing.
 * bindLeaf fills a leaf row's indentation, title, checkbox, strikethrough, description,
 * external-link icon and click behaviour from a Leaf and the MenuTheme, delegating to
 * applyCheckbox, styleTitle, bindDescription and bindClick. bindFolderIcon styles a group's folder
 * badge. animateExpand measures a content view and drives applyAnimatedHeight on each animator
 * frame. The theme's onboardingSettings can turn off the strikethrough on handled items and lock
 * handled items against clicks.
 */
package app.menu;

import android.animation.ValueAnimator;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.ImageViewCompat;
import androidx.core.widget.TextViewCompat;

import com.synotor.sdk.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import app.model3.FilterOptions;
import app.model3.ResultItem;

public abstract class TreeItemViews {

  /**
   * The showExpandableLayout flag picks between two row styles: with it, the checkbox,
   * strikethrough and link icon are shown and the description is always eligible; without it,
   * those are hidden and item.visible governs the description.
   */
  public static final void bindLeaf(View childView, Leaf leaf, boolean showExpandableLayout, int currentDepth, MenuTheme theme, float density, Typeface typeface, Function1<? super ResultItem, Unit> onLeafClick) {
    ResultItem item = leaf.item;
    View root = childView.findViewById(R.id.wm_child_root);
    FrameLayout checkboxFrame = (FrameLayout) childView.findViewById(R.id.wm_child_checkbox);
    ImageView checkIcon = (ImageView) childView.findViewById(R.id.wm_child_check_icon);
    TextView labelText = (TextView) childView.findViewById(R.id.wm_child_title);
    TextView descriptionText = (TextView) childView.findViewById(R.id.wm_child_description);
    ImageView externalLink = (ImageView) childView.findViewById(R.id.wm_child_external_link);
    float startPadding;
    int i;
    if (showExpandableLayout) {
      // Indentation in dp is converted to pixels. Expandable rows use depth × 24 + 18, so depth 2
      // gives 66dp, or 132px at density 2.
      i = currentDepth * 24 + 18;
      startPadding = i * density;
    } else {
      // Non-expandable rows at depth 0 or below use 70dp; deeper rows use depth × 24 + 68, so
      // depth 1 gives 92dp.
      if (currentDepth <= 0) {
        startPadding = 70.0F * density;
      } else {
        i = currentDepth * 24 + 68;
        startPadding = i * density;
      }
    }
    int leftPaddingPx = (int) startPadding;
    // The last row at a level gets extra bottom space, 16dp instead of 10dp.
    float bottomPaddingDp = leaf.isLast ? 16.0F : 10.0F;
    int bottomPaddingPx = (int) (bottomPaddingDp * density);
    // Only start and bottom padding change; the existing top and end padding are kept.
    root.setPaddingRelative(leftPaddingPx, root.getPaddingTop(), root.getPaddingEnd(), bottomPaddingPx);
    labelText.setTypeface(typeface, Typeface.BOLD);
    descriptionText.setTypeface(typeface, Typeface.NORMAL);
    labelText.setText(item.getDisplayName());
    styleTitle(labelText, theme);
    if (showExpandableLayout) {
      checkboxFrame.setVisibility(View.VISIBLE);
      applyCheckbox(checkboxFrame, checkIcon, item.handled, theme);
      int paintFlags;
      if (item.handled) {
        FilterOptions settings = theme.onboardingSettings;
        // A cached item is struck through unless settings exist and turn strikeOutCompleted off.
        if (settings == null || settings.strikeOutCompleted) {
          paintFlags = labelText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG;
        } else {
          paintFlags = labelText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG;
        }
      } else {
        paintFlags = labelText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG;
      }
      labelText.setPaintFlags(paintFlags);
      bindDescription(descriptionText, item, true, theme);
      // The link icon appears only when the item has an owner, and is tinted with the theme's
      // primary colour.
      if (item.owner != null) {
        externalLink.setVisibility(View.VISIBLE);
        int resId = R.drawable.ic_external_link;
        int primaryColor = theme.primaryColor;
        externalLink.setImageResource(resId);
        ImageViewCompat.setImageTintList(externalLink, ColorStateList.valueOf(primaryColor));
      } else {
        externalLink.setVisibility(View.GONE);
      }
    } else {
      checkboxFrame.setVisibility(View.GONE);
      externalLink.setVisibility(View.GONE);
      // The strikethrough flag is cleared explicitly so a flag set on this view by an earlier bind
      // does not remain.
      int flags = labelText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG;
      labelText.setPaintFlags(flags);
      bindDescription(descriptionText, item, item.visible, theme);
    }
    // Click handling is bound in both layouts.
    bindClick(root, item, theme, onLeafClick);
  }

  public static final void applyCheckbox(FrameLayout checkboxFrame, ImageView checkIcon, boolean isChecked, MenuTheme theme) {
    float displayDensity = checkboxFrame.getResources().getDisplayMetrics().density;
    // A checked box is a filled rounded square in the primary colour with a 4dp corner radius.
    if (isChecked) {
      int primaryColor = theme.primaryColor;
      checkboxFrame.setBackground(DrawableUtils.createRoundedBackground(primaryColor, 4.0F * displayDensity));
      checkIcon.setVisibility(View.VISIBLE);
      checkIcon.setImageResource(R.drawable.ic_wm_check);
      // The check mark is white on the primary-colour fill.
      ImageViewCompat.setImageTintList(checkIcon, ColorStateList.valueOf(Color.WHITE));
    } else {
      GradientDrawable gradientDrawable = new GradientDrawable();
      // The corner radius rounds the rectangle.
      gradientDrawable.setShape(GradientDrawable.RECTANGLE);
      gradientDrawable.setCornerRadius(4.0F * displayDensity);
      gradientDrawable.setColor(Color.TRANSPARENT);
      // The outline is 1.5dp wide, so 3px at density 2, and is drawn in a fixed packed ARGB
      // colour.
      gradientDrawable.setStroke((int) (1.5F * displayDensity), -6710887);
      checkboxFrame.setBackground(gradientDrawable);
      checkIcon.setVisibility(View.GONE);
    }
  }

  public static final void bindFolderIcon(FrameLayout folderLayout, ImageView folderIcon, boolean isExpanded, MenuTheme theme) {
    float displayDensity = folderLayout.getResources().getDisplayMetrics().density;
    int primaryColor = theme.primaryColor;
    // The folder badge uses the primary colour at 0.1 alpha with a 7dp corner radius; the icon
    // switches between the open and closed drawables and is tinted with the primary colour.
    int alphaColor = DrawableUtils.withAlpha(primaryColor, 0.1F);
    folderLayout.setBackground(DrawableUtils.createRoundedBackground(alphaColor, 7.0F * displayDensity));
    ImageTinter.setTintedImage(folderIcon, isExpanded ? R.drawable.ic_folder_open_icon : R.drawable.ic_folder_closed_icon, theme.primaryColor);
  }

  // Forces left-to-right layout with the text aligned to the start, keeping the vertical gravity.
  public static final void forceLeftToRight(TextView labelText) {
    labelText.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
    labelText.setTextDirection(View.TEXT_DIRECTION_LTR);
    labelText.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
    // Only the horizontal part of the gravity is replaced with START.
    int current = labelText.getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
    labelText.setGravity(Gravity.START | current);
  }

  public static final void styleTitle(TextView labelText, MenuTheme theme) {
    forceLeftToRight(labelText);
    labelText.setTextColor(theme.textMainColor);
    float density = labelText.getResources().getDisplayMetrics().scaledDensity;
    // Line height is 24 times scaledDensity, so it follows the user's font scale; a scaledDensity
    // of 3 gives 72px.
    TextViewCompat.setLineHeight(labelText, (int) (24.0F * density));
  }

  /**
   * Returns the running animator, or null when the change was applied at once.
   */
  public static final ValueAnimator animateExpand(ViewGroup contentView, boolean expanding, boolean animated) {
    ViewParent parent = contentView.getParent();
    View parentView = parent instanceof View ? (View) parent : null;
    int parentWidth = parentView != null ? parentView.getWidth() : 0;
    // The change is applied without animation when animated is false or the parent width is 0,
    // which includes a parent that is not a View or has not been laid out yet.
    if (!animated || parentWidth == 0) {
      contentView.setAlpha(1.0F);
      contentView.setVisibility(expanding ? View.VISIBLE : View.GONE);
      ViewGroup.LayoutParams layoutParams = contentView.getLayoutParams();
      // WRAP_CONTENT restores the natural height after an earlier animation left a fixed height.
      layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
      contentView.setLayoutParams(layoutParams);
      return null;
    }
    // Measuring with the parent width as an upper bound and an unlimited height yields the height
    // the content needs when fully open.
    int widthSpec = View.MeasureSpec.makeMeasureSpec(parentWidth, View.MeasureSpec.AT_MOST);
    int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
    contentView.measure(widthSpec, heightSpec);
    int targetHeight = contentView.getMeasuredHeight();
    // Expanding grows from 0 to that height and collapsing shrinks from it to 0.
    int startHeight = expanding ? 0 : targetHeight;
    int endHeight = expanding ? targetHeight : 0;
    // The view is made visible in both directions so a collapse stays on screen while it shrinks.
    contentView.setVisibility(View.VISIBLE);
    ValueAnimator heightAnimator = ValueAnimator.ofInt(startHeight, endHeight);
    heightAnimator.setDuration(250L);
    heightAnimator.addUpdateListener(anim -> {
      applyAnimatedHeight(contentView, expanding, anim);
    });
    heightAnimator.addListener(new FadeEndListener(contentView, expanding));
    heightAnimator.start();
    return heightAnimator;
  }

  public static final void applyAnimatedHeight(ViewGroup contentView, boolean expanding, ValueAnimator animation) {
    ViewGroup.LayoutParams layoutParams = contentView.getLayoutParams();
    Object animatedValue = animation.getAnimatedValue();
    // The animator's current int becomes a fixed height. Alpha follows the animated fraction,
    // rising when expanding and falling when collapsing; halfway through a collapse it is 0.5.
    layoutParams.height = (Integer) animatedValue;
    contentView.setLayoutParams(layoutParams);
    contentView.setAlpha(expanding ? animation.getAnimatedFraction() : 1.0F - animation.getAnimatedFraction());
  }

  public static final void bindDescription(TextView descriptionText, ResultItem item, boolean labelsVisible, MenuTheme theme) {
    CharSequence subtitle = item.subtitle;
    // The description is shown only when labels are visible and the subtitle is non-null and
    // non-empty. When hidden, its old text is left as it was.
    boolean shouldShow = labelsVisible && subtitle != null && subtitle.length() != 0;
    descriptionText.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
    if (shouldShow) {
      forceLeftToRight(descriptionText);
      descriptionText.setText(subtitle);
      descriptionText.setTextColor(theme.textMainColor);
    }
  }

  public static final void bindClick(View root, ResultItem item, MenuTheme theme, Function1<? super ResultItem, Unit> onLeafClick) {
    FilterOptions onboarding = theme.onboardingSettings;
    // Completed items are locked only when settings exist and allowPlayAfterCompletion is false.
    // With no settings they stay clickable.
    boolean locksCompleted = onboarding != null && !onboarding.allowPlayAfterCompletion;
    // A handled item becomes unclickable only when the settings lock completed items; disabled
    // items also lose clicks.
    boolean isDisabledBySettings = item.handled && locksCompleted;
    boolean shouldBeClickable = item.enabled && !isDisabledBySettings;
    // Only disabled items are dimmed to 0.4; handled items locked by the settings keep full
    // opacity.
    float alpha = item.enabled ? 1.0F : 0.4F;
    root.setAlpha(alpha);
    if (shouldBeClickable) {
      root.setClickable(true);
      root.setOnClickListener(v -> {
        invokeCallback(onLeafClick, item, v);
      });
    } else {
      // setClickable(false) comes after the listener is cleared, because setOnClickListener makes
      // the view clickable.
      root.setOnClickListener(null);
      root.setClickable(false);
    }
  }

  public static final void invokeCallback(Function1 onLeafClick, ResultItem item, View v) {
    // Only the item reaches the callback; the clicked view is not passed on.
    onLeafClick.invoke(item);
  }
}
