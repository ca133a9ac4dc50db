/*
 * Drives the app's real wiring against a ScriptedServer. Each test scripts responses per endpoint
 * with server.on, calls app.access.obtain(), then checks the recorded requests and repository
 * state. Before each test a keystore stub is installed and a scripted login is performed, so every
 * test starts signed in; the server is shut down afterwards. The tests fix the rule that one
 * revoked device, spent challenge, unknown country or missing default country is recovered from
 * inside a single obtain call. The first two also show that a repeated refusal surfaces as
 * ApiException.
 */
package lat.level.vpn

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import lat.level.vpn.ScriptedServer.Companion.LOGIN
import lat.level.vpn.ScriptedServer.Companion.access
import lat.level.vpn.ScriptedServer.Companion.error
import lat.level.vpn.ScriptedServer.Companion.json
import lat.level.vpn.api.ApiException
import lat.level.vpn.stubs.AndroidKeyStoreStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

/** AccessRepository's recovery from refusals, as the app wires it. */
@RunWith(AndroidJUnit4::class)
class AccessRepositoryTest {
    private val app: App get() = ApplicationProvider.getApplicationContext()
    private lateinit var server: ScriptedServer

    @Before
    fun signIn() {
        AndroidKeyStoreStub.install()
        server = ScriptedServer(app.getString(R.string.api_base_url))
        server.on("login", json(LOGIN))
        runBlocking { app.auth.login("me@example.com", "password") }
    }

    @After
    fun stop() = server.shutdown()

    /**
     * Keeps only access requests, in the order sent, so an index picks the first attempt or the
     * retry.
     */
    private fun accessCalls() = server.requests.filter { it.startsWith("POST vpnAccess") }

    @Test
    fun rejectedDeviceReRegistersOnceOnly() {
        // First obtain: the challenge for d1 is refused and the device re-registers as d2. The
        // retry gets nonce n1, and access is requested exactly once, with d2.
        server.on("deviceRegistration", json("""{"id":"d1"}"""), json("""{"id":"d2"}"""), json("""{"id":"d3"}"""))
        server.on("deviceChallenge", error(403, "device_revoked"), json("""{"nonce":"n1"}"""), error(403, "device_revoked"))
        server.on("vpnAccess", access("de", "de-1"))
        val credential = runBlocking { app.access.obtain() }
        assertEquals("de-1", credential.nodeName)
        assertTrue(accessCalls().single().contains("\"id\":\"d2\""))

        // a second refusal in one attempt is not absorbed
        val e = assertThrows(ApiException::class.java) { runBlocking { app.access.obtain() } }
        assertTrue(e.hasCode("device_revoked"))
    }

    @Test
    fun spentChallengeIsRetriedOnce() {
        server.on("deviceRegistration", json("""{"id":"d1"}"""))
        server.on("deviceChallenge", json("""{"nonce":"n1"}"""), json("""{"nonce":"n2"}"""))
        // The first access, sent with n1, is refused. A fresh challenge yields n2, and the check
        // below ties the successful retry to that new nonce.
        server.on("vpnAccess", error(422, "challenge_invalid"), access("de", "de-1"))
        assertEquals("de-1", runBlocking { app.access.obtain() }.nodeName)
        assertTrue(accessCalls()[1].contains("\"nonce\":\"n2\""))

        // With vpnAccess now refusing, the one allowed retry fails too and the refusal propagates.
        server.on("vpnAccess", error(422, "challenge_invalid"))
        assertThrows(ApiException::class.java) { runBlocking { app.access.obtain() } }
    }

    @Test
    fun unknownCountryClearsTheChoice() {
        // The stored choice "xx" is sent first. After country_unknown it is cleared, the retry
        // omits the country field, and the resulting credential is cached.
        app.countries.select("xx")
        server.on("deviceRegistration", json("""{"id":"d1"}"""))
        server.on("deviceChallenge", json("""{"nonce":"n1"}"""))
        server.on("country", json("""[{"id":1,"code":"de","name":"Германия","isDefault":true}]"""))
        server.on("vpnAccess", error(422, "country_unknown"), access("de", "de-1"))
        runBlocking { app.access.obtain() }
        assertNull(app.countries.selected.value)
        assertTrue(accessCalls()[0].contains("\"country\":\"xx\""))
        assertTrue(!accessCalls()[1].contains("country"))
        assertEquals("de-1", app.access.cached()?.nodeName)
    }

    @Test
    fun noDefaultCountryFallsBackToFirstAvailable() {
        server.on("deviceRegistration", json("""{"id":"d1"}"""))
        server.on("deviceChallenge", json("""{"nonce":"n1"}"""))
        server.on(
            "country",
            json("""[{"id":1,"code":"fr","name":"Франция","available":false},{"id":2,"code":"nl","name":"Нидерланды"}]"""),
        )
        // No default is listed and "fr" is marked unavailable, so the retry asks for "nl".
        // requestedCountry stays null because the user chose nothing.
        server.on("vpnAccess", error(422, "country_no_default"), access("nl", "nl-1"))
        val credential = runBlocking { app.access.obtain() }
        assertTrue(accessCalls()[1].contains("\"country\":\"nl\""))
        assertNull(credential.requestedCountry)
        assertEquals("nl-1", app.access.cached()?.nodeName)
    }
}
