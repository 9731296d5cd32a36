package app.menu

import android.graphics.Color
import androidx.core.graphics.ColorUtils
import app.model3.FilterOptions
import app.model3.MenuBranding

// Dark text color (#333333) used when white doesn't contrast enough
private const val DARK_TEXT_COLOR = 0xFF333333.toInt()

/**
 * Body properties are computed at construction, so copy() recomputes them from the new constructor
 * values.
 */
internal data class WMMenuTheme(
    val primaryColor: Int,
    val textMainColor: Int,
    val backgroundColor: Int,
    val cardColor: Int,
    val branding: MenuBranding?,
    val onboardingSettings: FilterOptions?,
) {
    val surfaceColor: Int =
        parseColorOr(
            fallback = primaryColor.withAlpha(0.10f),
            branding?.incompleteTaskBadgeColor
        )

    val headerTextColor: Int =
        parseColorOr(
            fallback = Color.WHITE,
            branding?.headerLogoBgColor
        )

    /**
     * On primary color background, readable text color
     */
    val primaryTextColor: Int =
        ColorUtils.setAlphaComponent(primaryColor, 255).let { bg ->
            if (ColorUtils.calculateContrast(Color.WHITE, bg) >= ColorUtils.calculateContrast(DARK_TEXT_COLOR, bg)) Color.WHITE else DARK_TEXT_COLOR
        }

    // calculateContrast rejects a translucent background, so alpha is forced to 255 first. A tie
    // picks white, the same rule as primaryTextColor.
    val onBackgroundColor = ColorUtils.setAlphaComponent(backgroundColor, 255).let { bg ->
        if (ColorUtils.calculateContrast(Color.WHITE, bg) >= ColorUtils.calculateContrast(DARK_TEXT_COLOR, bg)) Color.WHITE else DARK_TEXT_COLOR
    }

    // Secondary text and the icon and divider fallbacks all follow this light-or-dark choice.
    val secondaryTextColor: Int = onBackgroundColor.withAlpha(0.75f)

    val iconColor: Int = parseColorOr(
        fallback = onBackgroundColor,
        branding?.textFooterColor
    )

    val dividerColor: Int = parseColorOr(
        fallback = onBackgroundColor.withAlpha(0.15f),
        branding?.neutralFooterColor
    )

    val hintColor = textMainColor.withAlpha(0.5f)
    val borderColor = textMainColor.withAlpha(0.15f)
}
