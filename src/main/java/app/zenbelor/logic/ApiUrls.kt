package app.zenbelor.logic

import java.net.URI
import java.util.Locale

/**
 * A base API URL. Only https URLs are accepted.
 */
object ApiUrls {
    /** The public OpenRouter API base. */
    const val OPENROUTER_BASE: String = "https://openrouter.ai/api/v1"

    /**
     * The OpenRouter base for an OpenRouter URL; any other URL (blank, bare scheme, garbage
     * included) is returned trimmed but otherwise untouched.
     */
    fun normalize(url: String): String {
        val trimmed = url.trim()
        return openRouterBase(trimmed) ?: trimmed
    }

    /** Whether [url] points at OpenRouter, so callers can send its optional attribution headers. */
    fun isOpenRouter(url: String): Boolean =
        openRouterBase(url.trim()) != null

    /** Throws when [url] does not start with https://. */
    fun requireHttps(url: String) {
        require(url.startsWith("https://")) { "Use an https:// API URL." }
    }

    /** The OpenRouter API base, or null when [url] is not OpenRouter. A blank or hostless URL
     *  parses but has no host. */
    private fun openRouterBase(url: String): String? {
        val host = runCatching { URI(url) }.getOrNull()?.host?.lowercase(Locale.ROOT) ?: return null
        return if (host == "openrouter.ai" || host == "www.openrouter.ai") OPENROUTER_BASE else null
    }
}
