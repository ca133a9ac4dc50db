/*
 * Calls ApiClient.send against a ScriptedServer bound to the app's configured base URL, scripting
 * the path "x" with one failing answer and catching the ApiException that follows. Each test feeds
 * a different body shape, status, header or dropped connection: a JSON:API error array, errors
 * keyed by field, a violations list, a plain message or non-JSON text. It then checks how that
 * input lands in the exception's status, code, field errors, messages, network flag and retry
 * hint.
 */
package lat.level.vpn

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import lat.level.vpn.ScriptedServer.Companion.json
import lat.level.vpn.api.ApiClient
import lat.level.vpn.api.ApiException
import lat.level.vpn.auth.TokenStore
import lat.level.vpn.storage.SecureStore
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

/** How ApiClient turns a failed answer into an ApiException. */
@RunWith(AndroidJUnit4::class)
class ApiClientTest {
    /**
     * Read through the application context on every access, so each test sees the App Robolectric
     * created for it.
     */
    private val app: App get() = ApplicationProvider.getApplicationContext()
    private lateinit var server: ScriptedServer
    private lateinit var client: ApiClient

    @Before
    fun start() {
        val url = app.getString(R.string.api_base_url)
        server = ScriptedServer(url)
        // The client gets a TokenStore over the app's SecureStore and an empty trailing lambda, so
        // nothing happens when it calls back.
        client = ApiClient(url, TokenStore(SecureStore(app))) {}
    }

    @After
    fun stop() = server.shutdown()

    /**
     * Scripts "x" with a single response (which then repeats), sends a GET and returns the
     * exception thrown; authorized defaults to false, like a call made without a session.
     */
    private fun failure(response: okhttp3.mockwebserver.MockResponse, authorized: Boolean = false): ApiException {
        server.on("x", response)
        return assertThrows(ApiException::class.java) { runBlocking { client.send("GET", "x", authorized = authorized) } }
    }

    @Test
    fun errorsAsArrayOrObjectKeyedByField() {
        // The first array entry carries both the code and the pointer "email", so it supplies the
        // exception's code and the email field error. The second entry has no source, so it stays
        // a general message and is the only thing messagesExcept(email) returns.
        val array = failure(json("""{"errors":[{"code":"email_taken","detail":"Занят","source":{"pointer":"email"}},{"detail":"Ещё"}]}""", 422))
        assertEquals(422, array.status)
        assertEquals("email_taken", array.code)
        assertEquals(mapOf("email" to "Занят"), array.fieldErrors())
        assertEquals(listOf("Ещё"), array.messagesExcept(setOf("email")))

        // In the keyed form, the "x" entry has only a code and no text, so the test expects only
        // the password entry to be counted.
        val keyed = failure(json("""{"errors":{"password":{"title":"Короткий","source":"password"},"x":{"code":"empty"}}}""", 422))
        assertEquals(mapOf("password" to "Короткий"), keyed.fieldErrors())
        assertEquals(1, keyed.errors.size)
    }

    @Test
    fun violationsAndPlainMessagesAndDefaults() {
        val violations = failure(json("""{"violations":[{"message":"Слишком короткий","propertyPath":"password"}]}""", 422))
        assertEquals(mapOf("password" to "Слишком короткий"), violations.fieldErrors())

        // Without an errors list the top-level message is used; a 404 whose body isn't JSON falls
        // back to a fixed text for that status.
        assertEquals("Сервер занят", failure(json("""{"message":"Сервер занят"}""", 500)).firstMessage)
        assertEquals("Запрашиваемый ресурс не найден.", failure(json("not json", 404)).firstMessage)
    }

    @Test
    fun unauthorizedOnAuthorizedCallIsSessionExpired() {
        val body = json("""{"errors":[{"detail":"Неверный пароль"}]}""", 401)
        // The same 401 body gives two results: on an authorized call its detail is replaced by the
        // session-expired text, and on an unauthorized call the detail passes through.
        assertEquals("Сессия истекла. Войдите снова.", failure(body, authorized = true).firstMessage)
        assertEquals("Неверный пароль", failure(body, authorized = false).firstMessage)
    }

    @Test
    fun connectionLostWhileReadingTheBodyIsANetworkError() {
        // The 64 000-character body is large enough for the socket to drop partway through it;
        // withTimeout makes a hang fail the test after 5 s instead of blocking.
        server.on("x", json("""{"text":"${"x".repeat(64_000)}"}""").setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY))
        val e = assertThrows(ApiException::class.java) { runBlocking { withTimeout(5_000) { client.send("GET", "x") } } }
        assertTrue(e.isNetwork)
    }

    @Test
    fun retryAfterInSecondsOnly() {
        // The header is trimmed and read as whole seconds, so " 30 " gives 30; the HTTP-date form
        // gives null.
        assertEquals(30L, failure(json("{}", 429).setHeader("Retry-After", " 30 ")).retryAfterSeconds)
        assertNull(failure(json("{}", 429).setHeader("Retry-After", "Wed, 21 Oct 2026 07:28:00 GMT")).retryAfterSeconds)
    }
}
