package app.zenbelor.model

/**
 * Which wire protocol the speech-to-text endpoint speaks.
 */
enum class SttProtocol {
    /** xAI's Grok protocol. Default. */
    GROK,

    /** OpenAI-compatible protocol. */
    OPENAI,
}
