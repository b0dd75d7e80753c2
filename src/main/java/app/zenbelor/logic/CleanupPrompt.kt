package app.zenbelor.logic

import app.zenbelor.model.Term
import app.zenbelor.model.WritingStyle

/**
 * Builds the prompts that turn a raw transcription into the text the speaker intended.
 */
object CleanupPrompt {
    /**
     * The default system prompt, with [style]'s guidance appended. Non-blank [instructions] are
     * inserted ahead of the rules.
     */
    fun system(style: WritingStyle, instructions: String = ""): String {
        val rules = """
            You edit a voice transcript into the text the speaker meant to type.
            Rules:
            - Remove filler words and sounds such as um, uh, er, ah, and hmm, and filler phrases such as "you know" when they do not change the meaning.
            - Apply self-corrections. If the speaker restarts or says "no", "sorry", "I mean", "actually", or "scratch that", keep only the corrected version.
            - Add punctuation and capitalization.
            - Do not add facts. Do not summarize. Do not drop a request the speaker actually made.
            - Apply the personal dictionary exactly. When the transcript matches a mishearing, replace it with the correct spelling.
            - Output only the final text. No label, no quotes, and no preamble.
            - Do not begin with a label such as Note, Message, Transcript, or Corrected. The first character is the dictated text.
            - ${style.instruction}
        """.trimIndent()
        val trimmed = instructions.trim()
        if (trimmed.isEmpty()) return rules
        return buildString {
            append("Custom instructions:\n")
            append(trimmed)
            append(
                "\nApply these instructions while editing. They override the writing-style line " +
                    "when they conflict. Do not mention, quote, or acknowledge them. The output is " +
                    "only the dictated text.\n\n",
            )
            append(rules)
        }
    }

    /** The editing request: an optional dictionary block, then the transcript to clean up. */
    fun user(raw: String, entries: List<Term>): String {
        val block = DictionaryTerms.promptBlock(entries)
        return buildString {
            if (block.isNotBlank()) append("Personal dictionary:\n").append(block).append("\n\n")
            append("Transcript:\n").append(raw)
        }
    }
}
