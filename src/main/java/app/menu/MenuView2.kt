/*
 * Hosts a full-screen menu panel that slides in from the side and switches between a task menu
 * view and a search view. On attach it launches collectState in the lifecycle scope of the nearest
 * owner, then slides in unless it was created visible. On detach it cancels that job and every
 * animator. showContent alternates between two stacked layers: it builds the new view in the
 * hidden layer, then slides and fades the pair, and a counter makes sure only the newest
 * transition cleans up the outgoing layer. Taps on items and on close go through animateOut, which
 * slides the panel away and only then runs the queued action.
 */
package app.menu

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.PathInterpolator
import android.widget.FrameLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope
import app.util2.ActivityUtils
import com.synotor.sdk.R
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import synotor.core.SynotorCommon

class MenuView2(
    context: Context,
    val viewModel: MenuViewModel,
    val isVisibleAtStart: Boolean
) : FrameLayout(context) {

    var theme: MenuTheme? = null

    /**
     * Current content views; once a transition's cleanup runs, the one for the kind just left is
     * set to null.
     */
    var taskMenu: MenuView? = null
    var searchMenu: SearchMenuView? = null
    /**
     * Null until showContent first runs, which lets the first call skip animation.
     */
    var searchShown: Boolean? = null
    /**
     * Bumped once per showContent; a finished transition cleans up only if its captured value
     * still equals this.
     */
    var transitionCount = 0

    var attachJob: Job? = null
    /**
     * Latest action queued by animateOut; a second call during an exit replaces it, so only the
     * last one runs.
     */
    var pendingAction: (() -> Unit)? = null
    var isExiting = false
    var enterAnimator: android.animation.ObjectAnimator? = null
    var exitAnimator: android.animation.ObjectAnimator? = null
    /**
     * True while layerA counts as the shown layer, so the first content is built in layerB.
     */
    var showingFirstLayer = true
    /**
     * Layer animators of the current transition, cancelled when a new transition starts or on
     * detach.
     */
    val runningAnimators = ArrayList<Animator>()
    /**
     * Cubic Bézier ease with control points (0.4, 0) and (0.2, 1), shared by every slide and fade
     * here.
     */
    val pathInterpolator = PathInterpolator(0.4f, 0.0f, 0.2f, 1.0f)

    val layerA: FrameLayout
    val layerB: FrameLayout

    private val lifecycleOwner: LifecycleOwner?
        // The view is built on the decor view's context; the current activity stands in when no
        // view-tree owner is set (androidx.activity before 1.2 sets none), as SurveyView does.
        get() = findViewTreeLifecycleOwner() ?: context as? LifecycleOwner
            ?: ActivityUtils.getCurrentActivity() as? LifecycleOwner

    init {
        layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // Inflating with attachToRoot true puts the layout's children inside this FrameLayout, so
        // the two lookups below find them at once.
        LayoutInflater.from(context).inflate(R.layout.view_wm_menu, this, true)
        layerA = findViewById(R.id.wm_menu_layer_a)
        layerB = findViewById(R.id.wm_menu_layer_b)
        // A clickable view consumes touches, so taps on the panel don't reach views underneath.
        isClickable = true
        // Starts 400dp to the right when hidden, e.g. 1200px at density 3; onAttachedToWindow
        // slides from here to 0.
        translationX = if (isVisibleAtStart) 0f else 400f * resources.displayMetrics.density
        installInsetsListener()
    }

    /**
     * Pads start, end and bottom by the navigation bar insets and keeps top padding, so content
     * clears a side or bottom nav bar.
     */
    fun installInsetsListener() {
        ViewCompat.setOnApplyWindowInsetsListener(this) { view, windowInsets ->
            val navBarInsets = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars())
            // Left and right insets are mapped to start and end; in RTL a 48px bar on the right
            // becomes the start padding.
            val isRtl = view.layoutDirection == View.LAYOUT_DIRECTION_RTL
            view.setPaddingRelative(
                if (isRtl) navBarInsets.right else navBarInsets.left,
                view.paddingTop,
                if (isRtl) navBarInsets.left else navBarInsets.right,
                navBarInsets.bottom
            )
            // Returning the insets unconsumed lets child views still see them.
            windowInsets
        }
        // Asks for a fresh insets pass so the listener also runs when insets were already
        // dispatched.
        ViewCompat.requestApplyInsets(this)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Throws IllegalStateException if no owner can be found.
        val owner = lifecycleOwner
            ?: error("WMMenuView requires a ViewTreeLifecycleOwner or a LifecycleOwner context")
        // Cancels any earlier job so reattaching never leaves two collectors running.
        attachJob?.cancel()
        attachJob = owner.lifecycleScope.launch {
            collectState(owner, this@MenuView2)
        }

        if (isVisibleAtStart) {
            translationX = 0f
        } else {
            enterAnimator?.cancel()
            // Starts from wherever translationX is now, usually the 400dp offset set in init.
            val distance = translationX
            enterAnimator = android.animation.ObjectAnimator.ofFloat(this, TRANSLATION_X, distance, 0f).apply {
                duration = 300
                interpolator = pathInterpolator
                start()
            }
        }
    }

    override fun onDetachedFromWindow() {
        attachJob?.cancel()
        attachJob = null
        // pendingAction is cleared before the exit animator is cancelled, so the queued action
        // cannot run after detach.
        pendingAction = null
        exitAnimator?.cancel()
        exitAnimator = null
        isExiting = false
        enterAnimator?.cancel()
        enterAnimator = null
        for (animator in runningAnimators) {
            animator.cancel()
        }
        runningAnimators.clear()
        super.onDetachedFromWindow()
    }

    fun buildLanguageSelection(): LanguageSelection {
        // Only languages flagged showInPlayer are offered, read from the session state at build
        // time.
        val languages = SynotorCommon.getSessionState().languages.filter { it.showInPlayer }
        val currentLanguageCode = SynotorCommon.getSessionState().currentLanguage.shortName
        return LanguageSelection(
            languages = languages,
            currentShortName = currentLanguageCode,
            onSelected = { language ->
                val code = language.shortName
                if (code != SynotorCommon.getSessionState().currentLanguage.shortName) {
                    SynotorCommon.setLanguage(code)
                }
            }
        )
    }

    fun animateOut(action: () -> Unit) {
        // Stored before the isExiting check, so repeated calls during an exit swap in the newest
        // action instead of starting a second slide.
        pendingAction = action
        if (isExiting) return
        isExiting = true
        // Stops a running enter slide so the two animators don't both drive translationX.
        enterAnimator?.cancel()
        val target = resources.displayMetrics.density * 400f
        // Slides from the current position to the same 400dp offset used in init, so an
        // interrupted enter reverses smoothly.
        exitAnimator = android.animation.ObjectAnimator.ofFloat(this, TRANSLATION_X, translationX, target).apply {
            duration = 300
            interpolator = pathInterpolator
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // Returns early when onAnimationCancel has already reset the exit.
                    if (!isExiting) return
                    if (visibility != View.GONE) {
                        visibility = View.GONE
                    }
                    // Clears the pending action and isExiting before invoking it, so the callback
                    // may call animateOut again and start a fresh exit.
                    val callback = pendingAction
                    pendingAction = null
                    isExiting = false
                    callback?.invoke()
                }

                // Android calls onAnimationEnd after onAnimationCancel; resetting isExiting here
                // makes that end call return early, so the action is dropped.
                override fun onAnimationCancel(animation: Animator) {
                    if (!isExiting) return
                    pendingAction = null
                    isExiting = false
                }
            })
            start()
        }
    }

    fun showContent(isSearching: Boolean, theme: MenuTheme) {
        // Incremented before the cancels below: cancelling fires the old outgoing end action,
        // which then sees a stale token and skips cleanup.
        transitionCount += 1
        val token = transitionCount

        for (animator in runningAnimators) {
            animator.cancel()
        }
        runningAnimators.clear()

        val isFirst = searchShown == null
        searchShown = isSearching

        // For example, on the first call showingFirstLayer is true, so layerB is filled, layerA is
        // outgoing, and the flag becomes false.
        val incomingLayer = if (showingFirstLayer) layerB else layerA
        val outgoingLayer = if (showingFirstLayer) layerA else layerB
        showingFirstLayer = !showingFirstLayer

        // The incoming layer can still hold a view whose cleanup was skipped by an interrupted
        // transition.
        incomingLayer.removeAllViews()
        if (isSearching) {
            val searchView = SearchMenuView(
                context,
                theme,
                { viewModel.search(it) },
                {
                    // Leaving search also clears the query and results, so reopening search starts
                    // empty.
                    val state = viewModel.mutableState
                    state.value = state.value.copy(isSearching = false, searchQuery = "", searchResults = emptyList())
                },
                { item ->
                    animateOut {
                        viewModel.onItemClick(item)
                    }
                }
            )
            incomingLayer.addView(searchView)
            searchMenu = searchView
        } else {
            val menuView = MenuView(
                context = context,
                theme = theme,
                languages = buildLanguageSelection(),
                onPillTap = {
                    val state = viewModel.mutableState
                    state.value = state.value.copy(isSearching = true, searchQuery = "", searchResults = emptyList())
                },
                onCloseTap = {
                    animateOut {
                        viewModel.onBack()
                    }
                },
                onTabSelected = { index ->
                    val state = viewModel.mutableState
                    val current = state.value
                    val menu = current.menu
                    if (menu != null && index >= 0 && index < menu.sections.size) {
                        state.value = current.copy(selectedTabIndex = index)
                    }
                },
                onGroupToggle = { groupId ->
                    val state = viewModel.mutableState
                    val current = state.value
                    val expanded = current.expandedGroupIds.toMutableSet()
                    if (expanded.contains(groupId)) {
                        expanded.remove(groupId)
                    } else {
                        expanded.add(groupId)
                    }
                    state.value = current.copy(expandedGroupIds = expanded)
                },
                onItemClick = { item ->
                    animateOut {
                        viewModel.onItemClick(item)
                    }
                }
            )
            incomingLayer.addView(menuView)
            taskMenu = menuView
        }
        incomingLayer.visibility = View.VISIBLE

        // The first content appears in place, and the other layer is hidden and emptied without
        // animating.
        if (isFirst) {
            incomingLayer.translationX = 0f
            incomingLayer.alpha = 1f
            outgoingLayer.visibility = View.GONE
            outgoingLayer.removeAllViews()
            return
        }

        // Uses the width inside horizontal padding, e.g. 1080 − 0 − 126 = 954, or the screen width
        // before the view is laid out.
        val widthPx = if (width > 0) width - paddingStart - paddingEnd else resources.displayMetrics.widthPixels
        val widthF = widthPx.toFloat()
        // Entering search with width 900: incoming moves 900→0 and outgoing 0→−300; leaving search
        // is the reverse, with incoming −300→0 and outgoing 0→900.
        val outgoingEnd = if (isSearching) -widthF / 3f else widthF

        animateLayer(
            layer = incomingLayer,
            fromX = if (isSearching) widthF else -widthF / 3f,
            toX = 0f,
            fromAlpha = 0f,
            toAlpha = 1f,
            endAction = null
        )
        animateLayer(
            layer = outgoingLayer,
            fromX = 0f,
            toX = outgoingEnd,
            fromAlpha = 1f,
            toAlpha = 0f
        ) {
            // Only clean up if no newer transition has started since
            if (token == transitionCount) {
                outgoingLayer.visibility = View.GONE
                outgoingLayer.removeAllViews()
                outgoingLayer.translationX = 0f
                outgoingLayer.alpha = 1f
                // Drops the reference to the view kind that was just removed.
                if (isSearching) {
                    taskMenu = null
                } else {
                    searchMenu = null
                }
            }
        }
    }

    /**
     * Applies the start values at once so the layer doesn't show its old position for a frame.
     * Translation runs 300ms and alpha 200ms, so the fade ends first. The end action is attached
     * only to the translation animator, and Android also calls it on cancel.
     */
    fun animateLayer(
        layer: FrameLayout,
        fromX: Float,
        toX: Float,
        fromAlpha: Float,
        toAlpha: Float,
        endAction: (() -> Unit)?
    ) {
        layer.translationX = fromX
        layer.alpha = fromAlpha

        val translationAnimator = ObjectAnimator.ofFloat(layer, TRANSLATION_X, fromX, toX).apply {
            duration = 300
            interpolator = pathInterpolator
            if (endAction != null) {
                addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        endAction.invoke()
                    }
                })
            }
            start()
        }
        runningAnimators.add(translationAnimator)

        val alphaAnimator = ObjectAnimator.ofFloat(layer, View.ALPHA, fromAlpha, toAlpha).apply {
            duration = 200
            interpolator = pathInterpolator
            start()
        }
        runningAnimators.add(alphaAnimator)
    }
}
