/*
 * Turns a site JSON object into a MenuBranding, or into null when Settings or Settings.branding is
 * missing. Text fields go through readNonEmpty, so empty or literal "null" text becomes null.
 * Flags default to true. The title caption comes from the top-level object and the styling option
 * from Settings.proMenuSettings.
 */
package app.model3

import org.json.JSONObject

abstract class BrandingParser {
    companion object {
        fun parseBranding(json: JSONObject?): MenuBranding? {
            // A null input also returns null here, through the safe call.
            val settings = json?.optJSONObject("Settings") ?: return null
            val branding = settings.optJSONObject("branding") ?: return null

            val titleCaption = json.optString("TitleCaption").let {
                if (it.isNotEmpty() && it != "null") it else null
            }

            // Stays null when proMenuSettings is absent.
            val stylingOption = settings.optJSONObject("proMenuSettings")?.let { proSettings ->
                readNonEmpty("stylingOption", proSettings)
            }

            // Flags compare case-insensitively with "True". A missing key takes the default "True"
            // and gives true, "true" gives true, and any other text such as "false" or "1" gives
            // false. The logo URL needs logo, crop and croppedSrc all present.
            return MenuBranding(
                primaryColor = readNonEmpty("primaryColor", branding),
                secondaryColor = readNonEmpty("secondaryColor", branding),
                bubbleColor = readNonEmpty("bubbleColor", branding),
                completeTaskBadgeColor = readNonEmpty("completeTaskBadgeColor", branding),
                incompleteTaskBadgeColor = readNonEmpty("incompleteTaskBadgeColor", branding),
                headerLogoBgColor = readNonEmpty("headerLogoBgColor", branding),
                textMainColor = readNonEmpty("textMainColor", branding),
                textFooterColor = readNonEmpty("textFooterColor", branding),
                neutralBgColor = readNonEmpty("neutralBgColor", branding),
                neutralCardColor = readNonEmpty("neutralCardColor", branding),
                neutralFooterColor = readNonEmpty("neutralFooterColor", branding),
                showLogo = branding.optString("showLogo", "True").equals("True", true),
                useDefaultBannerLogo = branding.optString("useDefaultBannerLogo", "True").equals("True", true),
                useDefaultHeaderLogo = branding.optString("useDefaultHeaderLogo", "True").equals("True", true),
                welcomeTitle = readNonEmpty("welcomeTitle", branding),
                welcomeSubtitle = readNonEmpty("welcomeSubtitle", branding),
                welcomeButton = readNonEmpty("welcomeButton", branding),
                titleCaption = titleCaption,
                headerLogoUrl = branding.optJSONObject("logo")
                    ?.optJSONObject("crop")
                    ?.optString("croppedSrc")
                    ?.takeIf { it.isNotEmpty() && it != "null" },
                showHeaderBubbles = branding.optString("showHeaderBubbles", "True").equals("True", true),
                stylingOption = stylingOption,
            )
        }

        /**
         * optString returns an empty string for a missing key, so a missing key, empty text and
         * the text "null" all map to null.
         */
        fun readNonEmpty(key: String, json: JSONObject): String? {
            val value = json.optString(key)
            return if (value.isNotEmpty() && value != "null") value else null
        }
    }
}
