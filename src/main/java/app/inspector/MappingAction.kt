/*
 * MappingAction picks install or restore per view; EventSource gives each view-tree source an
 * integer code.
 */
package app.inspector

/**
 * What a mapping pass does to each view: install the mapper as touch listener, tagged with the
 * source of the view tree, or restore the saved listener.
 */
sealed class MappingAction

class InstallListener(val source: EventSource) : MappingAction()

object RestoreListener : MappingAction()

enum class EventSource(val code: Int) {
    NONE(0),
    SMALL_VIEW(1),
    REAL_DIALOG(2)
}
