/*
 * Uploads an audio file as a multipart form to {base}/stt and returns the transcript. Blank model
 * and language settings fall back to defaults, keyterms and the file are appended, and
 * transcriptText rejects web pages, non-JSON replies and blank results.
 */
package app.zenbelor.api

import app.zenbelor.logic.ApiUrls
import app.zenbelor.model.AppSettings
import java.io.File
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import org.json.JSONObject

class GrokSttClient(private val http: OkHttpClient) : TranscriptionClient {

    override suspend fun transcribe(file: File, settings: AppSettings, keyterms: List<String>): String {
        val base = ApiUrls.normalize(settings.sttBaseUrl)
        ApiUrls.requireHttps(base)
        // The raw sttApiKey is checked and sent as is, with no effective-key fallback like the one
        // the cleanup client uses.
        if (settings.sttApiKey.isBlank()) error("Add your API key in Settings.")

        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("model", settings.sttModel.ifBlank { AppSettings.DEFAULT_STT_MODEL })
            .addFormDataPart("format", "true")
            .addFormDataPart("language", settings.sttLanguage.ifBlank { AppSettings.DEFAULT_LANGUAGE })
            .addFormDataPart("filler_words", "false")

        // Each keyterm becomes its own repeated keyterm field, and an empty list adds none.
        for (keyterm in keyterms) {
            builder.addFormDataPart("keyterm", keyterm)
        }

        builder.addFormDataPart(
            "file",
            file.name,
            file.asRequestBody("audio/mp4".toMediaType())
        )

        val request = Request.Builder()
            .url("$base/stt")
            .header("Authorization", "Bearer ${settings.sttApiKey}")
            .post(builder.build())
            .build()

        return transcriptText(http.readBody(request))
    }
}

/** Extract the `text` field of an STT response. Throws [IllegalStateException] if blank. */
fun transcriptText(body: String): String {
    if (looksLikeHtml(body)) {
        error("The transcription URL returned a web page. Check the base URL in Settings.")
    }
    val text = try {
        // optString yields an empty string when text is absent, so such a reply ends in the same
        // error as a blank transcript.
        JSONObject(body).optString("text")
    } catch (e: Exception) {
        error("Unexpected response from the transcription API.")
    }
    val clean = text.trim()
    if (clean.isEmpty()) error("Didn't catch that.")
    return clean
}
