package app.content

object WidgetTypes {

    fun fromType(type: String): NodeType {
        return NodeType.entries.first {
            it.typeName == type
        }
    }
}
