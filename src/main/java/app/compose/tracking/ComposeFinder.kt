/*
 * Finds the Compose semantics node that matches a recorded element description under an Android
 * view and, when the element sits in a scrollable list, moves that list through its ScrollBy
 * semantics action until the element shows. findComposeView hands the root semantics node to
 * findInTree, which first resolves any enclosing list by recursion and then runs innerFind, whose
 * findCandidates passes loosen the depth and sibling-position filters in turn. A miss inside a
 * list calls advanceScrollSearch, which posts at most one scroll to the main looper per call, so
 * reaching an off-screen element takes repeated searches. A match found off-screen is centred in
 * its list instead. Progress between searches lives in sweepStates, one entry per list and target,
 * capped in number and reset after idle time; the sweep and centring code lock a SweepState while
 * they update it.
 */
package app.compose.tracking

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.TextUtils
import android.view.View
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import synotor.core.ThrowableFormatter
import app.elementdesc.ElemDescriptor
import app.elementdesc.ElementInfo
import app.logging.SdkLogger
import search.SearchOptions
import app.util2.PopupRoots
import app.element.XPathBuilder
import app.util2.ViewHelper
import kotlin.math.absoluteValue

object ComposeFinder {

    /**
     * Built with accessOrder = true, so iteration runs from least to most recently accessed entry,
     * and getSweepState evicts the first key as the least recently used. Every access goes through
     * getSweepState while it holds this map's lock.
     */
    @JvmField
    val sweepStates = LinkedHashMap<String, SweepState>(16, 0.75f, true)

    /**
     * Returns null when the descriptor has no Compose part, when the view exposes no root
     * semantics node, or when anything throws; the error is logged and not rethrown.
     */
    @JvmStatic
    fun findComposeView(
        androidView: View,
        elemDesc: ElemDescriptor,
        includeInvisible: Boolean
    ): SemanticsNode? {
        try {
            val compDesc = elemDesc.compElemDesc
            if (compDesc == null) {
                SdkLogger.debug("Compose finder: no compose description on hybrid desc, skipping")
                return null
            }

            val rootNode = ComposeSemanticsAccessor.getSemanticsNode(androidView)
            if (rootNode == null) {
                SdkLogger.debug("Compose finder: no root semantics node for view, cannot search")
                return null
            }

            // includeInvisible decides whether a miss or an off-screen hit may scroll the
            // enclosing list.
            val matched = findInTree(androidView, rootNode, compDesc, elemDesc.options, includeInvisible)
            SdkLogger.debug(
                "Compose finder: result=" +
                    if (matched == null) "null" else "id=${matched.id} text='${SemanticsNodeHelper.getNodeDescription(matched)}'"
            )
            return matched
        } catch (t: Throwable) {
            SdkLogger.error(ThrowableFormatter.formatMessage(t, StringBuilder("findComposeView failed: ")))
            return null
        }
    }

    /**
     * When compDesc has a listDesc, the list node is resolved first by recursion, so a chain of
     * nested list descriptors is followed from the outermost list inward, and the target is then
     * searched only within the matched list's subtree.
     */
    fun findInTree(
        androidView: View,
        rootNode: SemanticsNode,
        compDesc: ElementInfo,
        options: SearchOptions?,
        includeInvisible: Boolean
    ): SemanticsNode? {
        try {
            val listDesc = compDesc.listDesc
                ?: return innerFind(rootNode, compDesc, options)

            // The list lookup gets a new SearchOptions() instead of the caller's options, so
            // caller settings such as ignoreText apply only to the target, never to the list.
            val list = findInTree(androidView, rootNode, listDesc, SearchOptions(), includeInvisible)
                ?: return null

            val matched = innerFind(list, compDesc, options)
            // A hit clears the miss count and starts the located hold, which stops
            // shouldContinueScan from sweeping the list away from an element that was just seen.
            if (matched != null) {
                markLocated(list, compDesc)
            }

            // A miss returns null even when a scroll step is posted; the step runs later on the
            // main looper, so only a later search can see its result.
            if (matched == null) {
                if (includeInvisible) {
                    advanceScrollSearch(androidView, list, listDesc, compDesc)
                }
                return null
            }

            // A visible match needs no scroll. An off-screen one is centred only when the caller
            // allows invisible targets and the node has window bounds.
            if (includeInvisible && !isVisible(androidView, matched)) {
                val windowBounds = SemanticsNodeHelper.getWindowBounds(matched)
                if (windowBounds != null) {
                    SdkLogger.debug("Compose finder: result is off-screen, attempting scroll-into-view")
                    centerOnRect(
                        androidView,
                        list,
                        compDesc,
                        windowBounds,
                        SemanticsNodeHelper.getNodeDescription(matched)
                    )
                }
            }

            return matched

        } catch (t: Throwable) {
            SdkLogger.error(ThrowableFormatter.formatMessage(t, StringBuilder("findInTree failed: ")))
            return null
        }
    }

    /**
     * foundAt is set only on the first locate after everFound was false, so LOCATED_HOLD_MS counts
     * from that first sighting, while every later hit only clears missesSinceFound.
     */
    fun markLocated(listNode: SemanticsNode, compDesc: ElementInfo) {
        val now = SystemClock.uptimeMillis()
        val state = getSweepState(now, buildSearchKey(listNode, compDesc))

        synchronized(state) {
            state.missesSinceFound = 0
            if (!state.everFound) {
                SdkLogger.debug("Compose finder: target located, scanning stops for this list")
                state.everFound = true
                state.foundAt = now
            }
        }
    }

    /**
     * Visible means shown, with a positive width and height, and within the usable size of the
     * root view. A hidden node gives null bounds and so counts as invisible, and any exception
     * also yields false.
     */
    fun isVisible(androidView: View, node: SemanticsNode): Boolean {
        return try {
            val bounds = if (SemanticsNodeHelper.isShown(node)) node.boundsInWindow else null
            if (bounds == null) {
                false
            } else if (bounds.right - bounds.left <= 0f || bounds.bottom - bounds.top <= 0f) {
                false
            } else {
                SemanticsNodeHelper.isWithinScreen(node, PopupRoots.getUsableSize(androidView.getRootView()))
            }
        } catch (t: Throwable) {
            SdkLogger.error(ThrowableFormatter.formatMessage(t, StringBuilder("isVisible failed: ")))
            false
        }
    }

    /**
     * Throttled through the same SweepState as the sweep. It waits out SCROLL_SETTLE_MS after the
     * last posted scroll and moves only after two calls in a row read the same scroll value, which
     * shows the list has stopped.
     */
    fun centerOnRect(
        androidView: View,
        listNode: SemanticsNode,
        compDesc: ElementInfo,
        windowBounds: Rect,
        desc: String
    ) {
        val now = SystemClock.uptimeMillis()
        val state = getSweepState(now, buildSearchKey(listNode, compDesc))

        synchronized(state) {
            if (now - state.lastScrollAt < SCROLL_SETTLE_MS) {
                SdkLogger.debug("Compose finder: centring deferred, a scroll is still settling")
                return
            }
            // Reads the vertical axis range first and falls back to the horizontal one. A list
            // with neither gives null, which never defers the centring.
            val scrollValue = try {
                (listNode.config.getOrNull(SemanticsProperties.VerticalScrollAxisRange)
                    ?: listNode.config.getOrNull(SemanticsProperties.HorizontalScrollAxisRange))?.value?.invoke()
            } catch (t: Throwable) {
                SdkLogger.error("failed to read scroll value: ${t.message}")
                null
            }
            // The new value is stored before returning, so the next call compares against it. For
            // example, reading 120 and then 120 again lets the second call scroll. centerOnRect
            // and shouldContinueScan share lastValue.
            if (scrollValue != null && state.lastValue != scrollValue) {
                state.lastValue = scrollValue
                SdkLogger.debug("Compose finder: centring deferred, list still moving (at $scrollValue)")
                return
            }

            // lastScrollAt moves only when a scroll was actually posted, so a refused or unneeded
            // centring does not start a settle wait.
            if (scrollListToRect(androidView, listNode, windowBounds, desc)) {
                state.lastScrollAt = now
            }
        }
    }

    /**
     * Returns true only when a ScrollBy call was posted. The scroll itself runs later on the main
     * thread, so the list has not moved yet when this returns.
     */
    fun scrollListToRect(
        androidView: View,
        listNode: SemanticsNode,
        targetWindowBounds: Rect,
        desc: String
    ): Boolean {
        return try {
            // Falls back to the usable screen rect when the list's own bounds have no area.
            val listBounds = getVisibleBounds(androidView, listNode)

            val targetCenter = Offset(
                x = (targetWindowBounds.left + targetWindowBounds.right) / 2f,
                y = (targetWindowBounds.top + targetWindowBounds.bottom) / 2f
            )
            // The target counts as inside only when both its top-left and bottom-right corners
            // fall in the list. Compose Rect.contains excludes the right and bottom edges, so a
            // target ending exactly on the list's bottom edge is scrolled.
            if (listBounds.contains(targetWindowBounds.topLeft) &&
                listBounds.contains(targetWindowBounds.bottomRight)) {
                false
            }
            else {

                val listCenter = Offset(
                    x = (listBounds.left + listBounds.right) / 2f,
                    y = (listBounds.top + listBounds.bottom) / 2f
                )

                val hasVertical = listNode.config.contains(SemanticsProperties.VerticalScrollAxisRange)
                val hasHorizontal = listNode.config.contains(SemanticsProperties.HorizontalScrollAxisRange)

                // Each delta is the gap between centres on an axis the list scrolls, and 0 on any
                // other axis. For example, list top 100 and bottom 900 give a centre of 500, and a
                // target from 1000 to 1100 has a centre of 1050, so deltaY = 550.
                val deltaX = if (hasHorizontal) targetCenter.x - listCenter.x else 0f
                val deltaY = if (hasVertical) targetCenter.y - listCenter.y else 0f

                if (!deltaX.isFinite() || !deltaY.isFinite()) {
                    SdkLogger.error(
                        "Compose scrollList: refusing deltaX=$deltaX deltaY=$deltaY"
                    )
                    false
                } else if (deltaX.absoluteValue < 1f && deltaY.absoluteValue < 1f) {
                    false
                } else {
                    SdkLogger.debug("Compose scrollList: centring '$desc' deltaX=$deltaX deltaY=$deltaY")

                    val scrollAction = listNode.config.getOrNull(SemanticsActions.ScrollBy)
                    if (scrollAction == null) {
                        SdkLogger.debug("Compose scrollList: list has no ScrollBy semantics action, skipping")
                        false
                    } else {
                        // This return leaves scrollListToRect with false when the ScrollBy entry
                        // carries no action lambda.
                        val action = scrollAction.action ?: return false
                        // The action is posted to the main looper, presumably because semantics
                        // actions are meant to run there; exceptions inside it are handled by
                        // invokeScrollAction.
                        Handler(Looper.getMainLooper()).post {
                            invokeScrollAction(action, deltaX, deltaY)
                        }
                        true
                    }
                }
            }
        } catch (t: Throwable) {
            SdkLogger.error(ThrowableFormatter.formatMessage(t, StringBuilder("scrollListToRect failed: ")))
            false
        }
    }

    /**
     * Runs the ScrollBy lambda, ignores its Boolean result, and logs any exception instead of
     * letting it reach the looper.
     */
    fun invokeScrollAction(
        action: (Float, Float) -> Boolean,
        deltaX: Float,
        deltaY: Float
    ) {
        try {
            action(deltaX, deltaY)
        } catch (t: Throwable) {
            SdkLogger.error(ThrowableFormatter.formatMessage(t, StringBuilder("ScrollBy action threw: ")))
        }
    }

    /**
     * Counts every posted step toward this cap, both approach moves toward a recorded offset and
     * page steps. Reaching it marks the state exhausted.
     */
    internal const val MAX_SCROLL_ATTEMPTS = 25

    /**
     * Minimum gap between two scrolls on one SweepState, so a pass never acts on a list still
     * animating from the previous step.
     */
    private const val SCROLL_SETTLE_MS = 350L

    /**
     * Creating a sweep state beyond this count evicts the least recently accessed one.
     */
    private const val MAX_TRACKED_LISTS = 8

    /**
     * A state untouched for longer than this is reset when next accessed.
     */
    private const val SWEEP_STATE_TTL_MS = 5_000L

    /**
     * Together with LOCATED_HOLD_MISSES this ends the hold after a locate: scanning resumes after
     * three missed passes or 3000 ms since foundAt, whichever comes first.
     */
    private const val LOCATED_HOLD_MS = 3_000L

    private const val LOCATED_HOLD_MISSES = 3

    /**
     * Returns null when the list has no scroll axis range or no ScrollBy action, so such lists are
     * never swept. The request snapshots the current and maximum scroll values once, so every
     * decision in a pass uses these readings.
     */
    fun createScrollState(
        androidView: View,
        listNode: SemanticsNode,
        compDesc: ElementInfo
    ): SweepRequest? {
        // Vertical range takes precedence. The same choice sets vertical, which makes scrollBy send
        // deltas on the y axis.
        val scrollAxisRange = listNode.config.getOrNull(SemanticsProperties.VerticalScrollAxisRange)
            ?: listNode.config.getOrNull(SemanticsProperties.HorizontalScrollAxisRange)
        if (scrollAxisRange == null) {
            return null
        }

        val rawScrollAction = listNode.config.getOrNull(SemanticsActions.ScrollBy)?.action
        if (rawScrollAction == null) {
            SdkLogger.debug("Compose scroll search: list exposes no ScrollBy action, skipping")
            return null
        }

        val now = SystemClock.uptimeMillis()
        // The key joins the list node id with the target's fields, so two targets in one list keep
        // separate sweeps.
        val listKey = buildSearchKey(listNode, compDesc)
        return SweepRequest(
            androidView,
            listNode,
            listKey,
            getSweepState(now, listKey),
            now,
            scrollAxisRange.value.invoke(),
            scrollAxisRange.maxValue.invoke(),
            listNode.config.contains(SemanticsProperties.VerticalScrollAxisRange),
            rawScrollAction
        )
    }

    /**
     * Gates run in order: exhausted, settling, located hold, attempt cap, moving list. A false
     * result means this pass posts no scroll. exhausted is never cleared here, so an exhausted
     * state stays idle until getSweepState resets it after SWEEP_STATE_TTL_MS.
     */
    fun shouldContinueScan(request: SweepRequest): Boolean {
        val state = request.state

        if (state.exhausted) {
            return false
        }

        // For example, a scroll posted at 1000 ms blocks a pass starting at 1200 ms, and a pass at
        // 1350 ms may go ahead.
        if (request.startTime - state.lastScrollAt < SCROLL_SETTLE_MS) {
            return false
        }

        // This runs only on passes that missed the target, since findInTree calls
        // advanceScrollSearch only then. For example, with foundAt at 5000 ms, the third miss
        // resumes scanning even at 5400 ms. Setting hintReached makes the resumed scan sweep from
        // the current position instead of re-approaching the recorded offset.
        if (state.everFound) {
            state.missesSinceFound++
            val heldMs = request.startTime - state.foundAt
            if (state.missesSinceFound >= LOCATED_HOLD_MISSES || heldMs >= LOCATED_HOLD_MS) {
                SdkLogger.debug(
                    "Compose scroll search: target lost after being located " +
                        "(held ${heldMs}ms), resuming scan"
                )
                state.everFound = false
                state.missesSinceFound = 0
                state.hintReached = true
            } else {
                SdkLogger.debug(
                    "Compose scroll search: target already located here, holding position " +
                        "(${state.missesSinceFound}/$LOCATED_HOLD_MISSES, ${heldMs}ms)"
                )
                return false
            }
        }

        if (state.attempts >= MAX_SCROLL_ATTEMPTS) {
            SdkLogger.debug("Compose scroll search: max attempts reached for ${request.listKey}, giving up")
            state.exhausted = true
            return false
        }

        // A value that changed since the last pass means the list is still moving, so this pass
        // only records it. The first attempt proceeds anyway because no earlier step exists to
        // settle. Later passes scroll only once two readings in a row agree.
        if (state.lastValue != request.scrollValue) {
            state.lastValue = request.scrollValue

            if (state.attempts == 0) {
                return true
            }
            SdkLogger.debug(
                "Compose scroll search: list still settling at ${request.scrollValue}, waiting a pass"
            )
            return false
        }

        return true
    }

    /**
     * Makes one decision per call under the state's lock: run the gates, resolve the recorded
     * offset, fix the direction once, then either approach the offset or take a page step. At most
     * one scroll is posted per call.
     */
    fun advanceScrollSearch(
        androidView: View,
        listNode: SemanticsNode,
        listDesc: ElementInfo,
        targetDesc: ElementInfo
    ) {
        try {
            // createScrollState is keyed from targetDesc, the target's ElementInfo, while listDesc
            // is only used to resolve the recorded offset.
            val request = createScrollState(androidView, listNode, targetDesc) ?: return
            synchronized(request.state) {
                if (!shouldContinueScan(request)) {
                    return
                }

                val targetOffset = resolveListOffset(request.state, listNode, listDesc)

                setScrollDirection(request, targetOffset)

                if (advanceTowardHint(request, targetOffset)) {
                    return
                }

                scrollSearchStep(request)
            }
        } catch (t: Throwable) {
            SdkLogger.error(ThrowableFormatter.formatMessage(t, StringBuilder("advanceScrollSearch failed: ")))
        }
    }

    /**
     * capturedOffset is NaN until an offset is captured, and the first captured value is reused
     * for the rest of the state's life. The null returns are not cached, so a later pass can
     * retry; an unmeasurable item pitch is retried this way.
     */
    fun resolveListOffset(
        scrollState: SweepState,
        listNode: SemanticsNode,
        compDesc: ElementInfo
    ): Float? {

        if (!scrollState.capturedOffset.isNaN()) {
            return scrollState.capturedOffset
        }
        // Lists exposing ScrollToIndex use the recorded scrollValue unchanged, with no pitch
        // conversion.
        if (listNode.config.contains(SemanticsActions.ScrollToIndex)) {
            val recorded = compDesc.scrollValue
            if (recorded != null) {
                SdkLogger.debug(
                    "Compose scroll search: captured list offset $recorded (item units)"
                )
                scrollState.capturedOffset = recorded
                return recorded
            }
            return null
        }

        // With no recorded item index, the raw recorded scrollValue is the offset, and null means
        // there is no hint at all.
        val recordedIndex = compDesc.scrollItemIndex
        if (recordedIndex == null) {
            val recorded = compDesc.scrollValue
            if (recorded != null) {
                scrollState.capturedOffset = recorded
            }
            return recorded
        }

        val pitch = SemanticsNodeHelper.measureItemPitch(listNode)
        if (pitch == null) {
            SdkLogger.debug(
                "Compose scroll search: cannot measure item pitch yet, holding the hint"
            )
            return null
        }

        // The recorded index is rescaled to this list's own item pitch. For example, a pitch of
        // 120 px and index 15 resolve to 1800.
        val resolved = pitch * recordedIndex
        SdkLogger.debug(
            "Compose scroll search: captured item $recordedIndex x local pitch $pitch -> $resolved" +
                (compDesc.scrollValue?.let { " (recorded as $it)" } ?: "")
        )
        scrollState.capturedOffset = resolved
        return resolved
    }

    /**
     * Direction 0 means not chosen yet. Once set, only scrollSearchStep's turn at an edge changes
     * it.
     */
    fun setScrollDirection(request: SweepRequest, targetOffset: Float?) {

        val state = request.state
        if (state.direction != 0) {
            return
        }

        // Backward only when the target lies more than 0.5 below the current value. A missing hint
        // or a nearby target heads forward. For example, current 40 and target 10 give -1.
        state.direction = if (targetOffset != null && targetOffset < request.scrollValue - 0.5f) -1 else +1
        SdkLogger.debug(
            "Compose scroll search: heading ${if (state.direction > 0) "forward" else "backward"} " +
                "from ${request.scrollValue}" +
                (targetOffset?.let { " toward $it" } ?: "")
        )
    }

    /**
     * Returns true when this pass is spent on the approach, normally by posting a scroll. Returns
     * false when the hint is missing, reached or abandoned, and then scrollSearchStep takes the
     * pass. Setting hintReached abandons the hint for the rest of the state's life.
     */
    fun advanceTowardHint(request: SweepRequest, targetOffset: Float?): Boolean {
        val state = request.state
        if (targetOffset == null || state.hintReached) {
            return false
        }

        // Both values become pixels through the helper, so the gap and the 24 px threshold are in
        // screen pixels whatever units the scroll values use.
        val targetPx = SemanticsNodeHelper.scrollValueToPx(request.node, targetOffset)
        val currentPx = SemanticsNodeHelper.scrollValueToPx(request.node, request.scrollValue)
        val gap = (if (targetPx != null && currentPx != null) targetPx - currentPx else null)
            ?: run {
                SdkLogger.debug(
                    "Compose scroll search: cannot measure item pitch, scanning without the hint"
                )
                state.hintReached = true
                return false
            }

        if (gap.absoluteValue < MAX_ROW_NUDGE_GAP_PX) {
            SdkLogger.debug("Compose scroll search: arrived at $targetOffset")
            state.hintReached = true
            return false
        }

        val now = request.startTime

        // The first move covers 80% of the gap in one scroll, with no cap at the viewport size.
        // For example, a gap of 2000 px gives a delta of 1600.
        if (!state.jumped) {
            state.jumped = true
            state.lastGap = gap.absoluteValue

            val delta = gap * RECORDED_POSITION_APPROACH_STRIDE
            SdkLogger.debug(
                "Compose scroll search: closing on $targetOffset from ${request.scrollValue} by ${delta}px"
            )

            state.attempts++
            state.lastScrollAt = now

            scrollBy(request.vertical, request.scrollByAction, delta)
            return true
        }

        // Each later pass must have closed the gap by more than 24 px. For example, lastGap 400
        // and a new gap of 390 count as stuck, and the hint is dropped.
        if (gap.absoluteValue >= state.lastGap - 24f) {
            SdkLogger.debug(
                "Compose scroll search: no closer to $targetOffset (stuck at ${request.scrollValue}), scanning from here"
            )
            state.hintReached = true
            return false
        }

        // Later moves take 80% of the remaining gap, capped at one stride, with the sign of the
        // gap. For example, a gap of 400 gives 320, and an 800 px viewport caps at 720, so the
        // delta is 320.
        val delta = scrollStride(request.view, request.node, request.vertical)?.let { full ->
            val closingStride = gap.absoluteValue * RECORDED_POSITION_CLOSING_STRIDE
            val cappedStride = if (closingStride > full) full else closingStride
            if (gap > 0f) cappedStride else -cappedStride
        } ?: return true

        request.state.lastGap = gap.absoluteValue
        SdkLogger.debug(
            "Compose scroll search: closing on $targetOffset (currently ${request.scrollValue}, delta=${delta})"
        )

        state.attempts++
        state.lastScrollAt = now

        scrollBy(request.vertical, request.scrollByAction, delta)
        return true
    }

    /**
     * Sweeps the list one stride at a time in state.direction. The first edge reverses the sweep
     * and jumps back to where it began, so the side not yet covered is scanned next, and a second
     * edge ends the search. For example, starting at 300 of 1000, the sweep steps forward to 1000,
     * jumps back to 300 and then steps down to 0.
     */
    fun scrollSearchStep(request: SweepRequest) {
        val now = request.startTime
        val state = request.state

        // startValue is recorded on the first sweep step, after any approach to a recorded offset,
        // so the return jump lands where the sweep itself began.
        if (state.startValue.isNaN()) {
            state.startValue = request.scrollValue
            SdkLogger.debug("Compose scroll search: scan begins at ${request.scrollValue}")
        }

        // An edge is a value within 0.5 of the maximum going forward, or of 0 going backward.
        val atEdge = if (state.direction > 0) {
            request.scrollValue >= request.maxScrollValue - 0.5f
        } else {
            request.scrollValue <= 0.5f
        }

        if (atEdge) {
            if (state.turned) {
                SdkLogger.debug(
                    "Compose scroll search: scanned the whole list without a match, giving up"
                )
                state.exhausted = true
                return
            }

            state.turned = true
            state.direction = -state.direction
            SdkLogger.debug(
                "Compose scroll search: end of range at ${request.scrollValue}, " +
                    "returning to where the scan began (${state.startValue}) to cover the other side"
            )

            // Already back where the scan began: keep stepping in the new direction instead.
            if (!((request.scrollValue - state.startValue).absoluteValue < 0.5f)) {
                // The attempt and the settle time are recorded before the pixel conversion, so a
                // failed measurement still uses up the pass and one attempt.
                state.attempts++
                state.lastScrollAt = now
                val startPx = SemanticsNodeHelper.scrollValueToPx(request.node, state.startValue)
                val currentPx = SemanticsNodeHelper.scrollValueToPx(request.node, request.scrollValue)
                if (startPx == null || currentPx == null) {
                    SdkLogger.debug(
                        "Compose scroll search: cannot measure item pitch, staying put"
                    )
                    return
                }
                // The return to the start is one scroll of the full pixel distance, not limited to
                // a stride.
                val delta = startPx - currentPx
                SdkLogger.debug(
                    "Compose scroll search: moving to ${state.startValue} by ${delta}px"
                )
                scrollBy(request.vertical, request.scrollByAction, delta)
                return
            }
        }
        // When the viewport cannot be measured, no step is posted and no attempt is counted. This
        // line is also reached right after a turn when the list already sits at the start value.
        val full = scrollStride(request.view, request.node, request.vertical) ?: return
        val delta = full * state.direction
        SdkLogger.debug(
            "Compose scroll search: step ${state.attempts + 1}/$MAX_SCROLL_ATTEMPTS vertical=${request.vertical} delta=$delta value=${request.scrollValue} maxValue=${request.maxScrollValue}"
        )
        state.attempts++
        state.lastScrollAt = now
        scrollBy(request.vertical, request.scrollByAction, delta)
    }

    /**
     * Pages move by 90% of the viewport, so consecutive pages overlap by a tenth and an item cut
     * at one edge shows whole after the next step.
     */
    private const val SCROLL_STRIDE_FRACTION = 0.9f

    private const val RECORDED_POSITION_APPROACH_STRIDE = 0.8f

    /**
     * Fraction of the remaining gap covered by each later approach step.
     */
    private const val RECORDED_POSITION_CLOSING_STRIDE = 0.8f

    /**
     * Gap below which the recorded offset counts as reached, and the least progress an approach
     * step must make.
     */
    private const val MAX_ROW_NUDGE_GAP_PX = 24f

    /**
     * Returns the page stride along the scroll axis. For example, an 800 px tall vertical list
     * gives 720. Returns null only when that length is at most 1 px, which with the screen
     * fallback in getVisibleBounds means a degenerate usable screen size.
     */
    fun scrollStride(view: View, node: SemanticsNode, vertical: Boolean): Float? {
        val bounds = getVisibleBounds(view, node)
        val viewportLength = if (vertical) bounds.height else bounds.width
        if (viewportLength <= 1f) {
            return null
        }
        return viewportLength * SCROLL_STRIDE_FRACTION
    }

    /**
     * Uses the node's window bounds when both sides exceed 1 px. Otherwise it returns the whole
     * usable screen anchored at the origin.
     */
    fun getVisibleBounds(androidView: View, listNode: SemanticsNode): Rect {
        val windowBounds = listNode.boundsInWindow
        if ((windowBounds.right - windowBounds.left) > 1f && (windowBounds.bottom - windowBounds.top) > 1f) {
            return windowBounds
        }

        val screenSize = PopupRoots.getUsableSize(androidView.getRootView())

        return Rect(
            left = 0f,
            top = 0f,
            right = screenSize.x.toFloat(),
            bottom = screenSize.y.toFloat()
        )
    }

    /**
     * Rejects NaN, infinite and zero deltas, then posts the call to the main looper. The caller
     * returns before the list moves, which is why the sweep waits SCROLL_SETTLE_MS and compares
     * scroll values between passes.
     */
    fun scrollBy(vertical: Boolean, callback: (Float, Float) -> Boolean, delta: Float) {
        if (!delta.isFinite() || delta == 0f) {
            SdkLogger.error("Compose scroll search: refusing a $delta scroll delta")
            return
        }
        Handler(Looper.getMainLooper()).post {
            try {
                // A vertically scrolling list gets the delta on y, any other list on x.
                if (vertical) {
                    callback(0f, delta)
                } else {
                    callback(delta, 0f)
                }
            } catch (t: Throwable) {
                SdkLogger.error(ThrowableFormatter.formatMessage(t, StringBuilder("Compose scroll search: ScrollBy action threw: ")))
            }
        }
    }

    /**
     * Null target fields append the text "null", and the xpath is rendered in full. A list whose
     * semantics id changes gets a new key and so a new sweep.
     */
    fun buildSearchKey(listNode: SemanticsNode, compDesc: ElementInfo): String =
        buildString {
            append(listNode.id)
            append('|')
            append(compDesc.type)
            append('|')
            append(compDesc.getText())
            append('|')
            append(compDesc.testTag)
            append('|')
            append(compDesc.contentDescription)
            append('|')
            append(compDesc.xpath?.toPathString())
        }

    /**
     * Takes the map lock and then the state's lock, the order every caller follows, since none
     * holds a state lock when calling here. lastTouchedAt is refreshed on every call, so only a
     * gap of more than 5000 ms between lookups resets a state. For example, touched at 10000 and
     * next asked for at 15001, it restarts.
     */
    fun getSweepState(now: Long, listKey: String): SweepState {
        synchronized(sweepStates) {
            var state = sweepStates[listKey]
            if (state == null) {

                if (sweepStates.size >= MAX_TRACKED_LISTS) {
                    // With access order, the first key is the entry accessed longest ago.
                    val oldestKey = sweepStates.keys.firstOrNull()
                    if (oldestKey != null) {
                        sweepStates.remove(oldestKey)
                    }
                }
                state = SweepState(now)
                sweepStates[listKey] = state
            }
            synchronized(state) {

                if (now - state.lastTouchedAt > SWEEP_STATE_TTL_MS) {
                    SdkLogger.debug(
                        "Compose sweep: stale sweep state for $listKey, restarting sweep"
                    )
                    state.reset(now)
                }
                state.lastTouchedAt = now
            }
            return state
        }
    }

    /**
     * Tries up to three passes with looser filters: depth plus sibling position, then depth only,
     * then type only. A pass is skipped when its filters would equal the previous pass, such as a
     * depth-only pass when no sibling position was recorded. Each pass adds its counts to misses,
     * so a total miss logs one line.
     */
    fun innerFind(
        rootNode: SemanticsNode,
        compDesc: ElementInfo,
        options: SearchOptions?
    ): SemanticsNode? {
        try {
            val misses = mutableListOf<String>()

            var result: SemanticsNode? = null

            result = findCandidates(rootNode, compDesc, options, compDesc.depth, compDesc.placeOrder, "depth+placeOrder", misses)
            if (result != null) return result

            if (compDesc.placeOrder != null) {
                result = findCandidates(rootNode, compDesc, options, compDesc.depth, null, "depth only", misses)
                if (result != null) return result
            }

            if (compDesc.depth != null || compDesc.placeOrder != null) {
                result = findCandidates(rootNode, compDesc, options, null, null, "type only", misses)
                if (result != null) return result
            }

            SdkLogger.debug(
                "Compose innerFind: no match for type='${compDesc.type}' text='${compDesc.getText()}' - ${misses.joinToString(" | ")}"
            )
            return null

        } catch (t: Throwable) {
            SdkLogger.error(ThrowableFormatter.formatMessage(t, StringBuilder("innerFind failed: ")))
            return null
        }
    }

    /**
     * Walks the subtree depth first, using the deque as a stack. A shown child that passes every
     * filter is collected and its own subtree is not searched. A child that fails is pushed and
     * searched further, and a hidden child is skipped along with its subtree. The root's children
     * have depth 1.
     */
    fun findCandidates(
        rootNode: SemanticsNode,
        compDesc: ElementInfo,
        options: SearchOptions?,
        filterDepth: Int?,
        filterPlaceOrder: Int?,
        filterLabel: String,
        misses: MutableList<String>
    ): SemanticsNode? {
        val type = compDesc.type
        val candidates = ArrayList<SemanticsNode>()

        val queue = ArrayDeque<DepthEntry>()
        queue.addLast(DepthEntry(rootNode, 0))

        // Matching nodes are collected; the others are searched further down.
        while (queue.isNotEmpty()) {
            val entry = queue.removeLast()
            val node = entry.node
            val depth = entry.depth

            // The sibling index counts hidden children too, because it advances outside the
            // isShown check. A shown third child has placeOrder 2 even when the first is hidden.
            var placeOrder = 0
            for (child in node.children) {
                if (SemanticsNodeHelper.isShown(child)) {
                    val childDepth = depth + 1

                    // An empty or null type matches any node. Otherwise a listed Role maps to its
                    // name, any other Role uses its toString, and nodes without a Role are
                    // TextField, Text or Composable by their properties.
                    val typeMatches = if (!type.isNullOrEmpty()) {
                        val config = child.config
                        val role = config.getOrNull(SemanticsProperties.Role)
                        val typeName = if (role != null) {
                            when (role) {
                                Role.Button -> "Button"
                                Role.Checkbox -> "Checkbox"
                                Role.Switch -> "Switch"
                                Role.RadioButton -> "RadioButton"
                                Role.Tab -> "Tab"
                                Role.Image -> "Image"
                                Role.DropdownList -> "DropdownList"
                                else -> role.toString()
                            }
                        } else if (SemanticsProperties.EditableText in config) {
                            "TextField"
                        } else if (SemanticsProperties.Text in config) {
                            "Text"
                        } else {
                            "Composable"
                        }
                        typeName == type
                    } else {
                        true
                    }

                    val depthMatches = filterDepth == null || filterDepth == childDepth
                    val placeMatches = filterPlaceOrder == null || filterPlaceOrder == placeOrder

                    if (typeMatches && depthMatches && placeMatches) {
                        candidates.add(child)
                    } else {
                        queue.addLast(DepthEntry(child, childDepth))
                    }
                }
                placeOrder++
            }
        }

        if (candidates.isEmpty()) {
            misses.add("$filterLabel: no candidates")
            return null
        }

        // Content descriptions are joined with spaces and must equal the recorded one exactly. A
        // node without one compares as the empty string.
        val byContentDesc = if (!TextUtils.isEmpty(compDesc.contentDescription)) {
            candidates.filter { candidate ->
                val contentDesc = candidate.config.getOrNull(SemanticsProperties.ContentDescription)
                    ?.joinToString(" ") ?: ""
                contentDesc == compDesc.contentDescription
            }
        } else {
            candidates
        }

        // Null options behave as not ignoring text.
        val ignoreText = options?.ignoreText ?: false

        // Text is compared through getNodeDescription, the same string findComposeView logs for a
        // result.
        val byText = if (!TextUtils.isEmpty(compDesc.getText()) && !ignoreText) {
            byContentDesc.filter { candidate ->
                SemanticsNodeHelper.getNodeDescription(candidate) == compDesc.getText()
            }
        } else {
            byContentDesc
        }

        misses.add(
            "$filterLabel: type ${candidates.size} / cd ${byContentDesc.size} / text ${byText.size}" +
                (if (ignoreText) " (ignored)" else "")
        )

        if (byText.isEmpty()) {
            return null
        }
        if (byText.size == 1) {
            return byText[0]
        }

        // Several candidates left: pick the one whose path is closest to the recorded one.
        val xpath = compDesc.xpath ?: return byText[0]
        val targetPath = xpath.toPathString()
        var best: SemanticsNode? = null
        var bestDistance = -1
        for (candidate in byText) {
            val candidatePath = XPathBuilder.buildXPath(candidate)
            // Positions are left out of each candidate's path before comparison.
            candidatePath.includePositions = false
            // Candidates whose path depth differs from the recorded one by more than 5 segments
            // are skipped. If every survivor is skipped, null is returned although candidates
            // matched.
            if ((candidatePath.segments.size - xpath.segments.size).absoluteValue > 5) {
                continue
            }
            val distance = ViewHelper.levenshteinDistance(candidatePath.toPathString(), targetPath)
            // Equal distances do not skip, so among tied candidates the last one wins. Distances 3
            // and then 3 keep the second.
            if (bestDistance != -1 && distance > bestDistance) {
                continue
            }
            best = candidate
            bestDistance = distance
        }
        return best
    }
}
