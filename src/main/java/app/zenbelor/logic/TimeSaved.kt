package app.zenbelor.logic

/**
 * Time saved by dictating instead of typing. Typing is assumed at 40 wpm; speaking uses the
 * measured duration when there is one.
 */
object TimeSaved {
    /** Typing speed assumed for the comparison. */
    const val TYPING_WPM: Double = 40.0

    /** Speaking rate used to estimate speaking time when no duration was measured. */
    private const val FALLBACK_SPEAKING_WPM: Long = 150

    /** Non-empty pieces of [text] split by the word separator; blank → 0. */
    fun wordCount(text: String): Int =
        text.trim().split(Regex("\\s+")).count { it.isNotEmpty() }

    /** The measured duration, or when none was kept, an estimate from [words] at the fallback rate;
     *  0 when there are no words. */
    fun speakingMs(words: Int, measuredMs: Long): Long {
        if (measuredMs > 0) return measuredMs
        if (words <= 0) return 0L
        return words * 60_000L / FALLBACK_SPEAKING_WPM
    }

    /** Minutes saved by dictating [words] in [speakingMs] instead of typing them; 0 when nothing
     *  was dictated. */
    fun minutes(words: Long, speakingMs: Long): Double {
        if (words <= 0) return 0.0
        val saved = words / TYPING_WPM - speakingMs.coerceAtLeast(0) / 60_000.0
        return saved.coerceAtLeast(0.0)
    }

    /** Compact duration from a number of minutes: "0 min", "0.4 min", "12 min", or whole hours
     *  followed by the remaining minutes. */
    fun formatMinutes(minutes: Double): String = when {
        minutes < 0.05 -> "0 min"
        minutes < 60 -> if (minutes < 10) "%.1f min".format(minutes) else "${minutes.toInt()} min"
        else -> {
            val h = (minutes / 60).toInt()
            val m = (minutes % 60).toInt()
            if (m == 0) "$h h" else "$h h $m min"
        }
    }

    /** Minutes the dictated words would take to type. 0 when nothing was dictated. */
    fun typingMinutes(words: Long): Double {
        if (words <= 0) return 0.0
        return words / TYPING_WPM
    }
}
