package app.zenbelor.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Executes [request], returning the response body on success. On a non-2xx
 * status, maps the body to a readable [ApiException] message instead of dumping
 * raw text (or an HTML page) to the user.
 */
suspend fun OkHttpClient.readBody(request: Request): String = withContext(Dispatchers.IO) {
    // use() closes the response on both the success and the error path.
    newCall(request).execute().use { response ->
        val body = response.body?.string().orEmpty()
        // The body is read before the status check so that error responses can still be described.
        if (!response.isSuccessful) {
            throw ApiException(response.code, errorDetail(response.code, body, response.message))
        }
        body
    }
}

/** True when [body] looks like an HTML document rather than an API response. */
fun looksLikeHtml(body: String): Boolean {
    // Leading whitespace is skipped so pages that start with blank lines still match.
    val trimmed = body.trimStart()
    return trimmed.startsWith("<!DOCTYPE", ignoreCase = true) ||
        trimmed.startsWith("<html", ignoreCase = true)
}

/** A short, human-readable description of an error response body. */
fun errorDetail(status: Int, body: String, fallback: String): String {
    if (looksLikeHtml(body)) {
        return "The API URL returned a web page (HTTP $status). Check the base URL in Settings."
    }
    // Whitespace runs collapse to single spaces and the text is capped at 240 characters, so a
    // multi-line JSON error becomes one short line.
    val collapsed = body.replace(Regex("\\s+"), " ").trim().take(240)
    // Falls back to the status message, then to "HTTP <status>".
    return collapsed.ifBlank { fallback.ifBlank { "HTTP $status" } }
}
