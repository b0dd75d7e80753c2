package app.zenbelor.logic

import java.util.Locale

/**
 * Turns a model's raw mishearing response into clean "Heard as" entries: the correct spelling
 * itself and anything already entered never sneak back in, and the cap keeps the field
 * reviewable rather than a wall of guesses.
 */
object HeardAsSuggestions {
    private const val MAX_SUGGESTIONS = 6

    /**
     * [modelText] (raw comma/newline separated reply) → the suggestions worth offering: trimmed,
     * at most 6, distinct ignoring case, excluding the correct [spelling] (any case) and anything
     * in [existing].
     */
    fun parse(modelText: String, spelling: String, existing: List<String>): List<String> {
        val correct = spelling.trim()
        val taken = existing.map { it.trim() }.filter { it.isNotEmpty() }
        return DictionaryTerms.parseHeardAs(modelText)
            .map { it.trim().replace(numbering, "").trim() }
            .filter { it.isNotEmpty() && it.length <= DictionaryTerms.MAX_CHARS }
            .filterNot { it.equals(correct, ignoreCase = true) }
            .filter { candidate -> taken.none { it.equals(candidate, ignoreCase = true) } }
            .distinctBy { it.lowercase(Locale.ROOT) }
            .take(MAX_SUGGESTIONS)
    }

    /** Add flow: parse the model reply into [existingRaw]'s comma-separated text, skipping
     *  anything already listed. The field shape in, the field shape out. */
    fun merge(existingRaw: String, modelText: String, spelling: String): String {
        val existing = DictionaryTerms.parseHeardAs(existingRaw)
        val added = parse(modelText, spelling, existing)
        return (existing + added).joinToString(", ")
    }

    private val numbering = Regex("^(?:\\d+[.)]|[-*•])\\s*")
}
