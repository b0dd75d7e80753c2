package app.zenbelor.overlay

/**
 * Where the bubble is in one dictation: waiting for a tap, listening, transcribing, or showing
 * the outcome for a moment before it returns to [Idle].
 */
enum class BubblePhase {
    Idle,
    Recording,
    Working,
    Success,
    Error,
}
