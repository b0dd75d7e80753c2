package app.zenbelor.model

import app.zenbelor.logic.ApiUrls

/**
 * Everything the user can configure, in one immutable value.
 */
data class AppSettings(
    /** Speech-to-text endpoint. Grok's public API by default. */
    val sttBaseUrl: String,
    val sttApiKey: String,
    val sttModel: String,
    /** Language code sent to the STT provider. */
    val sttLanguage: String,
    val sttProtocol: SttProtocol,

    /** Whether the text gets a cleanup pass. */
    val cleanupEnabled: Boolean,
    /** Reuse the STT endpoint + key for cleanup instead of separate ones. */
    val cleanupSameCredentials: Boolean,
    val cleanupBaseUrl: String,
    val cleanupApiKey: String,
    val cleanupModel: String,
    /** Optional free-text instructions for the cleanup pass. */
    val cleanupInstructions: String,

    /** Tone of the cleanup pass. */
    val writingStyle: WritingStyle,

    /** Bubble position; -1 by default. */
    val bubbleX: Int,
    val bubbleY: Int,
    /** Whether the bubble is snoozed. */
    val bubbleSnoozed: Boolean,
    /** Whether the bubble should be shown. */
    val bubbleWanted: Boolean,
) {
    /** Effective cleanup endpoint + key, resolving the "reuse credentials" toggle. */
    val effectiveCleanupBaseUrl: String
        get() = if (cleanupSameCredentials) sttBaseUrl else cleanupBaseUrl

    /**
     * Like the URL above, this ignores cleanupApiKey while sharing is on, but keeps that stored
     * key so turning sharing off restores it.
     */
    val effectiveCleanupApiKey: String
        get() = if (cleanupSameCredentials) sttApiKey else cleanupApiKey

    /** Normalized URLs, trimmed values and never-blank models/language. */
    fun normalized(): AppSettings = copy(
        sttBaseUrl = ApiUrls.normalize(sttBaseUrl),
        sttApiKey = sttApiKey.trim(),
        sttModel = sttModel.trim().ifBlank { DEFAULT_STT_MODEL },
        sttLanguage = sttLanguage.trim().ifBlank { DEFAULT_LANGUAGE },
        cleanupBaseUrl = ApiUrls.normalize(cleanupBaseUrl),
        cleanupApiKey = cleanupApiKey.trim(),
        cleanupModel = cleanupModel.trim().ifBlank { DEFAULT_CLEANUP_MODEL },
        cleanupInstructions = cleanupInstructions.trim(),
    )

    /**
     * The model and language defaults double as fallbacks in normalized(), so a field left blank
     * after trimming gets these same values.
     */
    companion object {
        const val DEFAULT_STT_URL = "https://api.x.ai/v1"
        const val DEFAULT_STT_MODEL = "grok-voice-transcribe-2.0"
        const val DEFAULT_CLEANUP_MODEL = "grok-4.20-0309-non-reasoning"
        const val DEFAULT_LANGUAGE = "en"

        // Both API keys start empty, so no key is usable until the user enters one. The cleanup
        // URL starts equal to the STT URL, so turning off sharing still targets that endpoint
        // until edited.
        fun defaults(): AppSettings = AppSettings(
            sttBaseUrl = DEFAULT_STT_URL,
            sttApiKey = "",
            sttModel = DEFAULT_STT_MODEL,
            sttLanguage = DEFAULT_LANGUAGE,
            sttProtocol = SttProtocol.GROK,
            cleanupEnabled = true,
            cleanupSameCredentials = true,
            cleanupBaseUrl = DEFAULT_STT_URL,
            cleanupApiKey = "",
            cleanupModel = DEFAULT_CLEANUP_MODEL,
            cleanupInstructions = "",
            writingStyle = WritingStyle.NORMAL,
            bubbleX = -1,
            bubbleY = -1,
            bubbleSnoozed = false,
            bubbleWanted = true,
        )
    }
}
