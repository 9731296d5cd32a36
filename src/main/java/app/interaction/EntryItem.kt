/*
 * Setting names EventDispatcher.getEntry and setEntry use; the key string is the row key and the
 * entries cache key.
 */
package app.interaction

/**
 * The settings the store keeps in the kv table, under these keys.
 */
enum class EntryItem(val key: String) {
    USER_ID("user_id"),
    USER_ID_SOURCE("user_id_source"),
    SESSION_COUNT("session_count"),
    LAST_THEME_URL("last_theme_url"),
    LAST_DATA_FILE_URL("last_data_file_url"),
    LAST_CONFIG_URL("last_config_url"),
    LAST_CONFIG_JSON("last_config_json"),
    THEME_PRIMARY_COLOR("theme_primary_color"),
    BRANDING_JSON("branding_json"),
    ONBOARDING_SETTINGS_JSON("onboarding_settings_json"),
}
