/*
 * Maps each source that starts an item to the lower-case string written to the event.
 */
package app.event

/**
 * What started an item; sent as the event's "pInit".
 */
enum class DeepLinkCallback(private val value: String) {
    Api("api"),
    Launcher("launcher"),
    Permalink("permalink"),
    Shoutout("shoutout"),
    Walkthru("walkthru");

    fun toJson(): String = value
}
