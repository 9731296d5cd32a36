/*
 * Drives a flow session one step at a time. playStep records the outgoing step in stepHistory,
 * marks the new step Loading, emits a ToShow event and hands the step to the scheduler.
 * onTriggerShown emits Shown and either displays the step according to its locator type or, for
 * the first step, only marks it loaded. completeStep emits Performed and follows the step's first
 * target id; when there is none it emits Finish, advances the flow controller and stops this
 * controller for good. stop either skips a skippable step or resets both the host and this
 * controller.
 */
package app.registry

import app.action.BizFlowEventFactory
import app.action2.FindElementAction
import app.cache.coroutine.FlowController
import app.cache.coroutine.SendEventReferenceCopy
import app.element.WeakViewListener
import app.event.FlowEventType
import app.flow.ActionType
import app.flow.BaseUiElement
import app.flow.FlowElement
import app.flow.StepState
import app.flow.Trigger
import app.logging.SynoTorLogger
import model.BoolIntPair
import app.scheduler.Scheduler
import app.scheduler.ValueHolder

class StepController(
    val session: FlowElement,
    val flow: FlowController,
    private val onEvent: SendEventReferenceCopy
) {
    /**
     * The scheduler is built with this controller, and reset cancels it while holding the
     * scheduler's own monitor.
     */
    private val player = Scheduler(this)

    @JvmField var currentStep: BaseUiElement? = null
    @JvmField var previousStep: BaseUiElement? = null
    /**
     * Experience ids of the steps left behind, in order; appended by playStep and cleared by
     * reset.
     */
    @JvmField val stepHistory = mutableListOf<Int>()

    /**
     * Compared with the current step's experience id in onTriggerShown; reset sets it to 0 rather
     * than null.
     */
    @JvmField var pendingStepId: Int? = null
    /**
     * Last holder passed to onTriggerShown; its runtime type decides which interaction label
     * completeStep reports.
     */
    @JvmField var trigger: ValueHolder? = null
    @JvmField var shown = false
    /**
     * Set only when completeStep reaches the end of the flow; reset leaves it set, so later
     * completeStep calls return at once.
     */
    private var stopped = false


    fun playStepById(id: Int) {
        // An unknown id, or a session with no flow or node map, makes this a silent no-op.
        val next = session.flow?.nodesById?.get(id) ?: return
        playStep(next)
    }

    fun reset() {
        synchronized(player) { player.cancel() }
        currentStep = null
        previousStep = null
        stepHistory.clear()
        pendingStepId = 0
        shown = false
    }

    fun completeStep(trigger: Trigger? = null) {
        if (stopped) return

        // The label comes from the stored holder's type, but for a WeakViewListener its text comes
        // from the trigger argument: a null argument gives "Click", a BoolIntPair gives "YES" or
        // an empty string by its flag, and any other holder gives null.
        currentStep?.let { step ->
            val type = when (this.trigger) {
                is WeakViewListener -> trigger?.type ?: "Click"
                is BoolIntPair -> if ((this.trigger as BoolIntPair).flag) "YES" else ""
                else -> null
            }
            onEvent(BizFlowEventFactory.create(session, step, FlowEventType.WMEventWtStepStatusPerformed, type))
            step.stepInfo?.wasInteracted = true
        }

        // Only the first target is followed; null here means the flow has ended.
        val nextId: Int? = currentStep?.getFirstTargetId()

        if (nextId == null) {
            currentStep?.let { step ->
                onEvent(BizFlowEventFactory.create(session, step, FlowEventType.WMEventWtStepStatusFinish, null))
            }
            flow.advanceTo(session, currentStep, null, null)
            stopped = true
            reset()
            return
        }

        playStepById(nextId)
    }

    fun playStep(step: BaseUiElement) {
        try {
            currentStep?.let { current ->
                if (current !== step || previousStep == null) {
                    stepHistory.add(current.experienceId)
                    previousStep = current
                }
            }
            step.stepInfo?.withState(StepState.Loading)
            currentStep = step
            onEvent(BizFlowEventFactory.create(session, step, FlowEventType.WMEventWtStepStatusToShow, null))
            // A failure while building the event or scheduling is logged and swallowed, and by
            // then currentStep already points at the new step.
            player.schedule(step)
        }
        catch (e: Exception)
        {
            SynoTorLogger.error("failed to play step " + e.message)
        }
    }

    fun onTriggerShown(trigger: ValueHolder?) {
        currentStep?.let { step ->
            onEvent(BizFlowEventFactory.create(session, step, FlowEventType.WMEventWtStepStatusShown, null))
        }

        this.trigger = trigger

        val isLastNode = currentStep?.experienceId == pendingStepId

        if (!shown) shown = true

        val previous = previousStep
        val current = currentStep

        // With no previous step, the step is only marked loaded. Otherwise FindElement shows it on
        // the view, Popup shows it delayed, None completes the session's step at once, and any
        // other type does nothing.
        if (previous != null && current != null) {
            val msg: WeakViewListener? = trigger as? WeakViewListener
            when (current.locatorType) {
                ActionType.FindElement -> flow.showOnView(session, current, msg)
                ActionType.Popup -> flow.showStepDelayed(session, current)
                ActionType.None -> {
                    flow.flowSession?.completeStep(null)
                    current.stepInfo?.wasShown = true
                }
                else -> {}
            }
        } else {
            if (current != null) {
                flow.markLoaded(current)
            }
        }
    }

    /** The strategy gave up after its last attempt: the step is skipped or the flow stops. */
    fun onAttemptsExhausted() = stop()

    fun stop() {
        currentStep?.let { step ->
            val firstItem = step.uiElements.firstOrNull()
            // A skippable first UI element advances the flow instead of stopping it, and returns
            // before the host is reset.
            if (firstItem?.skippable == true) {
                completeStep(null)
                return
            }
            // Only a FindElementAction that is not pending is put into the Error state.
            if (step is FindElementAction && !step.isPending) {
                step.stepInfo?.withState(StepState.Error)
            }
        }
        flow.host.reset()
        reset()
    }
}
