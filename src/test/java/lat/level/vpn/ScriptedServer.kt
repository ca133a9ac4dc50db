/*
 * Stands in for the API at the app's base URL using MockWebServer. Tests register a queue of
 * responses per path with on; the dispatcher strips the API prefix, records each request and
 * answers from that path's queue, or with 404 when the path has none. The queue is shared between
 * the test thread and the server's threads, so both sides lock it. The companion builds JSON
 * responses, including error bodies and VPN access grants.
 */
package lat.level.vpn

import java.net.InetAddress
import java.util.concurrent.ConcurrentLinkedQueue
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/** Answers each path with the responses scripted for it, in order (the last one repeats); 404 elsewhere. */
class ScriptedServer(baseUrl: String) {
    private val server = MockWebServer()
    /**
     * Guarded by synchronized on itself, because dispatch runs on MockWebServer's threads while
     * tests call on.
     */
    private val scripts = mutableMapOf<String, ArrayDeque<MockResponse>>()
    /** Requests as "METHOD path body". */
    val requests = ConcurrentLinkedQueue<String>()

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = synchronized(scripts) {
                // Removing the /api/v1/ prefix lets scripts use keys like "payment/p1".
                val path = request.requestUrl!!.encodedPath.removePrefix("/api/v1/")
                // Reading the body consumes it; the recorded line lets tests count requests by a
                // method-and-path prefix.
                requests += "${request.method} $path ${request.body.readUtf8()}"
                val queue = scripts[path] ?: return MockResponse().setResponseCode(404)
                // With more than one response left, the first is taken off; the last is never
                // removed, so it answers every later request.
                if (queue.size > 1) queue.removeFirst() else queue.first()
            }
        }
        val url = baseUrl.toHttpUrl()
        // Binds to the host and port of the base URL, so the app's configured address reaches this
        // server.
        server.start(InetAddress.getByName(url.host), url.port)
    }

    fun on(path: String, vararg responses: MockResponse) = synchronized(scripts) {
        // Replaces any earlier script for the path.
        scripts[path] = ArrayDeque(responses.toList())
    }

    fun shutdown() = server.shutdown()

    companion object {
        fun json(body: String, code: Int = 200) = MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body)

        fun error(code: Int, errorCode: String, detail: String = errorCode) =
            json("""{"errors":[{"code":"$errorCode","detail":"$detail"}]}""", code)

        const val LOGIN = """{"token":"t1","refreshToken":"r1","user":{"id":1,"email":"me@example.com"}}"""

        // The defaults give a far-off expiry and renewal time, so no renewal is due on its own;
        // config goes into the body as a JSON string.
        fun access(country: String, node: String, expiresAt: String = "2100-01-01T00:00:00Z", renewAfter: String = "2099-01-01T00:00:00Z", config: String = "{}") =
            json("""{"credentialId":"c-$node","country":"$country","nodeName":"$node","expiresAt":"$expiresAt","renewAfter":"$renewAfter","config":"$config"}""")
    }
}
