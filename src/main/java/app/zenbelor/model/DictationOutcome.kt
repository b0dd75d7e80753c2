package app.zenbelor.model

/**
 * What happened to one finished recording.
 */
data class DictationOutcome(
    /** The final text. */
    val text: String,
    /** Whether the text was inserted. */
    val inserted: Boolean,
    /** True if cleanup was skipped. */
    val cleanupSkipped: Boolean,
)
