/*
 * Checks under Robolectric that the survey free-text item and the main menu view inflate under the
 * app theme. It also checks that their key ids resolve to the expected widget types, so a renamed
 * id or a widget swapped in a layout fails here.
 */
package build

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import androidx.appcompat.view.ContextThemeWrapper
import com.google.android.material.tabs.TabLayout
import com.synotor.sdk.R
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    /**
     * Layouts that pull theme attributes need the AppTheme wrapper, because the bare application
     * context would not resolve them.
     */
    private val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme)

    @Test
    fun surveyAndMenuLayoutsInflateUnderAppThemeWithTheCommittedIds() {
        val survey = LayoutInflater.from(context).inflate(R.layout.item_survey_free_text, null)
        assertTrue(survey.findViewById<android.view.View>(R.id.etAnswer) is EditText)

        // The menu layout is inflated into a real parent, so attributes that depend on a parent
        // apply as they would in the app.
        val parent: ViewGroup = FrameLayout(context)
        LayoutInflater.from(context).inflate(R.layout.view_wm_menu_main, parent, true)
        assertTrue(parent.findViewById<android.view.View>(R.id.wm_menu_tabs) is TabLayout)
    }
}
