/*
 * Holds one Kotlin no-argument callback in a final field.
 */
package app.gesture;

import kotlin.jvm.functions.Function0;

public final class ActionHolder {
    public final Function0 callback;

    public ActionHolder(Function0 callback) {
        this.callback = callback;
    }
}
