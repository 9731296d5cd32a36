/*
 * Shows a rounded popup that lists the languages of a LanguageSelection, one row each, with the
 * current language tinted in the primary color and marked with a check. show builds the rows
 * through createOptionView and keeps the resulting PopupWindow in popup. Each row's click listener
 * dismisses that same window and clears the field, then reports the language through
 * selection.onSelected. Calling show again first closes any window still open.
 */
package app.menu

import android.graphics.Typeface
import android.content.res.ColorStateList
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.core.widget.ImageViewCompat

import com.synotor.sdk.R

import synotor.config.Language

class FilterMenuPopup(
    theme: MenuTheme,
    val selection: LanguageSelection,
) {

    /**
     * Shared by show and the row listeners so either can close the open window; null while nothing
     * is showing.
     */
    var popup: PopupWindow? = null
    val theme = theme

    fun show(anchor: View) {
        popup?.dismiss()
        popup = null

        val context = anchor.context
        val density = context.resources.displayMetrics.density
        val inflater = LayoutInflater.from(context)

        // Inflated with no parent because the PopupWindow hosts it directly; each language row is
        // added to it below.
        val container = inflater.inflate(R.layout.view_wm_menu_filter_popup, null) as LinearLayout
        container.background = DrawableUtils.createRoundedBackground(theme.backgroundColor, 16 * density)
        val proximanovaFont = ResourcesCompat.getFont(context, R.font.proximanova_regular)

        selection.languages.forEach { language ->
            container.addView(createOptionView(inflater, container, language, proximanovaFont))
        }

        val location = IntArray(2)
        anchor.getLocationOnScreen(location)

        // A fixed 220dp wide, for example 660 pixels at density 3.
        val width = (220 * density).toInt()
        val window = PopupWindow(
            container,
            width,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            true
        ).apply {
            elevation = 8 * density
            setBackgroundDrawable(null)
            isOutsideTouchable = true
        }

        // Shown just below the anchor, near the left edge of the screen.
        val xOffset = (12 * density).toInt()
        val yOffset = anchor.height
        // The y value is absolute on screen, so an anchor whose top is at 300 with height 120
        // places the popup's top at 420; x ignores where the anchor sits.
        window.showAtLocation(anchor, Gravity.NO_GRAVITY, xOffset, location[1] + yOffset)
        popup = window
    }

    fun createOptionView(
        inflater: LayoutInflater,
        container: LinearLayout,
        language: Language,
        typeface: Typeface?,
    ): View {
        val itemView = inflater.inflate(R.layout.item_wm_menu_filter_option, container, false)
        val label = itemView.findViewById<TextView>(R.id.wm_filter_label)
        val check = itemView.findViewById<ImageView>(R.id.wm_filter_check)
        // The current language is matched by shortName, not by comparing Language objects.
        val isSelected = language.shortName == selection.currentShortName

        TreeItemViews.forceLeftToRight(label)
        label.text = language.displayName
        label.setTypeface(typeface, Typeface.NORMAL)
        label.setTextColor(if (isSelected) theme.primaryColor else theme.textMainColor)

        check.visibility = if (isSelected) View.VISIBLE else View.GONE
        if (isSelected) {
            check.setImageResource(R.drawable.ic_wm_check)
            ImageViewCompat.setImageTintList(check, ColorStateList.valueOf(theme.primaryColor))
        }

        itemView.setOnClickListener {
            popup?.dismiss()
            popup = null
            // Tapping the language that is already selected only closes the popup.
            if (!isSelected) {
                selection.onSelected(language)
            }
        }

        return itemView
    }
}
