package app.zenbelor.logic

import app.zenbelor.model.Term

/**
 * The personal dictionary's two representations — the mishearing-aware entries for the cleanup
 * prompt, and the flat spelling list for the recognizers.
 */
object DictionaryTerms {
    /** Longest keyterm kept, in characters. */
    const val MAX_CHARS: Int = 50

    /** Hard cap on keyterms. */
    const val MAX_TERMS: Int = 100

    /**
     * Comma- or newline-separated mishearings from a raw text field → trimmed, non-empty,
     * distinct entries.
     */
    fun parseHeardAs(raw: String): List<String> =
        raw.split(',', '\n').map { it.trim() }.filter { it.isNotEmpty() }.distinct()

    /** Trimmed spellings, length-capped per term and count-capped overall. */
    fun keyterms(entries: List<Term>): List<String> {
        val out = mutableSetOf<String>()
        for (entry in entries) {
            val spelling = entry.spelling.trim()
            if (spelling.isEmpty()) continue
            out.add(spelling.take(MAX_CHARS))
            if (out.size == MAX_TERMS) break
        }
        return out.toList()
    }

    /**
     * One line per entry — "- Kubernetes (often heard as: cooper netties)" — for the cloud system
     * prompt's personal-dictionary section. Empty when there is nothing to contribute.
     */
    fun promptBlock(entries: List<Term>): String =
        entries.mapNotNull { entry ->
            val spelling = entry.spelling.trim()
            if (spelling.isEmpty()) return@mapNotNull null
            val heards = entry.heardAs.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
            if (heards.isEmpty()) "- $spelling" else "- $spelling (often heard as: ${heards.joinToString(", ")})"
        }.take(MAX_TERMS).joinToString("\n")

    /** Whisper's initial prompt: bias toward the spellings; 800-char cap. */
    fun whisperPrompt(entries: List<Term>): String {
        val terms = keyterms(entries)
        if (terms.isEmpty()) return ""
        return "Vocabulary: ${terms.joinToString(", ")}".take(800)
    }
}
