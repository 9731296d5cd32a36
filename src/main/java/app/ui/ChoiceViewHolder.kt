/*
 * Binds a like/dislike question row in a RecyclerView. It renders the HTML title and subtitle,
 * hides whichever is blank, hands media to MediaBinder, and tints the two buttons from the current
 * answer. Colors come first from the question's own selected and unselected strings, then from the
 * theme primary color read through the injected EventDispatcher, then from fixed defaults. Clicks
 * only report the question id and true or false to onReactionClick. The holder does not change its
 * own tint on a click, so the new state shows only after the adapter binds again.
 */
package app.ui

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.interaction.EventDispatcher
import com.synotor.common.di.WMKoinComponent
import com.synotor.sdk.R
import org.koin.core.component.inject
import survey.ui.BooleanQuestion

// --- Choice Question ViewHolder ---
class ChoiceViewHolder(
    view: View,
    private val onReactionClick: (questionId: Long, isLike: Boolean) -> Unit, // TRUE for like, FALSE for dislike
    private val onMediaClick: (String?) -> Unit
) : RecyclerView.ViewHolder(view), WMKoinComponent {
    /**
     * Resolved lazily through Koin on the first bind, so an EventDispatcher must be resolvable
     * before any row is bound.
     */
    private val themeSettings: Lazy<EventDispatcher> = inject()

    /**
     * Each lookup uses !!, so a layout missing any of these ids throws as soon as the holder is
     * created.
     */
    private val title: TextView = itemView.findViewById<TextView>(R.id.tvTitle)!!
    private val subtitle: TextView = itemView.findViewById<TextView>(R.id.tvSubtitle)!!
    private val media: ImageView = itemView.findViewById<ImageView>(R.id.ivInlineMedia)!!
    private val mediaIcon: TextView = itemView.findViewById<TextView>(R.id.tvInlineMediaType)!!
    private val likeBtn: ImageView = itemView.findViewById<ImageView>(R.id.btnLike)!!
    private val dislikeBtn: ImageView = itemView.findViewById<ImageView>(R.id.btnDislike)!!

    fun bind(question: BooleanQuestion, selectedValue: Boolean?) {
        // Use HTML parsing for title and subtitle to handle styling tags
        title.text = app.util2.HtmlColorUtils.htmlToText(question.title)
        subtitle.text = app.util2.HtmlColorUtils.htmlToText(question.subtitle)
        
        title.visibility = if (question.title.isBlank()) View.GONE else View.VISIBLE
        subtitle.visibility = if (question.subtitle.isNullOrBlank()) View.GONE else View.VISIBLE

        // Setup Media if exists
        MediaBinder.bindMedia(media, mediaIcon, question.media, onMediaClick)

        // Custom colors for toggle
        val selStr = question.selectedColor
        val unselStr = question.unselectedColor
        // A malformed color string is caught and turned into null, so the next fallback is used
        // instead of the bind crashing.
        val selectedColor = selStr?.let { try { Color.parseColor(it) } catch (e: Exception) { null } }
        val unselectedColor = unselStr?.let { try { Color.parseColor(it) } catch (e: Exception) { null } }

        val themeColorStr = themeSettings.value.primaryColor()
        val themeColor = themeColorStr?.let { try { Color.parseColor(it) } catch (e: Exception) { null } }
        
        // Default highlight color: custom -> theme -> fallback
        val highlightColor = selectedColor ?: themeColor ?: Color.parseColor("#1677FF")
        // Inactive color: faded theme color if no custom colors are provided, else light blue
        val inactiveBackgroundColor = unselectedColor ?: (
            if (selectedColor == null && themeColor != null) {
                // Keeps the theme's RGB but cuts alpha to a tenth. For example, an opaque theme
                // color with alpha 255 becomes 25, since 25.5 is truncated.
                Color.argb((Color.alpha(themeColor) * 0.1f).toInt(), Color.red(themeColor), Color.green(themeColor), Color.blue(themeColor))
            } else {
                Color.parseColor("#E6F4FF")
            }
        )
        
        val inactiveTintColor = inactiveBackgroundColor

        // A null value means unanswered, so both buttons get the inactive tint.
        when (selectedValue) {
            true -> {
                likeBtn.imageTintList = ColorStateList.valueOf(highlightColor)
                dislikeBtn.imageTintList = ColorStateList.valueOf(inactiveTintColor)
            }
            false -> {
                likeBtn.imageTintList = ColorStateList.valueOf(inactiveTintColor)
                dislikeBtn.imageTintList = ColorStateList.valueOf(highlightColor)
            }
            null -> {
                likeBtn.imageTintList = ColorStateList.valueOf(inactiveTintColor)
                dislikeBtn.imageTintList = ColorStateList.valueOf(inactiveTintColor)
            }
        }

        // Listeners are replaced on every bind, so a recycled holder reports the id of the
        // question it currently shows.
        likeBtn.setOnClickListener { onReactionClick(question.questionId, true) }
        dislikeBtn.setOnClickListener { onReactionClick(question.questionId, false) }
    }
}
