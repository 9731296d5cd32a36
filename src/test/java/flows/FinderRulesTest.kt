/*
 * Checks which host view ViewFinder returns for a recorded element description, on a vertical
 * layout of three Buttons and a TextView whose text repeats one Button's. The find helper wraps a
 * description JSON and optional flags into an ElementWrapper and calls findViewResult against the
 * activity. It returns the matched view or null, and the tests compare that result by identity.
 */
package flows

import android.app.Activity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import app.element.ViewFinder
import app.elementdesc.ElementDescription
import app.elementdesc.ElementWrapper
import org.json.JSONObject
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.lang.ref.WeakReference

/**
 * How the native finder matches a captured description against the host's views.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class FinderRulesTest {
    private lateinit var activity: Activity
    private lateinit var next: Button
    private lateinit var save: Button
    private lateinit var cancel: Button
    private lateinit var label: TextView

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The only view with an id and a content description; "go" is what the accessibility-id
        // search matches.
        next = Button(activity).apply { id = android.R.id.button1; text = "Next"; contentDescription = "go" }
        save = Button(activity).apply { text = "Save" }
        cancel = Button(activity).apply { text = "Cancel" }
        // Same text as save but a different class, so a search by text is decided by the recorded
        // class.
        label = TextView(activity).apply { text = "Save" }
        activity.setContentView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            listOf(next, save, cancel, label).forEach { addView(it, LinearLayout.LayoutParams(300, 100)) }
        })
        // Runs pending main-thread work before any search.
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
    }

    /**
     * The two false arguments are the same in every test; a missing result and a cleared weak
     * reference both give null.
     */
    private fun find(desc: String, flags: String = "{}") =
        ViewFinder.findViewResult(
            WeakReference(activity),
            ElementWrapper(ElementDescription(JSONObject(desc), JSONObject(flags))),
            false,
            false
        )?.viewRef?.get()

    @Test
    fun idMatchesOnlyWithTheRecordedClassElseTheTextDecides() {
        assertSame(next, find("""{"id":${android.R.id.button1},"elementClass":"android.widget.Button"}"""))
        // The id hit is a Button, not the recorded TextView, so the type search by text takes over.
        assertSame(label, find("""{"id":${android.R.id.button1},"elementClass":"android.widget.TextView","elementText":"Save"}"""))
    }

    @Test
    fun typeSearchMatchesTheTextOrThePattern() {
        // id -1 records no id, so the class and the text decide.
        assertSame(cancel, find("""{"id":-1,"elementClass":"android.widget.Button","elementText":"Cancel"}"""))
        // The pattern Can.* matches all of Cancel.
        assertSame(cancel, find("""{"id":-1,"elementClass":"android.widget.Button"}""", """{"TextPattern":"Can.*"}"""))
        // The pattern must match the whole text.
        assertNull(find("""{"id":-1,"elementClass":"android.widget.Button"}""", """{"TextPattern":"Sav"}"""))
        // No Button shows Delete, so nothing matches.
        assertNull(find("""{"id":-1,"elementClass":"android.widget.Button","elementText":"Delete"}"""))
    }

    @Test
    fun accessibilityIdSearchIsExclusive() {
        val flags = """{"IsIdentifyByAccessibilityId":true}"""
        // With the flag set, the match is made by the content description "go".
        assertSame(next, find("""{"id":-1,"elementClass":"android.widget.Button","accessibilityId":"go"}""", flags))
        // No fallback to the id when the accessibility id is not on screen.
        assertNull(find("""{"id":${android.R.id.button1},"elementClass":"android.widget.Button","accessibilityId":"gone"}""", flags))
    }
}
