/*
 * Binds a free-text question row: HTML title and subtitle, media through MediaBinder, and an
 * EditText seeded with the stored answer. Each bind detaches the previous InputTextWatcher before
 * touching the text and attaches a new one for the current question afterwards. That order means
 * setText never reaches a watcher tied to another question. Losing focus, an editor action and
 * releasing Enter each send the field's text to onAnswerChanged.
 */
package app.ui

import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.synotor.sdk.R
import survey.ui.FreeTextQuestion

// --- Text Input ViewHolder ---
class TextInputViewHolder(
        view: View,
        @JvmField val onAnswerChanged: (Long, String) -> Unit,
        private val onMediaClick: (String?) -> Unit
) : RecyclerView.ViewHolder(view) {

    private val title: TextView = itemView.findViewById<TextView>(R.id.tvTitle)!!
    private val subtitle: TextView = itemView.findViewById<TextView>(R.id.tvSubtitle)!!
    private val media: ImageView = itemView.findViewById<ImageView>(R.id.ivInlineMedia)!!
    private val mediaIcon: TextView = itemView.findViewById<TextView>(R.id.tvInlineMediaType)!!
    @JvmField val answerField: EditText = itemView.findViewById<EditText>(R.id.etAnswer)!!

    /**
     * Kept so the next bind can remove it. It is null between removal and re-attachment.
     */
    @JvmField var textWatcher: InputTextWatcher? = null

    fun bind(question: FreeTextQuestion, selectedValue: String?) {
        // Remove previous watcher to avoid loop
        textWatcher?.let { answerField.removeTextChangedListener(it) }
        textWatcher = null

        title.text = app.util2.HtmlColorUtils.htmlToText(question.title)
        subtitle.text = app.util2.HtmlColorUtils.htmlToText(question.subtitle)
        
        title.visibility = if (question.title.isBlank()) View.GONE else View.VISIBLE
        subtitle.visibility = if (question.subtitle.isNullOrBlank()) View.GONE else View.VISIBLE

        answerField.hint = ""

        MediaBinder.bindMedia(media, mediaIcon, question.media, onMediaClick)

        // Only update text if it differs from the current value
        val currentText = selectedValue ?: ""
        // Skipping an equal value keeps the cursor where the user left it. After a real
        // replacement, the cursor moves to the end.
        if (answerField.text.toString() != currentText) {
            answerField.setText(currentText)
            answerField.setSelection(answerField.text.length)
        }

        // Re-attach watcher after setting text
        textWatcher = InputTextWatcher(this, question)
        answerField.addTextChangedListener(textWatcher)

        answerField.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                // Lost focus - update model
                onAnswerChanged(question.questionId, answerField.text.toString())
            }
        }
        answerField.setOnEditorActionListener { _, _, _ ->
            // Editor action - update model
            onAnswerChanged(question.questionId, answerField.text.toString())
            // Returning false leaves the action unconsumed, so the default IME handling still
            // runs.
            false
        }
        
        // Also update on Enter key
        answerField.setOnKeyListener { _, keyCode, event ->
            if (event.action == android.view.KeyEvent.ACTION_UP && keyCode == android.view.KeyEvent.KEYCODE_ENTER) {
                onAnswerChanged(question.questionId, answerField.text.toString())
            }
            // Returning false lets the key event continue to the EditText, so Enter is still
            // processed normally.
            false
        }
    }
}
