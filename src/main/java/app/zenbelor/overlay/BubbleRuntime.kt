package app.zenbelor.overlay

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * In-process state shared between the service and the bubble.
 */
object BubbleRuntime {
    /**
     * Plain in-memory flows, so every value resets when the process restarts.
     */
    val running = MutableStateFlow(false)
    val phase = MutableStateFlow<BubblePhase>(BubblePhase.Idle)
    val snoozed = MutableStateFlow(false)

    /** Invoked when the snooze flag changes, so that surfaces reflecting it can follow along. */
    var onSnoozeChanged: (() -> Unit)? = null
}
