/*
 * Converts a recorded audio file to text using the given settings and keyterms.
 */
package app.zenbelor.api

import app.zenbelor.model.AppSettings
import java.io.File

interface TranscriptionClient {
    suspend fun transcribe(file: File, settings: AppSettings, keyterms: List<String>): String
}
