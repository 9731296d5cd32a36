/*
 * Holds a tag's name, numeric id and condition-tree text, with value equality over all three
 * fields and a readable string form.
 */
package app.model2

internal class TagEntity(@JvmField val name: String, @JvmField val tagId: Int, @JvmField val conditionTree: String) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TagEntity) return false

        if (tagId != other.tagId) return false
        if (name != other.name) return false
        if (conditionTree != other.conditionTree) return false

        return true
    }

    override fun hashCode(): Int {
        // Starts from tagId and folds in name and conditionTree with multiplier 31, so instances
        // that are equal also hash equally.
        var result = tagId
        result = 31 * result + name.hashCode()
        result = 31 * result + conditionTree.hashCode()
        return result
    }

    override fun toString(): String {
        return "TagEntity(tagId=$tagId, name=$name, conditionTree=$conditionTree)"
    }
}
