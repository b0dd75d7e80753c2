/*
 * Chooses a transcription backend for each call, either the OpenAI-style client or the Grok
 * client, both built once over the same HTTP client, and forwards the arguments unchanged.
 */
package app.zenbelor.api

import app.zenbelor.logic.ApiUrls
import app.zenbelor.model.AppSettings
import app.zenbelor.model.SttProtocol
import okhttp3.OkHttpClient
import java.io.File

class TranscriptionRouter(http: OkHttpClient) : TranscriptionClient {
    private val openAi = OpenAiTranscriptionClient(http)
    private val grok = GrokSttClient(http)

    override suspend fun transcribe(file: File, settings: AppSettings, keyterms: List<String>): String {
        // Grok is used only when the protocol is not OPENAI and the base URL is not OpenRouter; an
        // OpenRouter URL always goes to the OpenAI-style client.
        val client = if (
            settings.sttProtocol != SttProtocol.OPENAI &&
            !ApiUrls.isOpenRouter(settings.sttBaseUrl)
        ) {
            grok
        } else {
            openAi
        }
        return client.transcribe(file, settings, keyterms)
    }
}
