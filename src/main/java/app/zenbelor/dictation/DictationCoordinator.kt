/*
 * Runs one recorded clip through transcription, optional cleanup, delivery and storage. process
 * reads the current settings and dictionary terms, sends the audio with the derived keyterms to
 * the transcription client, then optionally cleans the result. The final text is copied to the
 * clipboard and handed to the accessibility service on the main thread. Afterwards running stats
 * are updated and a transcript row is saved.
 */
package app.zenbelor.dictation

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import app.zenbelor.a11y.ZenbeLorAccessibilityService
import app.zenbelor.api.CleanupClient
import app.zenbelor.api.TranscriptionClient
import app.zenbelor.data.AppDatabase
import app.zenbelor.data.SettingsRepository
import app.zenbelor.data.TranscriptEntity
import app.zenbelor.logic.CleanupText
import app.zenbelor.logic.DictionaryTerms
import app.zenbelor.logic.TimeSaved
import app.zenbelor.model.DictationOutcome
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

class DictationCoordinator(
    private val context: Context,
    private val database: AppDatabase,
    private val settingsRepository: SettingsRepository,
    private val transcription: TranscriptionClient,
    private val cleanup: CleanupClient,
) {
    suspend fun process(file: File, durationMs: Long): DictationOutcome {
        // Fails with IllegalStateException before any network call if the file is missing or has
        // zero bytes.
        check(file.exists() && file.length() > 0L) { "Recording was empty." }
        val settings = settingsRepository.flow.first()
        val terms = database.dictionary().all().map { it.toTerm() }
        val keyterms = DictionaryTerms.keyterms(terms)

        val raw = transcription.transcribe(file, settings, keyterms).trim()
        // A whitespace-only transcript is empty after trim and ends the run here, so nothing is
        // copied, inserted or saved.
        if (raw.isEmpty()) error("Didn't catch that.")

        var cleanupSkipped = false
        var finalText = raw
        if (settings.cleanupEnabled) {
            // Falls back to the raw transcript if cleanup fails.
            try {
                val cleaned = cleanup.clean(raw, terms, settings)
                // If the text left after withoutLabel is blank, raw is used, yet cleanupSkipped
                // stays false because no exception was thrown.
                finalText = CleanupText.withoutLabel(cleaned, raw).ifBlank { raw }
            } catch (e: Exception) {
                finalText = raw
                cleanupSkipped = true
            }
        }

        // The clipboard copy happens whether or not insertion later succeeds.
        withContext(Dispatchers.Main) {
            context.getSystemService(ClipboardManager::class.java)
                .setPrimaryClip(ClipData.newPlainText("ZenbeLor", finalText))
        }
        val inserted = withContext(Dispatchers.Main) {
            ZenbeLorAccessibilityService.insert(finalText)
        }

        // Stats count words in the final text, so cleanup edits change the numbers recorded.
        val words = TimeSaved.wordCount(finalText)
        settingsRepository.addDictationStats(words, TimeSaved.speakingMs(words, durationMs))
        database.transcripts().insert(
            TranscriptEntity(
                text = finalText,
                rawText = raw,
                createdAt = System.currentTimeMillis(),
                cleanupSkipped = cleanupSkipped,
                inserted = inserted,
            ),
        )
        return DictationOutcome(finalText, inserted, cleanupSkipped)
    }
}
