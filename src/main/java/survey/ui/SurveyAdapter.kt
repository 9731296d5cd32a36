/*
 * Shows a survey as a RecyclerView list with one row per RatingBase item. getItemViewType maps
 * each item subtype to a ViewTypes constant. onCreateViewHolder inflates the matching layout and
 * passes the callbacks to its holder. onBindViewHolder fills the holder from the item and from the
 * answer stored in state.answers under the item's questionId. Neither items nor state notifies the
 * RecyclerView when set, so the caller must trigger a rebind after changing them. A payload-only
 * bind path refreshes just the free-text field.
 */
package survey.ui

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.ui.ChoiceViewHolder
import app.ui.InfoViewHolder
import app.ui.MarkViewHolder
import app.ui.MediaBinder
import app.ui.OptionsViewHolder
import app.ui.RatingViewHolder
import app.ui.TextInputViewHolder
import app.util2.htmlToText
import com.synotor.sdk.R

class SurveyAdapter(
    private val onOptionsChanged: (questionId: Long, optionId: Long, isChecked: Boolean) -> Unit,
    private val onRatingChanged: (questionId: Long, value: Int) -> Unit,
    private val onMarkChanged: (questionId: Long, value: Int) -> Unit,
    private val onFreeTextChanged: (questionId: Long, value: String) -> Unit,
    private val onMediaClick: (action: String?) -> Unit,
    private val onBooleanChanged: (questionId: Long, value: Boolean)-> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The rows in display order, read on every count, type and bind call. Replacing the list
     * redraws nothing by itself.
     */
    var items: List<RatingBase> = emptyList()

    /**
     * Answers are read only at bind time, so a new state shows up only in rows that are bound
     * again.
     */
    var state: SurveyState = SurveyState()

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int {
        // This when has no else, so it compiles only while RatingBase is sealed. A new subtype
        // needs a constant here and a branch in onCreateViewHolder.
        return when (items[position]) {
            is InfoQuestion -> ViewTypes.INFO
            is FreeTextQuestion -> ViewTypes.FREE_TEXT
            is OptionsQuestion -> ViewTypes.OPTIONS_BLOCK
            is RatingItem -> ViewTypes.RATING
            is MarkQuestion -> ViewTypes.MARK
            is BooleanQuestion -> ViewTypes.BOOLEAN
        }
    }


    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        when (item) {
            is FreeTextQuestion -> {
                // The cast relies on the holder having been created for this position's view type.
                // A mismatch throws ClassCastException.
                val vh = holder as TextInputViewHolder

                val qid = item.questionId
                // as? yields null both when there is no answer and when the stored answer is of
                // another type, so the holder gets null.
                val ans = state.answers[qid] as? TextAnswer

                vh.bind(item, ans?.value)
            }

            is InfoQuestion -> {
                val vh = holder as InfoViewHolder
                vh.title.text = item.title.htmlToText()
                // The style is chosen from item.bold on every bind, because recycled holders keep
                // whatever style the last item set.
                vh.title.setTypeface(
                    vh.title.typeface,
                    if (item.bold) Typeface.BOLD else Typeface.NORMAL
                )
                MediaBinder.bindMedia(
                    vh.media,
                    vh.mediaType,
                    item.media,
                    vh.onMediaClick
                )
                // A null subtitle is rendered as empty text, and the view is hidden when the
                // subtitle is null or blank.
                vh.subtitle.text = (item.subtitle ?: "").htmlToText()
                vh.subtitle.visibility =
                    if (item.subtitle.isNullOrBlank())
                        View.GONE
                    else
                        View.VISIBLE


            }

            is OptionsQuestion -> {
                val vh = holder as OptionsViewHolder

                // A single-choice answer keeps its option id as a string. For example, "42" gives
                // {42}, while a value that does not parse as a Long, such as "abc", gives an empty
                // set.
                val selectedIds: Set<Long> = when (val a = state.answers[item.questionId]) {
                    is SingleChoiceAnswer -> a.value.toLongOrNull()?.let { setOf(it) } ?: emptySet()
                    is MultiChoiceAnswer -> a.selectedIds
                    else -> emptySet()
                }
                vh.title.text = item.title.htmlToText()
                vh.subtitle.text = item.subtitle.htmlToText()
                vh.subtitle.visibility =
                    if (item.subtitle.isNullOrBlank())
                        View.GONE
                    else
                        View.VISIBLE
                // A blank title collapses the title view instead of leaving an empty line.
                if(item.title.isBlank())
                    vh.title.visibility = View.GONE
                else
                    vh.title.visibility = View.VISIBLE

                MediaBinder.bindMedia(
                    vh.media,
                    vh.mediaType,
                    item.media,
                    vh.onMediaClick
                )
                // The nested adapter's selectedId is given the question id, not an option id.
                vh.adapter.selectedId = item.questionId
                vh.adapter.options = item.options
                vh.adapter.selectedValues = selectedIds
                vh.adapter.checkboxMode = item.multiSelect
                // This full refresh runs after all four fields are set, so the nested list redraws
                // with a consistent set of options, selections and mode.
                vh.adapter.notifyDataSetChanged()


            }


            is RatingItem -> {
                val vh = holder as RatingViewHolder
                // Rating and mark rows both read a NumberAnswer. Any other answer type gives null.
                vh.bind(item, (state.answers[item.questionId] as? NumberAnswer)?.value)
            }

            is MarkQuestion -> {
                val vh = holder as MarkViewHolder
                vh.bind(item, (state.answers[item.questionId] as? NumberAnswer)?.value)
            }

            is BooleanQuestion -> {
                val vh = holder as ChoiceViewHolder
                vh.bind(item, (state.answers[item.questionId] as? BooleanAnswer)?.value)
            }
        }
    }



    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {

            ViewTypes.INFO -> {
                val view = inflater.inflate(R.layout.item_survey_info, parent, false)
                // InfoViewHolder takes the click callback before the view, unlike the other
                // holders.
                InfoViewHolder(onMediaClick, view)
            }

            ViewTypes.FREE_TEXT -> {

                val view = inflater.inflate(R.layout.item_survey_free_text, parent, false)
                TextInputViewHolder(
                    view,
                     onFreeTextChanged,
                    onMediaClick)
            }


            ViewTypes.OPTIONS_BLOCK -> {
                val view = inflater.inflate(R.layout.item_survey_options_block, parent, false)
                OptionsViewHolder(view, onOptionsChanged, onMediaClick)
            }

            ViewTypes.RATING -> {
                val view = inflater.inflate(R.layout.item_survey_rating, parent, false)
                RatingViewHolder(view, onRatingChanged, onMediaClick)
            }

            ViewTypes.MARK -> {
                val view = inflater.inflate(R.layout.item_mark, parent, false)
                MarkViewHolder(view, onMarkChanged, onMediaClick)
            }

            ViewTypes.BOOLEAN -> {
                val view = inflater.inflate(R.layout.item_survey_boolean, parent, false)
                ChoiceViewHolder(view, onBooleanChanged, onMediaClick)
            }

            else -> throw IllegalStateException("Unknown viewType=$viewType")
        }
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        // Only a free-text row with this payload takes the light path. Other rows, other payloads
        // and an empty payload list fall through to a full bind.
        if (payloads.contains("survey_selections_only")) {
            val item = items[position]
            if (item is FreeTextQuestion) {
                val vh = holder as TextInputViewHolder
                val ans = (state.answers[item.questionId] as? TextAnswer)?.value

                // оновлюємо тільки якщо не в фокусі
                if (!vh.answerField.hasFocus()) {
                    // A missing answer clears the field.
                    val newText = ans ?: ""
                    // The watcher is detached so that the setText below does not reach it as if
                    // the user had typed, and it is re-attached afterwards.
                    vh.textWatcher?.let { vh.answerField.removeTextChangedListener(it) }
                    // Setting identical text is skipped so the cursor and selection are left
                    // alone.
                    if (vh.answerField.text.toString() != newText) {
                        vh.answerField.setText(newText)
                        // After a real change, the cursor is moved to the end of the new text.
                        vh.answerField.setSelection(vh.answerField.text.length)
                    }
                    vh.textWatcher?.let { vh.answerField.addTextChangedListener(it) }
                }
                // Returning here skips the full bind, which would rebind the whole free-text
                // holder.
                return
            }
        }
        onBindViewHolder(holder, position)
    }

    companion object {
        /**
         * Values must be distinct. They only need to agree between getItemViewType and
         * onCreateViewHolder.
         */
        private object ViewTypes {

            const val FREE_TEXT = 1
            const val INFO = 2

            const val OPTIONS_BLOCK = 4
            const val RATING = 5
            const val MARK = 6
            const val BOOLEAN = 7
        }

        // Joins the keys of all items into one string
        @JvmStatic
        fun itemsKey(items: List<RatingBase>): String =
            items.joinToString("|") { SurveyItemKeys.itemKey(it) }
    }
}
