package app.zenbelor.logic

/**
 * Strips an editorial label that a chat model put in front of the edited text ("Note: ..."),
 * and never one the speaker said.
 */
object CleanupText {
    // An editorial label at the very start, optionally adornment-wrapped: `Note:`, `**Corrected**`,
    // `Here's the message:`, `The cleaned notes:`, or a bare `Note` line.
    private val leadingLabel = Regex(
        "(?i)^(?:#+\\s*)?" +
            "(?:here(?:'s| is)\\s+)?" +
            "(?:the\\s+|your\\s+|a\\s+)?" +
            "(?:cleaned\\s+|final\\s+|corrected\\s+)?" +
            "[\"'“”*]*" +
            "(notes|note|transcription|transcript|corrected|correction|message|output|result)" +
            "[\"'“”*]*" +
            "(?:\\s*[:.\\u2013\\u2014\\-]\\s*|\\s*\\n+\\s*|\\s+)?",
    )

    /**
     * [cleaned] trimmed of a leading editorial label, or just [cleaned] trimmed when no label can
     * be removed. A label the speaker actually dictated (found in [raw]) stays; only a label the
     * model added is removed.
     */
    fun withoutLabel(cleaned: String, raw: String): String {
        val original = cleaned.trim()
        var text = peel(original)
        val spoken = raw.trim()
        var stripped = false
        // Stacked labels ("Here's the corrected note:") peel one layer at a time, bounded.
        repeat(3) {
            val match = leadingLabel.find(text) ?: return if (stripped) text else original
            val label = match.groupValues[1]
            if (spoken.containsWord(label)) return if (stripped) text else original
            text = peel(text.substring(match.range.last + 1).trim())
                .ifEmpty { return if (stripped) text else original }
            stripped = true
        }
        return text
    }

    private fun String.containsWord(word: String): Boolean =
        Regex("\\b" + Regex.escape(word) + "\\b", RegexOption.IGNORE_CASE).containsMatchIn(this)

    private fun peel(text: String): String {
        var result = text.trim()
        if (result.length >= 2) {
            val first = result.first()
            val last = result.last()
            if ((first == '"' && last == '"') ||
                (first == '\'' && last == '\'') ||
                (first == '“' && last == '”') ||
                (first == '‘' && last == '’')
            ) {
                result = result.substring(1, result.length - 1).trim()
            } else if (result.startsWith("**") && result.endsWith("**") && result.length >= 4) {
                result = result.substring(2, result.length - 2).trim()
            }
        }
        return result
    }
}
