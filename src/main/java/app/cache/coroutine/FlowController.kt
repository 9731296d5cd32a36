/*
 * Plays experiences picked by an integer kind and keeps at most one main overlay runner and one
 * launcher runner on screen. Entry points such as startWalkthroughAt, advanceTo and the
 * step-runner callbacks look an experience up through stepProvider and pass it to startItem. For
 * launcher, survey and shoutout, startItem queues a play analytics event and posts the overlay
 * creation to the main looper; a business flow instead gets a StepController in flowSession, whose
 * start step is chosen by evaluating step condition trees. The runner, item, survey, sessionId and
 * flowSession fields are shared mutable state that these paths overwrite. A configuration-change
 * broadcast closes and re-shows whichever runners are present.
 */
package app.cache.coroutine

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import app.action.ActionHandler
import session.PageLoader
import app.action2.FindElementAction
import app.automation.ActionTreeResolver
import app.broadcast.BroadcastListener
import app.broadcast.BroadcastManager
import app.cache.SessionInfo
import app.callback.OverlayAttacher
import app.callback.OverlayPresenter
import app.callback.SurveyPromotion
import app.callback.SwtPromotion
import app.elementdesc.ElementWrapper
import app.element.WeakViewListener
import app.event.ActionEventPayload
import app.event.AppTypeSurvey
import app.event.DeepLinkCallback
import app.flow.BaseUiElement
import app.flow.FlowElement
import app.flow.PlayerStepInfo
import app.flow.StepState
import app.flow.Trigger
import app.interaction.EventDispatcher
import app.logging.SynoTorLogger
import app.model.ElementParams
import app.model3.Experience
import app.registry.MapBackedRegistry
import app.registry.StepController
import app.registry2.UserInfoPayload
import app.report.AnalyticsEventType
import app.report.EventManager
import app.report.EventPayloadBuilder
import app.survey.SurveyConfig
import app.survey.VisualDeployable
import app.conditions.ConditionNodeFactory
import app.synotor.info.ItemInfoNotifier
import com.synotor.common.di.WMKoinComponent
import org.koin.core.component.inject
import java.util.UUID

// Plays experiences (launchers, surveys, shoutouts and business flows) and keeps the on-screen runners in sync.
class FlowController(
    val host: PageLoader,
    val stepProvider: (Int) -> Experience?,
    val onDone: () -> Unit,
) : WMKoinComponent, BroadcastListener {

    /**
     * Koin resolves this lazily on first access. startItem dispatches through it for every kind
     * except 2, and every ActionHandler built here receives it.
     */
    val eventTracker: EventDispatcher by inject()
    /**
     * Supplies the session id passed to eventTracker.dispatch and the environment string. The
     * value "preview" makes startItem fill in progress info for business-flow steps.
     */
    val settings: SessionInfo by inject()

    /**
     * The main overlay for a flow step, shoutout or survey. New runs assign it, and most of them
     * close the previous one first. The configuration broadcast re-lays it out according to its
     * concrete type.
     */
    @JvmField var currentRunner: OverlayPresenter? = null
    /**
     * Kept apart from currentRunner. Only startLauncherRun and the kind 2 branch of
     * startWalkthroughAt close or replace it, and reset() leaves it open.
     */
    @JvmField var launcherRunner: OverlayAttacher? = null
    /**
     * The experience in play for any kind except 2. If both this and currentSurvey are null,
     * showBizStep and showNextStep return without showing anything.
     */
    @JvmField var currentItem: Experience? = null
    /**
     * Set only by the kind 2 branches of startWalkthroughAt and advanceTo. reset() does not clear
     * it.
     */
    @JvmField var currentSurvey: VisualDeployable? = null
    /**
     * startWalkthroughAt builds it as millis-experienceId-uuid. For example, millis 1000 and
     * experience 42 give "1000-42-" followed by a random UUID. It is copied into the pageId of
     * every play event. Kind 2 walkthroughs and reset() leave the previous value in place.
     */
    @JvmField var sessionId: String? = null
    /**
     * Set when advanceTo gets no next node id; cleared by reset().
     */
    @JvmField var fallbackUsed = false
    /**
     * The controller of the business flow being played. startItem replaces it for kind 19, most
     * new plays reset it, and goBack, clearStep, dismissSession and the configuration replay all
     * use it.
     */
    @JvmField var flowSession: StepController? = null

    /**
     * Registers for configuration-change broadcasts as soon as the controller is built.
     * onBroadcast ignores every other type.
     */
    init {
        BroadcastManager.register(this, "synotor.sdk.BUS_KEY_CONFIGURATION_CHANGED")
    }

    override fun onBroadcast(type: String, data: Bundle?) {
        if (type == "synotor.sdk.BUS_KEY_CONFIGURATION_CHANGED") {
            // Orientation/config changed — reposition visible overlay
            val runner = currentRunner
            if (runner != null) {
                // Each runner type is handled differently. A step overlay is only closed here, and
                // the flow's current step is then played again. A survey is flagged through
                // suppressRemoval before closing, then rescheduled and created again. Any other
                // presenter is closed with its state kept and rescheduled.
                if (runner is SwtPromotion) {
                    runner.closeOverlay(keepState = true)
                    // Replay the step that was on screen so it is laid out again.
                    val session = flowSession
                    if (session != null) {
                        val step = session.currentStep
                        if (step != null) {
                            session.playStep(step)
                        }
                    }
                } else if (runner is SurveyPromotion) {
                    runner.suppressRemoval = true
                    runner.closeOverlay(keepState = true)
                    runner.scheduleShow()
                    runner.create()
                } else {
                    runner.closeOverlay(keepState = true)
                    runner.scheduleShow()
                }
            }
            // The launcher is handled on its own, after the main runner, so both are re-laid out
            // when both are showing.
            val ll = launcherRunner
            if (ll != null) {
                ll.closeOverlay(keepState = true)
                ll.scheduleShow()
            }
        }
    }

    /**
     * The play event is queued on the calling thread, and the overlay is posted to the main
     * looper. The event is therefore queued before the survey appears, even when this is called
     * from the main thread.
     */
    fun startSurvey(item: SurveyConfig, deepLinkType: DeepLinkCallback) {
        val userInfo = ActionEventPayload(AppTypeSurvey.WMEventAppTypeSurvey, item).also {
            it.pageInit = deepLinkType
        }
        val payload = EventPayloadBuilder(AnalyticsEventType.WMEventTypePlay, userInfo)
        userInfo.pageId = sessionId
        EventManager.enqueue(payload)

        Handler(Looper.getMainLooper()).post { showSurveyRun(item, deepLinkType) }
    }

    /**
     * Follows the same event-then-post order as startSurvey, tagged as a shoutout. The overlay
     * itself is built in startShoutoutRun.
     */
    fun startShoutout(item: Experience, deepLinkType: DeepLinkCallback) {
        val userInfo = ActionEventPayload(AppTypeSurvey.WMEventAppTypeShoutout, item).also {
            it.pageInit = deepLinkType
        }
        val payload = EventPayloadBuilder(AnalyticsEventType.WMEventTypePlay, userInfo)
        userInfo.pageId = sessionId
        EventManager.enqueue(payload)

        Handler(Looper.getMainLooper()).post { startShoutoutRun(item) }
    }

    /**
     * Stamps the current sessionId onto an already built payload before queueing it, the same
     * stamping the start methods do inline.
     */
    fun sendPlayEvent(payload: EventPayloadBuilder) {
        payload.eventData.pageId = sessionId
        EventManager.enqueue(payload)
    }

    fun showOnView(
        host: FlowElement,
        view: BaseUiElement,
        anchor: WeakViewListener?,
    ) {
        // Returns without showing anything when there is no anchor listener or its weak view
        // reference is empty. Otherwise the resolved view becomes the anchor for showBizStep on
        // the main looper.
        val activity = anchor?.viewRef?.get() as View?
            ?: return

        Handler(Looper.getMainLooper()).post { showBizStep(view, activity, anchor, host) }
    }

    /**
     * Only moves the step to Loaded. Unlike showBizStep, it does not set wasShown.
     */
    fun markLoaded(view: BaseUiElement) {
        view.stepInfo?.let { it.withState(StepState.Loaded) }
    }

    fun advanceTo(
        host: FlowElement,
        currentNode: BaseUiElement?,
        nextNodeId: Int?,
        startStepId: Int?,
    ) {
        // The dismissal of the current flow element is reported before the next node is looked up,
        // so it is reported even when advancing fails.
        ItemInfoNotifier.notifyDismissed(host, null)
        // Flow advancement: load next node's experience and play it
        if (nextNodeId != null) {
            val node = stepProvider(nextNodeId)
            if (node != null) {
                flowSession?.reset()
                // Kind 2 goes into currentSurvey through a safe cast, which stores null when the
                // node is not a VisualDeployable. Any other kind becomes currentItem.
                if (node.getKind() == 2) {
                    currentSurvey = node as? VisualDeployable
                } else {
                    currentItem = node
                }
                startItem(node, startStepId, DeepLinkCallback.Walkthru)
                return  // Successfully advanced to next node
            }
        } else {
            // nextNodeId is null - use fallback handling
            fallbackUsed = true
        }
        // Reached when there is no next id or stepProvider returns nothing for it. The host is
        // reset, and the current node's step is marked Loaded.
        this.host.reset()
        currentNode?.stepInfo?.let { it.withState(StepState.Loaded) }
    }

    fun startWalkthroughAt(flowId: Int, deepLinkType: DeepLinkCallback) {
        // A new global session UUID is stored even when the flow id resolves to nothing and the
        // method returns on the next line.
        UserInfoPayload.sessionId = UUID.randomUUID().toString()
        val item = stepProvider(flowId) ?: return
        // Kind 2 replaces the launcher and keeps the old sessionId. Every other kind replaces the
        // main overlay and gets a fresh sessionId before startItem runs.
        if (item.getKind() == 2) {
            launcherRunner?.closeOverlay()
            launcherRunner = null
            currentSurvey = item as VisualDeployable
        } else {
            currentRunner?.closeOverlay()
            currentRunner = null
            currentItem = item
            val experienceId = item.experienceId.toString()
            val now = System.currentTimeMillis()
            val suffix = UUID.randomUUID().toString()
            sessionId = "$now-$experienceId-$suffix"
        }
        startItem(item, null, deepLinkType)
    }

    fun showStepDelayed(nextStep: FlowElement, currentStep: BaseUiElement) {
        // Waits 200 ms on the main looper before building the overlay. showNextStep still checks
        // at that point that currentItem or currentSurvey is set, so a reset in between can cancel
        // the show.
        Handler(Looper.getMainLooper()).postDelayed({ showNextStep(currentStep, nextStep) }, 200L)
    }

    /**
     * Wires the actions of a business-flow step. The positional lambdas are, in order, a host
     * reset, the caller's onDismiss, goBack, and a handler that plays another experience by id
     * after closing the main overlay and resetting the flow. Opening the menu calls onDone.
     */
    fun createStepRunner(onDismiss: () -> Unit): ActionHandler = ActionHandler(
            AppTypeSurvey.WMEventAppTypeBizFlowStep,
            SendEventReferenceCopy(this),
            eventTracker,
            { host.reset() },
            onDismiss,
            { goBack() },
            { stepId: Int ->
                stepProvider(stepId)?.let { next ->
                    currentRunner?.closeOverlay()
                    currentRunner = null
                    flowSession?.reset()
                    currentItem = next
                    startItem(next, null, DeepLinkCallback.Walkthru)
                }
            },
            onOpenMenu = onDone,
    )

    /**
     * Clears the main overlay, the flow session and the global session id. It leaves
     * launcherRunner, currentSurvey and sessionId untouched.
     */
    fun reset() {
        currentRunner?.closeOverlay()
        currentRunner = null
        currentItem = null
        fallbackUsed = false
        flowSession?.reset()
        flowSession = null
        UserInfoPayload.sessionId = null
    }

    fun startItem(item: Experience, startStepId: Int?, deepLinkType: DeepLinkCallback) {
        val kind = item.getKind()

        // Kind 2 is not dispatched to eventTracker. Every kind, including any kind not matched by
        // the when below, still reaches notifyPresented and the host play tracker at the end.
        if (kind != 2) {
            eventTracker.dispatch(item.experienceId, settings.sessionId)
        }

        // 2: launcher, 4: survey, 14: shoutout, 19: business flow
        when (kind) {
            2 -> startLauncherPlay(item, deepLinkType)
            // A kind 4 item that is not a SurveyConfig starts no survey, but it is still reported
            // as presented below.
            4 -> if (item is SurveyConfig) startSurvey(
                item,
                deepLinkType
            )
            14 -> startShoutout(item, deepLinkType)
            19 -> {
                if (item is FlowElement) {
                    run {
                        flowSession?.reset()
                        currentRunner?.closeOverlay()
                        currentRunner = null

                        // With ordered steps [7, 3, 9], the three nodes get PlayerStepInfo 1/3,
                        // 2/3 and 3/3 in the Loading state. An id without a node gets no info, but
                        // it still counts toward the total and shifts the positions after it.
                        if (settings.environment == "preview") {
                            // Step preview: populate all step nodes with info for progress display
                            (item.flow?.nodesById)?.let { nodesById ->
                                val stepIds = item.getOrderedSteps()
                                val total = stepIds.size
                                if (total > 0) {
                                    stepIds.forEachIndexed { index, stepId ->
                                        val stepNode = nodesById[stepId]
                                        if (stepNode != null) {
                                            stepNode.stepInfo = PlayerStepInfo(
                                                index + 1,
                                                total,
                                                false,
                                                false,
                                                stepNode.locatorType,
                                                StepState.Loading
                                            )
                                        }
                                    }
                                }
                            }
                        }

                        // Create step controller and start flow
                        flowSession = StepController(item, this, SendEventReferenceCopy(this))

                        // The root flow node id is sent as a string in stringValue, or as null
                        // when the flow has no root.
                        val userInfo = ActionEventPayload(AppTypeSurvey.WMEventAppTypeBizFlow, item)
                        userInfo.pageInit = deepLinkType
                        userInfo.stringValue = item.flow?.rootFlowNodeId?.toString()
                        val payload =
                            EventPayloadBuilder(AnalyticsEventType.WMEventTypePlay, userInfo)
                        userInfo.pageId = sessionId
                        EventManager.enqueue(payload)

                        // The controller is reset and marked not shown before its start step is
                        // chosen and played.
                        val controller = flowSession ?: return@run
                        controller.reset()
                        controller.shown = false
                        // A non-null startStepId is used directly as the start step and skips the
                        // search. Otherwise ordered steps are tried from last to first, so the
                        // furthest step whose condition holds wins. Steps without a node or
                        // condition tree are skipped, and if none match, the flow's root node is
                        // used.
                        val startId = startStepId ?: run {
                            // Walk the ordered steps from the end and start at the first one whose condition holds
                            val nodesById = item.flow?.nodesById
                            var conditionStartId: Int? = null
                            if (nodesById != null) {
                                // Wraps the flow's node map so that captured element ids can be
                                // looked up as steps.
                                val registry = MapBackedRegistry(nodesById)
                                for (stepId in item.getOrderedSteps().asReversed()) {
                                    val stepNode = nodesById[stepId] ?: continue
                                    val conditionNode = stepNode.getConditionTree() ?: continue
                                    // A descriptor is filled in only where an id is captured and
                                    // no descriptor exists yet, so one resolved on an earlier play
                                    // is kept. The same check is written out for children,
                                    // grandchildren and deep children.
                                    if (conditionNode is ElementParams) {
                                        val elementId = conditionNode.capturedElementId
                                        val descriptor = conditionNode.elementDescriptor
                                        if (elementId != null && descriptor == null) {
                                            // The captured id is converted with toInt before the
                                            // lookup. A result that is not a FindElementAction
                                            // leaves the descriptor null.
                                            val resolved = registry.getStep(elementId.toInt())
                                            if (resolved is FindElementAction) {
                                                conditionNode.elementDescriptor =
                                                    ElementWrapper(resolved.elementModel)
                                            }
                                        }
                                    }
                                    for (child in conditionNode.children) {
                                        if (child is ElementParams) {
                                            val childElementId = child.capturedElementId
                                            val childDescriptor = child.elementDescriptor
                                            if (childElementId != null && childDescriptor == null) {
                                                val resolvedChild = registry.getStep(childElementId.toInt())
                                                if (resolvedChild is FindElementAction) {
                                                    child.elementDescriptor =
                                                        ElementWrapper(resolvedChild.elementModel)
                                                }
                                            }
                                        }
                                        for (grandChild in child.children) {
                                            if (grandChild is ElementParams) {
                                                val grandChildId = grandChild.capturedElementId
                                                val grandChildDescriptor = grandChild.elementDescriptor
                                                if (grandChildId != null && grandChildDescriptor == null) {
                                                    val resolvedGrandChild = registry.getStep(grandChildId.toInt())
                                                    if (resolvedGrandChild is FindElementAction) {
                                                        grandChild.elementDescriptor =
                                                            ElementWrapper(resolvedGrandChild.elementModel)
                                                    }
                                                }
                                            }
                                            for (deepChild in grandChild.children) {
                                                if (deepChild is ElementParams) {
                                                    val deepChildId = deepChild.capturedElementId
                                                    val deepChildDescriptor = deepChild.elementDescriptor
                                                    if (deepChildId != null && deepChildDescriptor == null) {
                                                        val resolvedDeepChild = registry.getStep(deepChildId.toInt())
                                                        if (resolvedDeepChild is FindElementAction) {
                                                            deepChild.elementDescriptor =
                                                                ElementWrapper(resolvedDeepChild.elementModel)
                                                        }
                                                    }
                                                }
                                                // Nodes below the deep-child level are not checked
                                                // inline; ActionTreeResolver resolves their
                                                // references against the same registry.
                                                for (leaf in deepChild.children) {
                                                    ActionTreeResolver.resolveReferences(
                                                        leaf,
                                                        registry
                                                    )
                                                }
                                            }
                                        }
                                    }
                                    // The evaluator's resolve call sits in finally, so it runs
                                    // after both success and a thrown exception. A failure is
                                    // logged and counts as no match, so the search goes on to
                                    // earlier steps.
                                    val evaluator =
                                        ConditionNodeFactory.create(conditionNode)
                                    val matched = try {
                                        evaluator.evaluate()
                                    } catch (e: Exception) {
                                        SynoTorLogger.error("failed to evaluate startPoint for step $stepId: ${e.message}")
                                        false
                                    } finally {
                                        evaluator.resolve()
                                    }
                                    // The loop runs in reverse order. With ordered steps [1, 2, 3]
                                    // where steps 2 and 3 both match, 3 is checked first and
                                    // chosen.
                                    if (matched) {
                                        conditionStartId = stepId
                                        break
                                    }
                                }
                            }
                            conditionStartId
                        } ?: item.flow?.rootFlowNodeId
                        // pendingStepId gets the chosen id even when no node exists for it. In
                        // that case currentStep is null and nothing is played.
                        controller.pendingStepId = startId
                        val step = startId?.let { item.flow?.nodesById?.get(it) }
                        controller.currentStep = step
                        if (step != null) {
                            controller.playStep(step)
                        }
                    }
                }
            }
        }
        // Runs for every kind after its branch, including a kind 19 flow that found no start step.
        ItemInfoNotifier.notifyPresented(item)
        host.playTracker.track(item, host.settings.sessionId)
    }

    private fun clearStep() {
        // Used as the dismiss callback for the overlays built in showBizStep; it completes the
        // step with the default next trigger.
        flowSession?.completeStep(Trigger.DEFAULT_NEXT)
    }

    private fun dismissSession() {
        // Used as the dismiss callback for the overlays built in showNextStep; it completes the
        // step with a null trigger.
        flowSession?.completeStep(null)
    }

    private fun showBizStep(view: BaseUiElement, anchor: View, listener: WeakViewListener, node: FlowElement) {
        // Returns without building an overlay when neither an item nor a survey is in play. view
        // must be a FindElementAction, because the cast below throws for any other element type.
        if ((currentItem ?: currentSurvey) == null) return

        // Create action handler
        val handler =
            createStepRunner { clearStep() }

        val action = view as FindElementAction

        // Create step runner with action handler
        val stepRunner = SwtPromotion(
            action, ViewRectTask(this, anchor, listener),
            SessionResultHandler(node, handler, this))

        // The runner is stored before it is scheduled. A later configuration change finds it as a
        // SwtPromotion and replays the flow's current step.
        currentRunner = stepRunner
        stepRunner.scheduleShow()

        // Update step state
        view.stepInfo?.let {
            it.wasShown = true
            it.withState(StepState.Loaded)
        }
    }

    private fun showNextStep(step: BaseUiElement, nextNode: FlowElement) {
        // Only non-null actions from the overlay are reported and passed to the handler, which
        // works on nextNode rather than on the displayed step.
        if ((currentItem ?: currentSurvey) == null) return

        // Create action handler
        val handler =
            createStepRunner { dismissSession() }

        // Create overlay presenter for flow step
        val runner = OverlayPresenter(step, NoOpLifecycleE()) { action ->
            if (action != null) {
                ItemInfoNotifier.notifyAction(nextNode, action)
                handler.handleAction(nextNode, action)
            }
        }

        currentRunner = runner
        runner.scheduleShow()

        // Update step state
        step.stepInfo?.let {
            it.wasShown = true
            it.withState(StepState.Loaded)
        }
    }

    /**
     * The kind 2 entry. It follows the same event-then-post order, but its run replaces
     * launcherRunner instead of currentRunner.
     */
    fun startLauncherPlay(item: Experience, deepLinkType: DeepLinkCallback) {
        val userInfo = ActionEventPayload(AppTypeSurvey.WMEventAppTypeLauncher, item).also {
            it.pageInit = deepLinkType
        }
        val payload = EventPayloadBuilder(AnalyticsEventType.WMEventTypePlay, userInfo)
        userInfo.pageId = sessionId
        EventManager.enqueue(payload)

        Handler(Looper.getMainLooper()).post { startLauncherRun(item) }
    }

    private fun goBack() {
        // Does nothing without a session or with an empty history. Otherwise the current step is
        // saved as previousStep, then the last id is popped and played. For history [4, 8], step 8
        // is played and the history becomes [4].
        val session = flowSession ?: return
        val history = session.stepHistory
        if (history.isEmpty()) return
        session.previousStep = session.currentStep
        val prevId = history.removeAt(history.size - 1)
        session.playStepById(prevId)
    }

    private fun startShoutoutRun(item: Experience) {
        // The old main overlay is closed first. Experiences started from here are tagged Shoutout.
        // The host is reset only for close-after actions whose type is not openMenu.
        currentRunner?.closeOverlay()
        val handler = ActionHandler(
            AppTypeSurvey.WMEventAppTypeShoutout,
            SendEventReferenceCopy(this),
            eventTracker,
            onPlayItem = { stepId: Int ->
                stepProvider(stepId)?.let { next ->
                    flowSession?.reset()
                    currentItem = next
                    startItem(next, null, DeepLinkCallback.Shoutout)
                }
            },
            onAction = { action ->
                if (action.closeAfterAction && action.type != "openMenu") {
                    host.reset()
                }
            },
            onOpenMenu = onDone,
        )
        val runner = OverlayPresenter(item, NoOpLifecycleE()) { action ->
            if (action != null) {
                ItemInfoNotifier.notifyAction(item, action)
                handler.handleAction(item, action)
            }
        }
        currentRunner = runner
        runner.scheduleShow()
    }

    private fun showSurveyRun(
        survey: SurveyConfig,
        deepLinkType: DeepLinkCallback,
    ) {
        // Every survey action resets the host through onAction. The dismiss action and the result
        // handler receive this controller so they can reach its state.
        currentRunner?.closeOverlay()
        val navHandler =
            ActionHandler(
                AppTypeSurvey.WMEventAppTypeSurvey,
                SendEventReferenceCopy(this),
                eventTracker,
                onAction = { host.reset() },
                onOpenMenu = onDone,
            )

        // Create survey runner
        val runner = SurveyPromotion(
            survey,
            DismissFlowAction(this),
            SlotResultHandler(survey, deepLinkType, this, navHandler))
        currentRunner = runner
        runner.scheduleShow()
    }

    private fun startLauncherRun(item: Experience) {
        // Only the previous launcher is closed here; the main overlay stays as it is. Experiences
        // started from the launcher are tagged Launcher and become currentItem.
        launcherRunner?.closeOverlay()
        val handler = ActionHandler(
            AppTypeSurvey.WMEventAppTypeLauncher,
            SendEventReferenceCopy(this),
            eventTracker,
            onPlayItem = { stepId: Int ->
                stepProvider(stepId)?.let { next ->
                    flowSession?.reset()
                    currentItem = next
                    startItem(next, null, DeepLinkCallback.Launcher)
                }
            },
            onOpenMenu = onDone,
        )
        val runner = OverlayAttacher(item, NoOpLifecycleE()) { action ->
            if (action != null) {
                ItemInfoNotifier.notifyAction(item, action)
                handler.handleAction(item, action)
            }
        }
        launcherRunner = runner
        runner.scheduleShow()
    }
}
