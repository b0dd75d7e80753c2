package app.zenbelor.api

import app.zenbelor.logic.ApiUrls
import app.zenbelor.logic.DictionaryTerms
import app.zenbelor.model.AppSettings
import app.zenbelor.model.Term
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import java.io.File

/**
 * Speech-to-text via `POST {base}/audio/transcriptions` with `Authorization:
 * Bearer` auth, a multipart `file`, and a `model` (+ optional `language` and
 * `prompt`) form fields. The `prompt` field is built from the keyterms when
 * that yields a non-empty prompt.
 */
class OpenAiTranscriptionClient(private val http: OkHttpClient) : TranscriptionClient {

    override suspend fun transcribe(file: File, settings: AppSettings, keyterms: List<String>): String {
        val base = ApiUrls.normalize(settings.sttBaseUrl)
        ApiUrls.requireHttps(base)
        // A blank key fails here, before any network call is made.
        if (settings.sttApiKey.isBlank()) error("Add your API key in Settings.")

        // Keyterms are wrapped as Term only to reuse the dictionary prompt builder; an empty
        // result sends no prompt field.
        val keytermPrompt = DictionaryTerms.whisperPrompt(keyterms.map { Term(it) })

        val multipart = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("model", settings.sttModel.ifBlank { "whisper-1" })
        val language = settings.sttLanguage.trim()
        if (language.isNotEmpty()) multipart.addFormDataPart("language", language)
        if (keytermPrompt.isNotEmpty()) multipart.addFormDataPart("prompt", keytermPrompt)
        // The file is always labelled audio/mp4, matching the MPEG-4 container that Recorder
        // writes.
        multipart.addFormDataPart("file", file.name, file.asRequestBody("audio/mp4".toMediaType()))

        val request = Request.Builder()
            .url("$base/audio/transcriptions")
            .header("Authorization", "Bearer ${settings.sttApiKey}")
            .post(multipart.build())
            .build()

        // A non-2xx status throws ApiException here, so transcriptText only sees successful
        // bodies.
        val body = http.readBody(request)
        return transcriptText(body)
    }
}
