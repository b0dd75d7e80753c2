/*
 * Checks the order and delete of the Room transcript DAO. Also checks that resetting settings
 * restores the defaults but keeps the time-saved totals. Both tests use the application's own
 * container.
 */
package app.zenbelor.data

import androidx.test.core.app.ApplicationProvider
import app.zenbelor.ZenbeLorApp
import app.zenbelor.container
import app.zenbelor.model.AppSettings
import app.zenbelor.model.WritingStyle
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataTest {
    private val container = ApplicationProvider.getApplicationContext<ZenbeLorApp>().container

    @Test
    fun transcriptsComeBackNewestFirstAndDeleteRemovesOne() = runBlocking {
        val dao = container.database.transcripts()
        // The rows are inserted out of time order, so the expected newest-first list can only come
        // from createdAt.
        for ((text, at) in listOf("middle" to 2_000L, "newest" to 3_000L, "oldest" to 1_000L)) {
            dao.insert(TranscriptEntity(text = text, rawText = text, createdAt = at, cleanupSkipped = false, inserted = true))
        }
        val rows = dao.observe().first()
        assertEquals(listOf("newest", "middle", "oldest"), rows.map { it.text })
        // In the newest-first list rows[1] is "middle", so only the two ends remain.
        dao.delete(rows[1].id)
        assertEquals(listOf("newest", "oldest"), dao.observe().first().map { it.text })
    }

    @Test
    fun resetReadsBackTheDefaultsWithEmptyKeys() = runBlocking {
        val settings = container.settings
        // The DataStore outlives earlier tests, so the totals are zeroed first. That makes the
        // final assertion see exactly 30 words and 9_000 ms.
        settings.resetTimeSaved()
        settings.update {
            it.copy(sttApiKey = "stt-key", cleanupApiKey = "chat-key", writingStyle = WritingStyle.FORMAL, cleanupEnabled = false)
        }
        settings.setBubblePosition(10, 20)
        settings.addDictationStats(words = 30, speakingMs = 9_000)
        assertEquals("stt-key", settings.flow.first().sttApiKey)

        settings.reset()

        assertEquals(AppSettings.defaults(), settings.flow.first())
        // reset leaves the totals added before it untouched.
        assertEquals(TimeSavedTotals(30, 9_000), settings.timeSaved.first())
    }
}
