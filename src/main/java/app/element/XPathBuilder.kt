/*
 * Builds a path from just below the root down to a Compose SemanticsNode by walking up its
 * parents. Each step records the node id, a type label and the node's index among earlier siblings
 * with the same label. Steps are prepended, so the list runs root-side first. On any exception the
 * error is logged and whatever was built so far is returned.
 */
package app.element

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsConfiguration
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import app.logging.SynoTorLogger
import app.nodepath.NodePath
import app.nodepath.PathNode

internal object XPathBuilder {

    fun buildXPath(node: SemanticsNode): NodePath {
        val pathNodes = ArrayList<PathNode>()
        val indexes = ArrayList<Int>()
        // Role wins when present; otherwise editable text, then plain text, then the fallback
        // "Composable" decides the label.
        fun SemanticsConfiguration.type(): String {
            val role = getOrNull(SemanticsProperties.Role)
            return if (role != null) {
                when (role) {
                    Role.Button -> "Button"
                    Role.Checkbox -> "Checkbox"
                    Role.Switch -> "Switch"
                    Role.RadioButton -> "RadioButton"
                    Role.Tab -> "Tab"
                    Role.Image -> "Image"
                    Role.DropdownList -> "DropdownList"
                    else -> role.toString()
                }
            } else if (contains(SemanticsProperties.EditableText)) {
                "TextField"
            } else if (contains(SemanticsProperties.Text)) {
                "Text"
            } else {
                "Composable"
            }
        }
        try {
            var parent = node.parent
            var current = node
            // The loop ends once current is the root, so the root itself never gets a path entry.
            while (parent != null) {
                val type = current.config.type()
                val currentId = current.id
                // Index among the preceding siblings of the same type
                var myIndex = 0
                // Counts only siblings before the node, matching labels case-insensitively, e.g.
                // siblings Text, Button, Text ahead of a Text give index 2.
                for (child in parent.children) {
                    if (child.id == currentId) break
                    val childType = child.config.type().lowercase()
                    if (childType == type.lowercase()) myIndex++
                }
                pathNodes.add(0, PathNode(current.id, myIndex, type))
                indexes.add(0, myIndex)
                current = parent
                parent = parent.parent
            }
        } catch (e: Exception) {
            // A failure keeps only the deeper steps already added, so the path may be partial.
            SynoTorLogger.error("failed to create xpath for composeView ${e.message}")
        }
        return NodePath(pathNodes, indexes)
    }
}
