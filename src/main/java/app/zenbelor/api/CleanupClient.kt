/*
 * Sends text to a chat-completions endpoint and turns the reply into plain text. Both calls
 * normalize the base URL, check it for HTTPS, require a non-blank key and post a JSON body with
 * the model, temperature 0 and a system plus user message to {base}/chat/completions with a bearer
 * token. clean uses the writing-style prompts and the term list, and suggestMishearings uses the
 * heard-as prompts. Both read choices[0].message.content and pass it through unwrapModelText.
 */
package app.zenbelor.api

import app.zenbelor.logic.ApiUrls
import app.zenbelor.logic.CleanupPrompt
import app.zenbelor.logic.HeardAsPrompt
import app.zenbelor.model.AppSettings
import app.zenbelor.model.Term
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class CleanupClient(private val http: OkHttpClient) {

    suspend fun clean(raw: String, terms: List<Term>, settings: AppSettings): String {
        val base = ApiUrls.normalize(settings.effectiveCleanupBaseUrl)
        ApiUrls.requireHttps(base)
        val key = settings.effectiveCleanupApiKey
        // A blank key fails with IllegalStateException before any request is built, so nothing is
        // sent.
        if (key.isBlank()) error("Add your API key in Settings.")

        // A blank model setting falls back to the default model, and temperature 0 asks for the
        // least varied output.
        val body = JSONObject()
            .put("model", settings.cleanupModel.ifBlank { AppSettings.DEFAULT_CLEANUP_MODEL })
            .put("temperature", 0)
            .put(
                "messages",
                JSONArray()
                    .put(message("system", CleanupPrompt.system(settings.writingStyle, settings.cleanupInstructions)))
                    .put(message("user", CleanupPrompt.user(raw, terms)))
            )

        val request = Request.Builder()
            .url("$base/chat/completions")
            .header("Authorization", "Bearer $key")
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .build()

        // Unlike suggestMishearings, failures of the request itself propagate unchanged here, and
        // chatText only turns failures in parsing the body into its own error.
        return chatText(http.readBody(request))
    }

    /**
     * Asks the cleanup model for likely mishearings of [spelling] and returns the unwrapped model text.
     * Any failure of the request or of parsing the response is reported as an unexpected response.
     */
    suspend fun suggestMishearings(spelling: String, settings: AppSettings): String {
        val base = ApiUrls.normalize(settings.effectiveCleanupBaseUrl)
        ApiUrls.requireHttps(base)
        val key = settings.effectiveCleanupApiKey
        if (key.isBlank()) error("Add your API key in Settings.")

        val body = JSONObject()
            .put("model", settings.cleanupModel.ifBlank { AppSettings.DEFAULT_CLEANUP_MODEL })
            .put("temperature", 0)
            .put(
                "messages",
                JSONArray()
                    .put(message("system", HeardAsPrompt.system()))
                    .put(message("user", HeardAsPrompt.user(spelling)))
            )

        val request = Request.Builder()
            .url("$base/chat/completions")
            .header("Authorization", "Bearer $key")
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .build()

        val content = try {
            JSONObject(http.readBody(request))
                .getJSONArray("choices")
                .getJSONObject(0)
                .getJSONObject("message")
                .getString("content")
        } catch (e: Exception) {
            error("Unexpected response from the cleanup API.")
        }
        // An empty result is returned as is here, whereas chatText rejects it.
        return unwrapModelText(content)
    }

    private fun message(role: String, content: String): JSONObject =
        JSONObject().put("role", role).put("content", content)
}

/** Extract the assistant text, stripping a ``` fence or wrapping quotes. Throws if empty. */
fun chatText(body: String): String {
    // A non-JSON body, a missing key, a wrong type or an empty choices array all surface as one
    // IllegalStateException with a fixed message.
    val content = try {
        JSONObject(body)
            .getJSONArray("choices")
            .getJSONObject(0)
            .getJSONObject("message")
            .getString("content")
    } catch (e: Exception) {
        error("Unexpected response from the cleanup API.")
    }
    val out = unwrapModelText(content)
    if (out.isEmpty()) error("Cleanup returned empty text.")
    return out
}

/**
 * Trims the text, then strips one leading fence with an optional text or markdown tag, a closing
 * fence if present, and one pair of surrounding double quotes. For example, ```text\nhello```
 * becomes hello, and "hi" becomes hi.
 */
fun unwrapModelText(content: String): String {
    var c = content.trim()
    if (c.startsWith("```")) {
        c = c.removePrefix("```").removePrefix("text").removePrefix("markdown").removePrefix("\n")
        c = if (c.endsWith("```")) c.removeSuffix("```") else c
        c = c.trim()
    }
    // The length check stops a lone quote, which both starts and ends with a quote, from being cut
    // with an invalid substring range.
    if (c.length >= 2 && c.startsWith("\"") && c.endsWith("\"")) {
        c = c.substring(1, c.length - 1).trim()
    }
    return c
}
