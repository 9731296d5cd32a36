/*
 * Holds the parsed menu look, all read-only: colour strings, logo and bubble flags, welcome texts,
 * the title caption, the header logo URL and the styling option. Equality, hashing and text output
 * each cover all 21 constructor values in the same order. A new field must be added to all three.
 */
package app.model3

/**
 * As built by BrandingParser, a null string means the value was absent, because empty or "null"
 * text is never passed through.
 */
class MenuBranding(val primaryColor: String?, val secondaryColor: String?, val bubbleColor: String?,
                   val completeTaskBadgeColor: String?, val incompleteTaskBadgeColor: String?,
                   val headerLogoBgColor: String?, val textMainColor: String?, val textFooterColor: String?,
                   val neutralBgColor: String?, val neutralCardColor: String?, val neutralFooterColor: String?,
                   val showLogo: Boolean, val useDefaultBannerLogo: Boolean, val useDefaultHeaderLogo: Boolean,
                   val welcomeTitle: String?, val welcomeSubtitle: String?, val welcomeButton: String?,
                   val titleCaption: String?, val headerLogoUrl: String?, val showHeaderBubbles: Boolean,
                   val stylingOption: String?){
    /**
     * Compares field by field and returns false at the first mismatch. Nullable strings use
     * Kotlin's null-safe ==, so two nulls count as equal and text is compared by content.
     */
    override fun equals(other: Any?): Boolean
    {
        // The same instance needs no field checks.
        if (this === other) return true
        if (other !is MenuBranding) return false
        
        if (primaryColor != other.primaryColor) return false
        if (secondaryColor != other.secondaryColor) return false
        if (bubbleColor != other.bubbleColor) return false
        if (completeTaskBadgeColor != other.completeTaskBadgeColor) return false
        if (incompleteTaskBadgeColor != other.incompleteTaskBadgeColor) return false
        if (headerLogoBgColor != other.headerLogoBgColor) return false
        if (textMainColor != other.textMainColor) return false
        if (textFooterColor != other.textFooterColor) return false
        if (neutralBgColor != other.neutralBgColor) return false
        if (neutralCardColor != other.neutralCardColor) return false
        if (neutralFooterColor != other.neutralFooterColor) return false
        // Flags are compared by value, so two brandings that differ only in showLogo are unequal.
        if (showLogo != other.showLogo) return false
        if (useDefaultBannerLogo != other.useDefaultBannerLogo) return false
        if (useDefaultHeaderLogo != other.useDefaultHeaderLogo) return false
        if (welcomeTitle != other.welcomeTitle) return false
        if (welcomeSubtitle != other.welcomeSubtitle) return false
        if (welcomeButton != other.welcomeButton) return false
        if (titleCaption != other.titleCaption) return false
        if (headerLogoUrl != other.headerLogoUrl) return false
        if (showHeaderBubbles != other.showHeaderBubbles) return false
        if (stylingOption != other.stylingOption) return false
        return true
    }
    
    /**
     * Folds each field into the running total as 31 * total + field hash, with Int overflow
     * wrapping silently. A null field adds 0. Because the fields match those in equals, equal
     * objects always hash the same.
     */
    override fun hashCode(): Int
    {
        // Starting at 0 makes the first total just primaryColor's hash; a null primaryColor gives
        // 0 after step one.
        var _hashCode = 0
        _hashCode = 31 * _hashCode + (primaryColor?.hashCode() ?: 0)
        _hashCode = 31 * _hashCode + (secondaryColor?.hashCode() ?: 0)
        _hashCode = 31 * _hashCode + (bubbleColor?.hashCode() ?: 0)
        _hashCode = 31 * _hashCode + (completeTaskBadgeColor?.hashCode() ?: 0)
        _hashCode = 31 * _hashCode + (incompleteTaskBadgeColor?.hashCode() ?: 0)
        _hashCode = 31 * _hashCode + (headerLogoBgColor?.hashCode() ?: 0)
        _hashCode = 31 * _hashCode + (textMainColor?.hashCode() ?: 0)
        _hashCode = 31 * _hashCode + (textFooterColor?.hashCode() ?: 0)
        _hashCode = 31 * _hashCode + (neutralBgColor?.hashCode() ?: 0)
        _hashCode = 31 * _hashCode + (neutralCardColor?.hashCode() ?: 0)
        _hashCode = 31 * _hashCode + (neutralFooterColor?.hashCode() ?: 0)
        // Booleans hash through Boolean.hashCode, which is 1231 for true and 1237 for false on the
        // JVM.
        _hashCode = 31 * _hashCode + showLogo.hashCode()
        _hashCode = 31 * _hashCode + useDefaultBannerLogo.hashCode()
        _hashCode = 31 * _hashCode + useDefaultHeaderLogo.hashCode()
        _hashCode = 31 * _hashCode + (welcomeTitle?.hashCode() ?: 0)
        _hashCode = 31 * _hashCode + (welcomeSubtitle?.hashCode() ?: 0)
        _hashCode = 31 * _hashCode + (welcomeButton?.hashCode() ?: 0)
        _hashCode = 31 * _hashCode + (titleCaption?.hashCode() ?: 0)
        _hashCode = 31 * _hashCode + (headerLogoUrl?.hashCode() ?: 0)
        _hashCode = 31 * _hashCode + showHeaderBubbles.hashCode()
        _hashCode = 31 * _hashCode + (stylingOption?.hashCode() ?: 0)
        return _hashCode
    }
    
    /**
     * Lists every field as name=value under the label WMMenuBranding; null fields print as null.
     */
    override fun toString(): String
    {
        return "WMMenuBranding(primaryColor=$primaryColor, secondaryColor=$secondaryColor" +
            ", bubbleColor=$bubbleColor, completeTaskBadgeColor=$completeTaskBadgeColor" +
            ", incompleteTaskBadgeColor=$incompleteTaskBadgeColor, headerLogoBgColor=$headerLogoBgColor" +
            ", textMainColor=$textMainColor, textFooterColor=$textFooterColor, neutralBgColor=$neutralBgColor" +
            ", neutralCardColor=$neutralCardColor, neutralFooterColor=$neutralFooterColor" +
            ", showLogo=$showLogo, useDefaultBannerLogo=$useDefaultBannerLogo, useDefaultHeaderLogo=$useDefaultHeaderLogo" +
            ", welcomeTitle=$welcomeTitle, welcomeSubtitle=$welcomeSubtitle, welcomeButton=$welcomeButton" +
            ", titleCaption=$titleCaption, headerLogoUrl=$headerLogoUrl, showHeaderBubbles=$showHeaderBubbles" +
            ", stylingOption=$stylingOption)"
    }
}
