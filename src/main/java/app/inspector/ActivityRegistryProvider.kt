/*
 * getRegistry and getInspector are the same accessor; both return AppInspector.getInstance().
 */
package app.inspector

/**
 * Hands out the shared [AppInspector], which keeps the current activity and screen.
 */
object ActivityRegistryProvider {
    @JvmStatic
    fun getRegistry(): AppInspector = AppInspector.getInstance()

    @JvmStatic
    fun getInspector(): AppInspector = AppInspector.getInstance()
}
