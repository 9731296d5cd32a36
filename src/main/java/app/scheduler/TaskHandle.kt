/*
 * Acts as the step context for one scheduled UI request and carries the scheduler generation it
 * was created under. Any call made after the generation has moved on is ignored as stale.
 * reportResult resets screen tracking, cancels the scheduler and then drives the listener's flow
 * according to the request's locator type. setResult counts attempts down, re-runs the pending
 * task after a delay while attempts remain, and otherwise cancels the scheduler and reports
 * exhaustion. getStep looks up flow nodes by id.
 */
package app.scheduler

import app.automation.StepContext
import app.util2.TaskExecutor
import app.flow.BaseUiElement
import app.inspector.AppInspector
import model.BoolIntPair
import model.IntPair

class TaskHandle(
    val queue: Scheduler,
    val request: BaseUiElement,
    val token: Long,
) : StepContext {

    override fun reportResult(result: ValueHolder?) {
        // The token no longer matches the current generation, so this result belongs to an earlier
        // schedule and is dropped.
        if (token != queue.generation) {
            return
        }

        val currentRequest = request

        AppInspector.getInstance().screenIdTracker.reset()
        queue.cancel()
        // Dispatch on the declaration position of the request's locator type.
        when (currentRequest.locatorType.ordinal) {
            // If the current step is the pending one, it is marked loaded first. The step is then
            // completed with no result.
            0, 2, 4, 7 -> {
                val queue = queue
                val l = queue.listener
                val step = l.currentStep
                val needsProgress = (step != null && step.experienceId == l.pendingStepId)
                if (needsProgress) {
                    val current = l.currentStep
                    if (current != null) {
                        l.flow.markLoaded(current)
                    }
                }
                l.completeStep(null)
            }

            1 -> {
                val queue = queue
                queue.listener.onTriggerShown(result)
            }

            3 -> {
                val queue = queue
                val l = queue.listener

                // A null result throws a NullPointerException here, before any flow state changes.
                l.trigger = result!!
                val step = l.currentStep
                val needsProgress = (step != null && step.experienceId == l.pendingStepId)
                if (needsProgress) {
                    val current = l.currentStep
                    if (current != null) {
                        l.flow.markLoaded(current)
                    }
                }

                // Only a BoolIntPair names a next step, through its count field. Any other result
                // is stored as the trigger without advancing.
                val nextId = when (result) {
                    is BoolIntPair -> result.count
                    else -> null
                }

                if (nextId != null) {
                    l.playStepById(nextId.toInt())
                }
            }

            5 -> {
                val scheduler = queue
                (result as? IntPair)?.let { intPair ->
                    val queue = scheduler
                    val fromId = intPair.first
                    val toId = intPair.second
                    val flow = queue.listener.flow

                    // The flow advances from the current step, with the pair's first value used as
                    // the next node and its second as the start step.
                    flow.advanceTo(
                        host = queue.listener.session,
                        currentNode = queue.listener.currentStep,
                        nextNodeId = fromId,
                        startStepId = toId
                    )
                }
            }

            6 -> {
                val queue = queue
                queue.listener.onTriggerShown(null)
            }

            else -> throw NoWhenBranchMatchedException()
        }
    }

    override fun setResult(success: Boolean) {
        val generation = queue.generation
        // Stale check
        if (token != generation) return

        // Every call uses up one attempt, and success zeroes the count so no retry follows.
        queue.attempts--

        if (success) {
            queue.attempts = 0
        }

        // For example, three attempts and one failure leaves 2, so the pending task re-runs after
        // delayMillis. With one attempt left, a failure drops the count to 0, which cancels and
        // reports exhaustion. A null pendingTask also falls through to exhaustion.
        if (queue.attempts > 0) {
            val task = queue.pendingTask
            if (task != null) {
                val queue = queue
                if (token == generation) {
                    TaskExecutor.executeParallelDelay(task, queue.delayMillis)
                }
                return
            }
        }

        val handle = queue
        if (token == generation) {
            handle.cancel()
            handle.listener.onAttemptsExhausted()
        }
    }

    /**
     * The result is null when the session has no flow or when no node has this id.
     */
    override fun getStep(nodeId: Int): BaseUiElement? {
        val n = queue.listener.session.flow
        val map = n?.nodesById
        return map?.get(nodeId)
    }
}
