/*
 * Derives the menu's palette from four base colors and optional branding. Branding hex strings are
 * passed with a computed fallback to DrawableUtils.parseColorOr, and readable text colors are
 * chosen by comparing how white and dark grey contrast with the opaque base color. Properties
 * initialize in declaration order, so onBackgroundColor must stay above the colors derived from
 * it.
 */
package app.menu

import android.graphics.Color
import androidx.core.graphics.ColorUtils
import app.model3.FilterOptions
import app.model3.MenuBranding

// Dark text color (#333333) used when white doesn't contrast enough
private const val DARK_TEXT_COLOR = 0xFF333333.toInt()

private fun parseColorOr(fallback: Int, hex: String?): Int = DrawableUtils.parseColorOr(fallback, hex)

private fun Int.withAlpha(alpha: Float): Int = DrawableUtils.withAlpha(this, alpha)

data class MenuTheme(
    @JvmField val primaryColor: Int,
    @JvmField val textMainColor: Int,
    @JvmField val backgroundColor: Int,
    @JvmField val cardColor: Int,
    @JvmField val branding: MenuBranding?,
    @JvmField val onboardingSettings: FilterOptions?,
) {
    @JvmField val surfaceColor: Int =
        parseColorOr(
            fallback = primaryColor.withAlpha(0.10f),
            branding?.incompleteTaskBadgeColor
        )

    @JvmField val logoBackgroundColor: Int =
        parseColorOr(
            fallback = Color.WHITE,
            branding?.headerLogoBgColor
        )

    /**
     * On primary color background, readable text color
     */
    @JvmField val primaryTextColor: Int =
        ColorUtils.setAlphaComponent(primaryColor, 255).let { bg ->
            if (ColorUtils.calculateContrast(Color.WHITE, bg) >= ColorUtils.calculateContrast(DARK_TEXT_COLOR, bg)) Color.WHITE else DARK_TEXT_COLOR
        }

    // Alpha is forced to 255 before the contrast check, so a translucent background is judged as
    // opaque; ties go to white.
    @JvmField val onBackgroundColor = ColorUtils.setAlphaComponent(backgroundColor, 255).let { bg ->
        if (ColorUtils.calculateContrast(Color.WHITE, bg) >= ColorUtils.calculateContrast(DARK_TEXT_COLOR, bg)) Color.WHITE else DARK_TEXT_COLOR
    }

    @JvmField val secondaryTextColor: Int = onBackgroundColor.withAlpha(0.75f)

    @JvmField val iconColor: Int = parseColorOr(
        fallback = onBackgroundColor,
        branding?.textFooterColor
    )

    @JvmField val dividerColor: Int = parseColorOr(
        fallback = onBackgroundColor.withAlpha(0.15f),
        branding?.neutralFooterColor
    )

    // Hint and border tints come from textMainColor rather than the contrast-picked colors, at 50%
    // and 15% alpha.
    @JvmField val hintColor = textMainColor.withAlpha(0.5f)
    @JvmField val borderColor = textMainColor.withAlpha(0.15f)
}
