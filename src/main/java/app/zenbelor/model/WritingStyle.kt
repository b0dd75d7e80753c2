package app.zenbelor.model

/**
 * How dictated text should be written by the cleanup pass.
 */
enum class WritingStyle(val instruction: String) {
    /**
     * Each instruction is a whole sentence for the cleanup pass. NORMAL is the default.
     */
    NORMAL("Write in standard English: clear sentences and ordinary wording. Not formal, and not casual slang."),
    FORMAL("Write in polite, professional English."),
    INFORMAL("Write in relaxed conversational English and use contractions."),
}
