/*
 * Keys kept in the same kv table and entries cache as EntryItem.
 */
package app.interaction

/**
 * The language and to-do settings the store keeps in the kv table, under these keys.
 */
enum class LanguageKey(val id: String) {
    SELECTED_LANGUAGE("selected_language"),
    COMPLETED_TASK_IDS("completed_task_ids"),
}
