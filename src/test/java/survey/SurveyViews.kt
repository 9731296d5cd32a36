/*
 * Helpers the survey tests share: a looper-and-layout step, and a lookup of views in the answer
 * rows.
 */
package survey

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.overlay.SurveyView
import com.synotor.sdk.R
import org.robolectric.Shadows.shadowOf

/** What the survey tests share: the main looper run with the screen laid out at 1080 x 2400 around it. */
internal fun Activity.idleLaidOut() {
    // Runs posted work first, then measures and lays out the window exactly at 1080 x 2400, then
    // idles again for work posted during layout.
    shadowOf(Looper.getMainLooper()).idle()
    window.decorView.apply {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 2400)
    }
    shadowOf(Looper.getMainLooper()).idle()
}

/** The views of type [T] (with [id], when given) in the survey's answer rows. */
internal inline fun <reified T : View> SurveyView.all(id: Int? = null): List<T> {
    val found = mutableListOf<T>()
    // Breadth-first from the rows RecyclerView, itself included. Only rows present as children are
    // found, so rows not laid out on screen are missed.
    val pending = ArrayDeque<View>(listOf(findViewById<RecyclerView>(R.id.optionsRv)!!))
    while (pending.isNotEmpty()) {
        val v = pending.removeFirst()
        if ((id == null || v.id == id) && v is T) found += v
        if (v is ViewGroup) for (i in 0 until v.childCount) pending += v.getChildAt(i)
    }
    return found
}
