/*
 * Unit tests of the pure helpers in the logic package. They cover word counts, minute formatting,
 * time saved, heard-as suggestion merging, label stripping and text splicing.
 */
package app.zenbelor.logic

import org.junit.Assert.assertEquals
import org.junit.Test

class LogicTest {
    @Test
    fun wordCountCountsWords() {
        assertEquals(2, TimeSaved.wordCount("hello world"))
        assertEquals(3, TimeSaved.wordCount("  one\ttwo\n three "))
        assertEquals(0, TimeSaved.wordCount("   "))
    }

    @Test
    fun formatMinutesGivesHoursThenMinutes() {
        // Below a minute, 0.01 shows as "0 min" while 0.4 keeps its decimal. Above ten, 12.7 is
        // cut to 12, not rounded to 13.
        assertEquals("0 min", TimeSaved.formatMinutes(0.01))
        assertEquals("0.4 min", TimeSaved.formatMinutes(0.4))
        assertEquals("12 min", TimeSaved.formatMinutes(12.7))
        assertEquals("1 h 30 min", TimeSaved.formatMinutes(90.0))
        assertEquals("2 h", TimeSaved.formatMinutes(120.0))
    }

    @Test
    fun minutesSavedAreTypingTimeLessSpeakingTime() {
        // 80 words take 2 minutes to type, less 0.5 minutes spoken, which gives 1.5. Ten minutes
        // spoken for 10 words is floored at 0.
        assertEquals(1.5, TimeSaved.minutes(words = 80, speakingMs = 30_000), 1e-9)
        assertEquals(0.0, TimeSaved.minutes(words = 10, speakingMs = 600_000), 1e-9)
        // With no measured time, 60 words give 24_000 ms, which is a pace of 150 words per minute.
        assertEquals(24_000L, TimeSaved.speakingMs(words = 60, measuredMs = 0))
    }

    @Test
    fun suggestionsLoseListNumbersAndSkipWhatIsTaken() {
        assertEquals(
            "cooper netties, kuber nettis, cube meta",
            HeardAsSuggestions.merge("cooper netties", "1. cooper netties, 2) kuber nettis\n- cube meta\n3. Kubernetes", "Kubernetes"),
        )
    }

    @Test
    fun labelIsStrippedOnlyWhenTheSpeakerDidNotSayIt() {
        assertEquals("Buy milk.", CleanupText.withoutLabel("Note: Buy milk.", "buy milk"))
        assertEquals("Note: Buy milk.", CleanupText.withoutLabel("Note: Buy milk.", "note buy milk"))
        assertEquals("Buy a notebook.", CleanupText.withoutLabel("Note: Buy a notebook.", "buy a notebook"))
    }

    @Test
    fun spliceReplacesTheSelectionWithSpaces() {
        assertEquals("hello big world", TextSplice.splice("hello world", 6, 6, "big"))
        assertEquals("hello there", TextSplice.splice("hello world", 6, 11, "there"))
        // Negative selection bounds append the text after a space.
        assertEquals("hello world", TextSplice.splice("hello", -1, -1, "world"))
    }
}
