/*
 * Resolves a condition id to the first block in the site config with that conditionId; a null id
 * or no match gives null.
 */
package app.model3

import app.synotor.conditions.Condition

internal class ConditionBlockLookup(private val siteConfig: ConfigResponse): Function1<Int?, Condition?>
{
    override fun invoke(id: Int?): Condition?
    {
        return siteConfig.conditionBlocks.find { id != null && it.conditionId == id }
    }
}
