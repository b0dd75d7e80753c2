// A stand-in for the remote speech-to-text and chat-completions APIs, for tests and local runs.
// It is not the real service: an HTTPS server on loopback that serves only the routes the app's
// clients call and computes every answer from the request it receives — the transcript from the
// uploaded stand-in recording (a file that holds text), the cleanup and the mishearings from the
// chat messages.
package app.zenbelor.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.Security
import java.util.concurrent.Executors
import javax.net.ssl.SSLContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONArray
import okio.Buffer
import org.json.JSONObject

/**
 * Answers like the remote APIs under `https://localhost:PORT/v1`: `POST /stt` (SttProtocol.GROK),
 * `POST /audio/transcriptions` (OPENAI), `POST /chat/completions` (cleanup and heard-as
 * suggestions) and `GET /models` (the connection test), each only with the Bearer [key]; other
 * keys get a 401 with a JSON error. Any path outside /v1 answers a 200 web page, as a base URL
 * that points at a web site would.
 *
 * [start] also makes this JVM trust the server's certificate: it points the
 * javax.net.ssl.trustStore properties at a trust store that holds only that certificate. OkHttp
 * reads them when an OkHttpClient is built, so call [start] before the Application (and so its
 * AppContainer) is created, e.g. in a @BeforeClass.
 */
class StubApiServer(val key: String) {
    /** One request as received: the method, the path, the two headers that matter and the body. */
    private class Request(val method: String, val path: String, val auth: String?, val contentType: String?, val body: ByteArray)

    private class Reply(val code: Int, val contentType: String, val body: String)

    // The JDK's own server, on its own threads and the real clock, which Robolectric leaves alone.
    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        val certificates = HandshakeCertificates.Builder().heldCertificate(certificate).build()
        // Robolectric puts Conscrypt first among the security providers for each test, and the JDK's
        // own TLS then fails to initialise: the server takes Conscrypt where it is installed already,
        // else the JDK's TLS, initialised here before Conscrypt comes.
        val tls = Security.getProvider("Conscrypt")?.let { SSLContext.getInstance("TLS", it) } ?: SSLContext.getInstance("TLS")
        tls.init(arrayOf(certificates.keyManager), arrayOf(certificates.trustManager), null)
        tls.createSSLEngine()
        httpsConfigurator = HttpsConfigurator(tls)
        executor = Executors.newCachedThreadPool()
        createContext("/") { exchange -> reply(exchange) }
    }

    /** The base URL to put in the app's settings: `https://localhost:PORT/v1`. */
    val baseUrl: String get() = "https://localhost:${server.address.port}/v1"

    /** Starts listening on localhost and makes OkHttpClients built from now on trust the server. */
    fun start() {
        server.start()
        System.setProperty("javax.net.ssl.trustStore", trustStore.path)
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
    }

    fun shutdown() = server.stop(0)

    private fun reply(exchange: HttpExchange) {
        val request = exchange.run {
            Request(requestMethod, requestURI.rawPath, requestHeaders.getFirst("Authorization"),
                requestHeaders.getFirst("Content-Type"), requestBody.readBytes())
        }
        val reply = answer(request)
        val bytes = reply.body.toByteArray()
        exchange.responseHeaders.set("Content-Type", reply.contentType)
        exchange.sendResponseHeaders(reply.code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun answer(request: Request): Reply {
        val path = request.path
        if (!path.startsWith("/v1/")) return Reply(200, "text/html; charset=utf-8", PAGE)
        if (request.auth != "Bearer $key") return failure(401, "Incorrect API key provided.")
        return try {
            when ("${request.method} ${path.removePrefix("/v1")}") {
                "POST /stt" -> transcription(request) { parts -> parts.filter { it.first == "keyterm" }.map { it.second } }
                "POST /audio/transcriptions" -> transcription(request) { parts ->
                    val prompt = parts.firstOrNull { it.first == "prompt" }?.second.orEmpty()
                    prompt.substringAfter("Vocabulary:", "").split(",").map { it.trim() }
                }
                "POST /chat/completions" -> chat(JSONObject(String(request.body)))
                "GET /models" -> json(JSONObject().put("data", JSONArray(MODELS.map { JSONObject().put("id", it) })))
                else -> failure(404, "Unknown route: ${request.method} $path")
            }
        } catch (e: Exception) {
            failure(400, "Malformed request: ${e.message}")
        }
    }

    /**
     * The uploaded file's text, trimmed, with each word run that equals one of the [terms] (ignoring
     * case and spaces) written in that term's spelling.
     */
    private fun transcription(
        request: Request,
        terms: (List<Pair<String, String>>) -> List<String>,
    ): Reply {
        val boundary = request.contentType?.toMediaTypeOrNull()?.parameter("boundary")
            ?: return failure(400, "Expected a multipart/form-data body.")
        val parts = mutableListOf<Pair<String, String>>()
        MultipartReader(Buffer().write(request.body), boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val name = PART_NAME.find(part.headers["Content-Disposition"].orEmpty())?.groupValues?.get(1)
                parts += name.orEmpty() to part.body.readUtf8()
            }
        }
        val file = parts.firstOrNull { it.first == "file" } ?: return failure(400, "No file uploaded.")
        var text = file.second.trim()
        for (term in terms(parts).map { it.trim() }.filter { it.isNotEmpty() }) {
            val run = term.filterNot { it.isWhitespace() }.map { Regex.escape(it.toString()) }
                .joinToString("\\s*", "(?<!\\w)", "(?!\\w)")
            text = Regex(run, RegexOption.IGNORE_CASE).replace(text, Regex.escapeReplacement(term))
        }
        return json(JSONObject().put("text", text))
    }

    /** Heard-as suggestions when the system prompt asks for mishearings, else the cleanup. */
    private fun chat(body: JSONObject): Reply {
        val messages = body.getJSONArray("messages")
        fun content(role: String): String = (0 until messages.length()).map { messages.getJSONObject(it) }
            .firstOrNull { it.optString("role") == role }?.optString("content").orEmpty()
        val system = content("system")
        val user = content("user")
        val reply = if (system.startsWith("You list likely speech-recognition mishearings")) {
            mishearings(user.substringAfter("Term:").trim()).joinToString(", ")
        } else {
            cleanup(system, user)
        }
        val message = JSONObject().put("role", "assistant").put("content", reply)
        return json(JSONObject().put("choices", JSONArray().put(JSONObject().put("index", 0).put("message", message))))
    }

    /** The lowercase term split in two (or joined, if it has spaces) and letter-sound swaps; at most 6. */
    private fun mishearings(term: String): List<String> {
        val lower = term.lowercase()
        val joined = lower.filterNot { it.isWhitespace() }
        val candidates = mutableListOf<String>()
        if (joined != lower) {
            candidates += joined
        } else if (lower.length >= 4) {
            val at = (lower.length / 2 until lower.length - 1)
                .firstOrNull { lower[it] !in VOWELS && lower[it + 1] in VOWELS } ?: (lower.length / 2)
            candidates += lower.substring(0, at) + " " + lower.substring(at)
        }
        for ((from, to) in SWAPS) if (from in lower) candidates += lower.replace(from, to)
        return candidates.distinct().filter { it.isNotBlank() && !it.equals(term, ignoreCase = true) }.take(6)
    }

    /**
     * The transcript after "Transcript:" with the personal dictionary applied (each heard-as phrase
     * and the spelling itself, ignoring case, become the spelling), the system prompt's filler words dropped, spaces
     * collapsed, the first letter capitalised and a period added when there is no end punctuation.
     */
    private fun cleanup(system: String, user: String): String {
        var text = user.substringAfter("Transcript:\n")
        val dictionary = if (user.startsWith(DICTIONARY)) {
            user.removePrefix(DICTIONARY).substringBefore("\n\nTranscript:\n")
        } else {
            ""
        }
        val heardAs = dictionary.lines().mapNotNull { ENTRY.matchEntire(it) }
            .flatMap { m -> (m.groupValues[2].split(", ") + m.groupValues[1]).map { it.trim() to m.groupValues[1] } }
            .filter { it.first.isNotEmpty() }
            .sortedByDescending { it.first.length }
        for ((heard, spelling) in heardAs) {
            text = Regex("(?<!\\w)${Regex.escape(heard)}(?!\\w)", RegexOption.IGNORE_CASE)
                .replace(text, Regex.escapeReplacement(spelling))
        }
        // "such as um, uh, er, ah, and hmm, and filler phrases ...": the list ends at its "and" item.
        val items = system.lines().firstOrNull { "filler" in it && "such as " in it }.orEmpty()
            .substringAfter("such as ").split(", ")
        val last = items.indexOfFirst { it.startsWith("and ") }
        val fillers = (if (last < 0) items else items.take(last + 1)).map { it.removePrefix("and ").trim() }
        for (filler in fillers.filter { it.isNotEmpty() }) {
            text = Regex("(?<!\\w)${Regex.escape(filler)}(?!\\w),?", RegexOption.IGNORE_CASE).replace(text, "")
        }
        text = text.replace(Regex("\\s+"), " ").replace(Regex(" (?=[,.!?;:])"), "").trim().trimStart(',', ' ')
        if (text.isEmpty()) return ""
        text = text.replaceFirstChar { it.uppercase() }
        return if (text.last() in ".!?") text else "$text."
    }

    private fun json(body: JSONObject, code: Int = 200) = Reply(code, "application/json", body.toString())

    private fun failure(code: Int, message: String): Reply =
        json(JSONObject().put("error", JSONObject().put("message", message)), code)

    private companion object {
        const val PASSWORD = "stub-api"
        const val DICTIONARY = "Personal dictionary:\n"
        const val VOWELS = "aeiouy"
        const val PAGE = "<!DOCTYPE html>\n<html><head><title>Welcome</title></head>" +
            "<body><h1>Welcome</h1><p>This is a web site, not an API.</p></body></html>\n"

        /** The default models of the app's clients, which this server answers for (as it does any other). */
        val MODELS = listOf("grok-voice-transcribe-2.0", "whisper-1", "grok-4.20-0309-non-reasoning")
        val SWAPS = listOf("ph" to "f", "ck" to "k", "c" to "k", "k" to "c", "x" to "ks", "z" to "s", "s" to "z", "th" to "d")
        val PART_NAME = Regex("(?:^|;)\\s*name=\"([^\"]*)\"")
        val ENTRY = Regex("- (.+?)(?: \\(often heard as: (.*)\\))?")

        /** One certificate per JVM, so a trust store written for one server stays valid for the next. */
        val certificate: HeldCertificate by lazy {
            HeldCertificate.Builder().commonName("localhost").addSubjectAlternativeName("localhost").build()
        }
        val trustStore: File by lazy {
            val store = KeyStore.getInstance("PKCS12").apply {
                load(null, null)
                setCertificateEntry("stub-api", certificate.certificate)
            }
            File.createTempFile("stub-api", ".p12").apply {
                deleteOnExit()
                outputStream().use { store.store(it, PASSWORD.toCharArray()) }
            }
        }
    }
}
