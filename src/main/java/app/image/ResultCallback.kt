/*
 * A generic one-method result callback, plus a wrapper holding a path-and-bitmap dispatch
 * function.
 */
package app.image

import android.graphics.Bitmap

/** Receives one result for a pending image request. */
fun interface ResultCallback<T> {
    fun onResult(result: T)
}

/** Hands a decoded bitmap for a path on to [dispatch]. */
class ResultCallbackWrapper(val dispatch: (String, Bitmap?) -> Unit)
