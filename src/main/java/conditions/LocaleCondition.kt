/*
 * Builds the device locale from the first default entry and compares it to the rule's locale,
 * either by string equality or through matchesRegex with the target as the first argument.
 */
package conditions

import android.os.LocaleList
import app.conditions.ConditionNode
import app.model.LocaleParams
import app.synotor.conditions.RuleNode

class LocaleCondition(node: RuleNode) : ConditionNode(node) {

    override fun evaluate(): Boolean {
        if (condition !is LocaleParams) return false

        // Language plus country gives a tag such as "en-US". A blank country leaves only "en",
        // which will not equal "en-US".
        val defaultLocale = LocaleList.getDefault().get(0)
        val currentLocale = buildString {
            append(defaultLocale.language)
            val country = defaultLocale.country
            if (!country.isNullOrBlank()) {
                append("-$country")
            }
        }

        val targetLocale = (condition as LocaleParams).locale

        // With no target locale, Equals and Like give false while the Not forms give true. Unknown
        // function names give false.
        return when (condition.funcName) {
            "LocaleEquals" -> targetLocale?.let { currentLocale == it } ?: false
            "LocaleNotEquals" -> targetLocale?.let { currentLocale != it } ?: true
            "LocaleLike" -> targetLocale?.let { matchesRegex(it, currentLocale) } ?: false
            "LocaleNotLike" -> targetLocale?.let { !matchesRegex(it, currentLocale) } ?: true
            else -> false
        }
    }
}
