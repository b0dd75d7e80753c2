/*
 * Checks a base URL and key with an authenticated GET to {base}/models and reports the outcome as
 * a short message instead of throwing.
 */
package app.zenbelor.api

import app.zenbelor.logic.ApiUrls
import okhttp3.OkHttpClient
import okhttp3.Request

class ConnectionTester(private val http: OkHttpClient) {

    /** Hits `{baseUrl}/models` with the key. Returns a short status string. */
    suspend fun test(baseUrl: String, apiKey: String): String {
        val base = ApiUrls.normalize(baseUrl)
        if (apiKey.isBlank()) return "Add an API key first."
        return try {
            ApiUrls.requireHttps(base)
            val request = Request.Builder()
                .url("$base/models")
                .header("Authorization", "Bearer $apiKey")
                .get()
                .build()
            http.readBody(request)
            "Connected"
        } catch (e: ApiException) {
            "HTTP ${e.status}: ${e.message}"
        } catch (e: Exception) {
            // Normalizing runs outside the try, so only failures from the HTTPS check onward
            // become messages, and an exception with no message gets the generic text.
            e.message ?: "Could not connect."
        }
    }
}
