/*
 * Finds the NodeType with this typeName, and first throws when none matches.
 */
package app.content

object WidgetTypes {

    @JvmStatic
    fun fromType(type: String): NodeType {
        return NodeType.entries.first {
            it.typeName == type
        }
    }
}
