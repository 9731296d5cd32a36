/*
 * Shows a survey one page at a time as an overlay, either filling its parent or as a shorter popup
 * with side and top margins. Once attached, it collects the view model's answerFlow while its
 * lifecycle owner is at least STARTED, and bindState draws each emitted state. That draw sets the
 * header from a media-less info question, the step label and the buttons, and passes the remaining
 * items to SurveyAdapter. Adapter callbacks and the back and next buttons write answers or a new
 * page index back through putAnswer or stateFlow. A valid last page hands the answer map to
 * onSubmitFired, and close or back press reports a close action to the listener.
 */
package app.overlay

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.action3.SynoTorAction
import app.callback.PromotionCallback
import app.comment.GeneralSurveySettings
import app.interaction.EventDispatcher
import app.util2.ActivityUtils
import app.util2.HtmlColorUtils
import com.google.android.material.button.MaterialButton
import com.synotor.common.di.WMKoinComponent
import com.synotor.sdk.R
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.koin.core.component.get
import org.koin.mp.KoinPlatformTools
import survey.ui.Answer
import survey.ui.AnswerValidator
import survey.ui.BooleanAnswer
import survey.ui.InfoQuestion
import survey.ui.MultiChoiceAnswer
import survey.ui.NumberAnswer
import survey.ui.PageInfo
import survey.ui.RatingBase
import survey.ui.SingleChoiceAnswer
import survey.ui.SurveyAdapter
import survey.ui.SurveyState
import survey.ui.SurveyViewModel
import survey.ui.TextAnswer

internal class SurveyView(private val fullPage: Boolean,
                          context: Context,
                          params: RelativeLayout.LayoutParams,
                          internal val surveyStore: SurveyViewModel,
                          private val listener: PromotionCallback?) : AnimatedOverlayView(context, params), WMKoinComponent {

    /**
     * Called only from onNextClicked, on the last page and only after that page's answers validate
     * twice.
     */
    var onSubmitFired: ((Map<Long, Answer>) -> Unit)? = null
    /**
     * Holds the collecting coroutine; it is cancelled on every attach before a new one starts and
     * again on detach, so at most one collector runs.
     */
    private var job: Job? = null
    /**
     * Resolved through Koin on first use, which happens in init when buttonColor is read.
     */
    private val storageManager: EventDispatcher by lazy(KoinPlatformTools.defaultLazyMode()) { get<EventDispatcher>() }
    private val layoutId: Int
        get() {
            return if (fullPage) R.layout.view_survey_full_page else R.layout.view_survey_popup
        }

    /**
     * Inflated against this view without attaching, and added in init with its own layout params.
     */
    private val contentView: View =
        LayoutInflater.from(context)
            .inflate(layoutId, this, false)

    /**
     * Built on first access in init; each callback forwards to a handler below, and media clicks
     * go to the empty onTextSubmitted.
     */
    private val surveyItemsAdapter: SurveyAdapter by lazy {
        SurveyAdapter(onRatingChanged = { id, rating -> onRatingChanged(id, rating) },
                onMarkChanged = { id, score -> onScoreSelected(id, score) },
                onFreeTextChanged = { id, value ->
                    onTextChanged(
                            id,
                            value
                    )
                },
                onMediaClick = ::onTextSubmitted,
                onBooleanChanged = ::onToggleChanged,
                onOptionsChanged = { id, optionId, checked ->
                    toggleSelection(id, optionId, checked)
                })
    }

    var titleView: TextView? = null
    var subtitleView: TextView? = null
    var optionsList: RecyclerView? = null
    var stepView: TextView? = null
    var lastImageView: ImageView? = null
    var backButton: TextView? = null
    var nextButton: Button? = null
    var headerLayout: RelativeLayout? = null

    init {

        // The overlay fills its parent; the content view inside it is sized separately below.
        layoutParams = RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT
        )

        val screenHeight = context.resources.displayMetrics.heightPixels
        // The popup is the screen height divided by 1.28, so a 2560 px screen gives a 2000 px
        // popup.
        val viewHeight = if (fullPage) LayoutParams.MATCH_PARENT else (screenHeight / 1.28).toInt()

        val viewParams = RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                viewHeight
        )

        viewParams.addRule(ALIGN_TOP, TRUE)

        if (!fullPage) {
            // At a density of 2.75, the 16 dp side margin is 44 px and the 100 dp top margin below
            // is 275 px.
            val marginPx = (16 * resources.displayMetrics.density).toInt()
            viewParams.leftMargin = marginPx
            viewParams.rightMargin = marginPx
            val topMarginPx = (100 * resources.displayMetrics.density).toInt()
            viewParams.topMargin = topMarginPx
        }

        addView(
                contentView,
                viewParams
        )

        bindViews(contentView)

        // Item animations are off, so the in-place payload refreshes from bindState redraw rows
        // without change animations.
        optionsList?.apply {
            layoutManager = LinearLayoutManager(context)
            adapter = surveyItemsAdapter
            itemAnimator = null
            setHasFixedSize(false)
        }

        bindBackClick()

        // Null when the view model has no config; a default settings object when the config lacks
        // a survey or settings.
        val general = surveyStore.stateHolder.config?.let { config ->
            config.survey?.settings?.let { s ->
                GeneralSurveySettings(
                        logoUrl = s.logoUrl,
                        isFullPage = s.isFullPage ?: false,
                        headerColor = s.headerColor,
                        enableThankYouPage = s.enableThankYouPage ?: false
                )
            } ?: GeneralSurveySettings()
        }

        // A blank or unparseable color leaves the header with its layout background, because
        // runCatching swallows the parse failure.
        general?.headerColor?.let {
            if (it.isNotBlank()) {
                runCatching { Color.parseColor(it) }.onSuccess { color ->
                    headerLayout?.setBackgroundColor(color)
                }
            }
        }

        storageManager.buttonColor()?.let { color ->
            applyButtonStyle(color)
        }
    }

    /**
     * Gives the next button a pill-shaped background with pressed and disabled shades; a color
     * string that does not parse returns early and leaves the button unchanged.
     */
    private fun applyButtonStyle(color: String) {
        val base = try {
            Color.parseColor(color)
        } catch (_: Exception) {
            return
        }
        // 999 dp exceeds half of any usual button height, so both ends are drawn fully round.
        val radiusPx = 999f * resources.displayMetrics.density

        // Scales each RGB channel by the factor and keeps alpha; 0xFF3366CC at 0.85 maps 51, 102
        // and 204 to 43, 86 and 173.
        fun shade(c: Int, factor: Float): Int {
            val a = (c ushr 24) and 0xFF
            val r = ((c shr 16) and 0xFF) * factor
            val g = ((c shr 8) and 0xFF) * factor
            val b = (c and 0xFF) * factor
            return (a shl 24) or (r.toInt() shl 16) or (g.toInt() shl 8) or b.toInt()
        }

        // Moves each channel the given fraction of the way towards white.
        fun lighten(c: Int, factor: Float): Int {
            val a = (c ushr 24) and 0xFF
            // A channel of 51 at 0.7 gains (255 - 51) * 0.7 = 142.8, truncated to 142, giving 193.
            fun channel(v: Int): Int = (v + ((255 - v) * factor).toInt()).coerceIn(0, 255)
            return (a shl 24) or (channel((c shr 16) and 0xFF) shl 16) or
                    (channel((c shr 8) and 0xFF) shl 8) or channel(c and 0xFF)
        }

        val pressed = shade(base, 0.85f)
        val disabled = lighten(base, 0.7f)

        fun drawable(bgColor: Int): GradientDrawable = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = radiusPx
            setColor(bgColor)
        }

        // StateListDrawable uses the first entry that matches, so disabled wins over pressed, and
        // the empty state set is the fallback that matches everything.
        val states = StateListDrawable().apply {
            addState(intArrayOf(-android.R.attr.state_enabled), drawable(disabled))
            addState(intArrayOf(android.R.attr.state_pressed), drawable(pressed))
            addState(intArrayOf(), drawable(base))
        }

        // MaterialButton tints its background, so the tint is cleared to let the state colors
        // show.
        nextButton?.apply {
            (this as? MaterialButton)?.let { mb ->
                mb.backgroundTintList = null
            }
            background = states
        }
    }

    /**
     * Set at init; updateStep later replaces this listener with onBackClicked, which applies the
     * same step-back rule.
     */
    private fun bindBackClick() {
        backButton?.setOnClickListener {
            onPreviousStep()
        }
    }

    override fun getAnimationDuration(): Int {
        return 400
    }

    /**
     * Tries the view tree owner, then the view's context, then the current activity; if none is a
     * LifecycleOwner, attaching starts no collection.
     */
    private val lifecycleOwner: LifecycleOwner?
        get() {
            findViewTreeLifecycleOwner()?.let { return it }

            (context as? LifecycleOwner)?.let { return it }
            // A view built with the window's context (not the activity) is collected by the
            // current activity when that is a LifecycleOwner.
            return ActivityUtils.getCurrentActivity() as? LifecycleOwner
        }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        job?.cancel()

        // Without an owner the view is never bound to state.
        val owner = lifecycleOwner ?: return

        job = owner.lifecycleScope.launch {
            owner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                surveyStore.answerFlow.collect { bindState(it) }
            }
        }
    }


    /**
     * Collection stops before super runs, so no state is bound to a detached view.
     */
    override fun onDetachedFromWindow() {
        job?.cancel()
        job = null
        super.onDetachedFromWindow()
    }

    /**
     * Always consumes the back press and closes the survey, rather than stepping to the previous
     * page.
     */
    override fun handleBackPress(): Boolean {
        listener?.onResult(SynoTorAction.closeActionLazy.value)
        return true
    }

    private fun bindViews(view: View) {
        optionsList = view.findViewById(R.id.optionsRv)
        titleView = view.findViewById(R.id.title)
        subtitleView = view.findViewById(R.id.subtitle)
        stepView = view.findViewById(R.id.step)
        lastImageView = view.findViewById(R.id.last_image)
        nextButton = view.findViewById(R.id.next)
        backButton = view.findViewById(R.id.back)
        headerLayout = view.findViewById(R.id.header)

        // Both layouts must contain the close view, otherwise the non-null assertion throws during
        // init.
        view.findViewById<ImageView>(R.id.close)!!
            .setOnClickListener(::onCloseClicked)
    }

    /**
     * page.pageIndex is treated as 1-based here, so on page 3 of 3 the button reads "Submit", the
     * last image shows and back stays visible.
     */
    fun updateStep(page: PageInfo, state: SurveyState) {
        stepView?.text = "Step ${page.pageIndex} of ${page.totalPages}"
        backButton?.visibility = if (page.pageIndex == 1) View.GONE else View.VISIBLE
        val isLast = page.pageIndex == page.totalPages
        nextButton?.text = if (isLast) "Submit" else "Next"
        lastImageView?.isVisible = isLast

        // Validation runs over the same rows the adapter shows, excluding a header that is shown
        // as the title.
        val answers = page.items.dropHeaderIfNoMedia()
        nextButton?.isEnabled = AnswerValidator.validate(answers, state.answers)
        backButton?.setOnClickListener(::onBackClicked)
        nextButton?.setOnClickListener(::onNextClicked)
    }

    /**
     * Index 0 is the lowest allowed; at the first page nothing changes.
     */
    private fun onPreviousStep() {
        val current = surveyStore.stateFlow.value
        val newIdx = current.pageIndex - 1
        if (newIdx >= 0) {
            surveyStore.stateFlow.value = current.copy(pageIndex = newIdx)
        }
    }

    private fun onBackClicked(v: View) {
        val current = surveyStore.stateFlow.value
        val newIdx = current.pageIndex - 1
        if (newIdx >= 0) {
            surveyStore.stateFlow.value = current.copy(pageIndex = newIdx)
        }
    }

    /**
     * Clears focus from any field in the page before the answers are read.
     */
    private fun onNextClicked(v: View) {
        contentView.clearFocus()

        val s = surveyStore.answerFlow.value
        // With no survey or no page at the current index, the click does nothing.
        val page = s.survey?.pages?.getOrNull(s.pageIndex) ?: return
        val answers = page.items.dropHeaderIfNoMedia()
        // Returns early when the page's answers do not validate.
        if (!AnswerValidator.validate(answers, s.answers)) return

        if (page.pageIndex == page.totalPages) {
            // Reads and validates the latest value again, and submits only if it still passes.
            val latest = surveyStore.answerFlow.value
            val latestPage = latest.survey?.pages?.getOrNull(latest.pageIndex)
            if (latestPage != null &&
                    AnswerValidator.validate(latestPage.items.dropHeaderIfNoMedia(), latest.answers)) {
                onSubmitFired?.invoke(latest.answers)
            }
        } else {
            val current = surveyStore.stateFlow.value
            // With 3 pages, lastIndex is 2, so a state at index 2 does not advance further.
            val maxIdx = current.survey?.pages?.lastIndex ?: return
            val newIdx = current.pageIndex + 1
            if (newIdx <= maxIdx) {
                surveyStore.stateFlow.value = current.copy(pageIndex = newIdx)
            }
        }
    }

    fun bindState(state: SurveyState) {
        // States without a page at pageIndex are ignored and the previous drawing stays.
        val page = state.survey?.pages?.getOrNull(state.pageIndex) ?: return
        updateStep(page, state)

        val items = page.items
        if (items.isNotEmpty()) {
            // Uses the same rule as dropHeaderIfNoMedia, so an info question is shown either as
            // the title or as a row, never both.
            val header: InfoQuestion? = items
                .firstOrNull { it is InfoQuestion }
                ?.let { it as InfoQuestion }
                ?.takeIf { it.media == null }

            if (header != null) {
                titleView?.text = HtmlColorUtils.htmlToText(header.title)
                subtitleView?.text = header.subtitle?.let { HtmlColorUtils.htmlToText(it) }
                subtitleView?.visibility =
                    if (header.subtitle.isNullOrBlank()) View.GONE else View.VISIBLE
                titleView?.visibility = if (header.title.isBlank()) View.GONE else View.VISIBLE
            } else {
                titleView?.text = ""
                subtitleView?.text = ""
                subtitleView?.visibility = View.GONE
                titleView?.visibility = View.GONE
            }

            val rowsToShow = items.dropHeaderIfNoMedia()

            optionsList?.visibility = View.VISIBLE

            val adapter = surveyItemsAdapter

            val oldKey = SurveyAdapter.itemsKey(adapter.items)
            val newKey = SurveyAdapter.itemsKey(rowsToShow)


            // Rows are updated in place with a payload only when the row keys are unchanged and
            // both the old and new lists are non-empty; otherwise the whole list is rebound.
            val sameIdsAndOrder = oldKey == newKey
            val hasData = rowsToShow.isNotEmpty() && adapter.items.isNotEmpty()
            val canDoPayload = hasData && sameIdsAndOrder


            // The new state is set before the items and the notify call, so rebound rows read the
            // current answers.
            adapter.state = state
            adapter.items = rowsToShow

            if (canDoPayload) {
                adapter.notifyItemRangeChanged(0,
                        rowsToShow.size,
                        "survey_selections_only")
            } else {
                adapter.notifyDataSetChanged()
            }
        } else {
            // A page with no items hides the header and the list.
            titleView?.text = ""
            subtitleView?.text = ""
            titleView?.visibility = View.GONE
            subtitleView?.visibility = View.GONE
            optionsList?.visibility = View.GONE
        }
    }

    private fun onCloseClicked(v: View) {
        listener?.onResult(SynoTorAction.closeActionLazy.value)
    }

    private fun onRatingChanged(id: Long, rating: Int) {
        // Ratings and scores are both stored as NumberAnswer, widened to Long.
        surveyStore.putAnswer(id, NumberAnswer(rating.toLong()))
    }

    private fun onScoreSelected(id: Long, score: Int) {
        surveyStore.putAnswer(id, NumberAnswer(score.toLong()))
    }

    private fun onTextChanged(id: Long, value: String) {
        surveyStore.putAnswer(id, TextAnswer(value))
    }

    private fun onTextSubmitted(value: String?) {
        // Intentionally ignored.
    }

    /**
     * Stores the new value only when the question has no answer yet or already holds a
     * BooleanAnswer; an answer of another type is left as it is.
     */
    private fun onToggleChanged(id: Long, value: Boolean) {
        val s = surveyStore.stateFlow.value
        val updated = s.answers.toMutableMap()
        val current = updated[id] ?: BooleanAnswer(false)
        if (current is BooleanAnswer) {
            updated[id] = BooleanAnswer(value)
            surveyStore.stateFlow.value = s.copy(answers = updated)
        }
    }

    /**
     * When selected is true, the option is toggled inside a MultiChoiceAnswer, so a set of {4, 7}
     * with option 7 becomes {4}; when selected is false, the option id is stored as a
     * SingleChoiceAnswer string.
     */
    private fun toggleSelection(questionId: Long,
                                optionId: Long,
                                selected: Boolean) {
        val s = surveyStore.stateFlow.value
        val updated = s.answers.toMutableMap()

        if (selected) {
            val current = updated[questionId]
                ?: MultiChoiceAnswer(selectedIds = linkedSetOf())

            // An existing answer of another type blocks the toggle, and the state is not written.
            if (current is MultiChoiceAnswer) {
                // A new answer over a copied set, so the new state differs from the old one and
                // the flow emits it.
                val set = LinkedHashSet(current.selectedIds)

                if (set.contains(optionId)) set.remove(optionId) else set.add(optionId)

                updated[questionId] = MultiChoiceAnswer(selectedIds = set)

                surveyStore.stateFlow.value = s.copy(answers = updated)
            }

        } else {
            // Overwrites any earlier answer for the question, whatever its type.
            updated[questionId] = SingleChoiceAnswer(value = optionId.toString())
            surveyStore.stateFlow.value = s.copy(answers = updated)
        }
    }

    companion object {
        // Removes the first info question when it has no media, since it is shown in the header instead.
        @JvmStatic
        fun List<RatingBase>.dropHeaderIfNoMedia(): List<RatingBase> {
            // If the first info question has media, the list is returned unchanged even when later
            // info questions have none.
            if (isEmpty()) return emptyList()
            val header = (firstOrNull { it is InfoQuestion } as? InfoQuestion)
                ?.takeIf { it.media == null }
            if (header == null) return this
            var dropped = false
            // The first InfoQuestion met is the header found above, so only it is removed; [info
            // without media, rating, info] becomes [rating, info].
            return filter { item ->
                if (!dropped && item is InfoQuestion) {
                    dropped = true
                    false
                } else {
                    true
                }
            }
        }
    }


}
