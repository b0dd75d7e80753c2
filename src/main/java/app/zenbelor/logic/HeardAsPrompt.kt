package app.zenbelor.logic

/**
 * The meta-task behind heard-as suggestions: instead of typing every mis-recognition of a word,
 * ask the picked model which ones recognizers would most likely produce.
 */
object HeardAsPrompt {
    /** The system prompt for a mis-recognition prediction request. */
    fun system(): String = """
        You list likely speech-recognition mishearings of one term.
        Rules:
        - Output only the mishearings, separated by commas.
        - No label, no numbering, no quotes, and no preamble.
        - Do not repeat the correct spelling.
        - At most 6 phrases.
    """.trimIndent()

    /** The user turn for a spelling. */
    fun user(spelling: String): String = "Term: $spelling"
}
