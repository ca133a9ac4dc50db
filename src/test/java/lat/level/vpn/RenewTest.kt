/*
 * Tests what a running BoxVpnService does when renewing its credential or changing its country
 * fails. Each test logs in against a ScriptedServer and starts the service with ACTION_START,
 * whose first vpnAccess answer is node "de-1". Once the status reaches STARTED, it sends
 * ACTION_RENEW or ACTION_CHANGE_COUNTRY, whose request gets the scripted follow-up answers.
 * Results are read from VpnState and from the notification with id 2, whose title and text are
 * compared with the expected alert. Without AppTest, setup installs the keystore stub and resets
 * VpnState itself, and teardown destroys the service.
 */
package lat.level.vpn

import android.app.NotificationManager
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Duration
import kotlinx.coroutines.runBlocking
import lat.level.vpn.ScriptedServer.Companion.LOGIN
import lat.level.vpn.ScriptedServer.Companion.access
import lat.level.vpn.ScriptedServer.Companion.error
import lat.level.vpn.ScriptedServer.Companion.json
import lat.level.vpn.auth.Session
import lat.level.vpn.stubs.AndroidKeyStoreStub
import lat.level.vpn.vpn.BoxVpnService
import lat.level.vpn.vpn.VpnState
import lat.level.vpn.vpn.VpnStatus
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** What a running tunnel does when its credential can't be renewed. */
@RunWith(AndroidJUnit4::class)
class RenewTest {
    private val app: App get() = ApplicationProvider.getApplicationContext()
    private lateinit var server: ScriptedServer
    private lateinit var service: ServiceController<BoxVpnService>

    @Before
    fun signIn() {
        AndroidKeyStoreStub.install()
        VpnState.status.value = VpnStatus.STOPPED
        VpnState.errorCode.value = null
        server = ScriptedServer(app.getString(R.string.api_base_url))
        server.on("login", json(LOGIN))
        // Device registration and challenge requests are answered so that any of them made on the
        // way succeeds.
        server.on("deviceRegistration", json("""{"id":"d1"}"""))
        server.on("deviceChallenge", json("""{"nonce":"n1"}"""))
        runBlocking { app.auth.login("me@example.com", "password") }
    }

    @After
    fun stop() {
        service.destroy()
        server.shutdown()
    }

    /** Starts the tunnel, then sends it [action], whose credential request [next] answers. */
    private fun renewWith(vararg next: MockResponse, action: String = BoxVpnService.ACTION_RENEW) {
        // vpnAccess first grants "de-1", then gives the follow-up answers; the last one repeats
        // for every later request.
        server.on("vpnAccess", access("de", "de-1"), *next)
        // The service is built directly with startId 1, and the follow-up action below goes in as
        // startId 2.
        service = Robolectric.buildService(BoxVpnService::class.java, Intent().setAction(BoxVpnService.ACTION_START))
            .create().startCommand(0, 1)
        eventually { VpnState.status.value == VpnStatus.STARTED }
        service.withIntent(Intent().setAction(action)).startCommand(0, 2)
    }

    /**
     * Returns the title and text of notification id 2, or null while none has been posted.
     */
    private fun alert(): Pair<String, String>? =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(2)?.extras?.let {
            it.getCharSequence("android.title").toString() to it.getCharSequence("android.text").toString()
        }

    @Test
    fun paymentRequiredHoldsTheNodeAndAsksForPayment() {
        // On 402 the alert asks for a tariff and the error code is kept, but the status stays
        // STARTED, so the tunnel holds its node.
        renewWith(error(402, "payment_required"))
        eventually { alert() != null }
        assertEquals("Доступ закончился" to "Доступ закончился: выберите тариф.", alert())
        assertEquals("payment_required", VpnState.errorCode.value)
        assertEquals(VpnStatus.STARTED, VpnState.status.value)
    }

    @Test
    fun refusedSessionHoldsTheNodeAndAsksToSignIn() {
        // The refresh is refused as well, so the 401 on vpnAccess can't be recovered and the
        // session is signed out.
        server.on("refreshToken", error(401, "refresh_token_invalid"))
        renewWith(error(401, "unauthorized"))
        eventually { alert() != null }
        assertEquals("Требуется вход" to "Войдите в аккаунт снова.", alert())
        assertFalse(Session.loggedIn.value)
    }

    @Test
    fun otherRefusalHoldsWithTheServersMessage() {
        // Any other refusal shows the server's detail under a generic title.
        renewWith(error(422, "country_unavailable", "Страна сейчас недоступна."))
        eventually { alert() != null }
        assertEquals("VPN-доступ" to "Страна сейчас недоступна.", alert())
    }

    @Test
    fun unavailableServerIsRetriedAfterItsHint() {
        // After the 503 with Retry-After 1, the retry gets "de-2": three vpnAccess POSTs in all
        // (start, failed renew, retry), with no alert and no error code.
        renewWith(error(503, "maintenance").setHeader("Retry-After", "1"), access("de", "de-2"))
        eventually { server.requests.count { it.startsWith("POST vpnAccess") } == 3 }
        assertNull(alert())
        assertNull(VpnState.errorCode.value)
    }

    @Test
    fun renewedCredentialThatWontLoadKeepsTheTunnel() {
        // A config that isn't a JSON object makes the renewed credential fail to load.
        renewWith(access("de", "de-2", config = "broken"))
        // the renewed credential is applied after its 20 s delay
        eventually(Duration.ofSeconds(40)) { VpnState.error.value == "decode config: not a JSON object" }
        // The failed credential leaves the running node and status as they were.
        assertEquals("de-1", VpnState.nodeName.value)
        assertEquals(VpnStatus.STARTED, VpnState.status.value)
    }

    @Test
    fun countryChangeThatWontLoadKeepsTheCurrentNode() {
        renewWith(access("nl", "nl-1", config = "broken"), action = BoxVpnService.ACTION_CHANGE_COUNTRY)
        eventually { VpnState.error.value == "decode config: not a JSON object" }
        // The switching flag is cleared after the failed change, so the screen doesn't stay in the
        // switching state.
        assertFalse(VpnState.switching.value)
        assertEquals("de-1", VpnState.nodeName.value)
    }
}
