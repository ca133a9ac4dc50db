/*
 * Tests how the payment confirmation poll ends. Before each test the app logs in and buys tariff 1
 * against a ScriptedServer, which stores the pending payment "p1". Each test scripts the answers
 * for payment/p1 and calls onReturnedToApp. It then runs the main looper in 1 s virtual steps
 * until the state leaves Checking. Finally it checks the final PaymentState and whether the stored
 * pending id is still there.
 */
package lat.level.vpn

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Duration
import kotlinx.coroutines.runBlocking
import lat.level.vpn.ScriptedServer.Companion.LOGIN
import lat.level.vpn.ScriptedServer.Companion.error
import lat.level.vpn.ScriptedServer.Companion.json
import lat.level.vpn.payment.PaymentOutcome
import lat.level.vpn.payment.PaymentState
import lat.level.vpn.storage.SecureStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

/** How the confirmation poll ends, on the app's virtual clock. */
@RunWith(AndroidJUnit4::class)
class PaymentRepositoryTest {
    private val app: App get() = ApplicationProvider.getApplicationContext()
    private lateinit var server: ScriptedServer

    @Before
    fun buy() {
        server = ScriptedServer(app.getString(R.string.api_base_url))
        // Login returns the fixed LOGIN session, and the purchase returns a pending payment with a
        // confirmation URL.
        server.on("login", json(LOGIN))
        server.on("payment", json("""{"id":"p1","status":"pending","confirmationUrl":"http://localhost/pay"}"""))
        runBlocking {
            app.auth.login("me@example.com", "password")
            app.payments.buyTariff(1, autoRenew = false)
        }
    }

    @After
    fun stop() = server.shutdown()

    private fun pollUntilSettled(): PaymentState {
        app.payments.onReturnedToApp()
        // Each 1 s step advances the main looper's clock, so the poll's delayed checks fire
        // without real waiting.
        eventually(step = Duration.ofSeconds(1)) { app.payments.state.value !is PaymentState.Checking }
        return app.payments.state.value
    }

    /**
     * Reads the stored id through a new SecureStore over the same app storage.
     */
    private fun pendingId() = SecureStore(app).getString("pending_payment_id")

    @Test
    fun canceledEndsCanceledAndForgetsThePayment() {
        // The first check sees pending and the next sees canceled, which then repeats; canceled
        // both ends the poll and clears the stored id.
        server.on("payment/p1", json("""{"id":"p1","status":"pending"}"""), json("""{"id":"p1","status":"canceled"}"""))
        assertEquals(PaymentState.Finished(PaymentOutcome.CANCELED), pollUntilSettled())
        assertNull(pendingId())
    }

    @Test
    fun serverErrorsKeepPollingUntilTheWindowEndsInProcessing() {
        // A 500 is followed by pending forever: errors don't stop the poll, the window runs out as
        // PROCESSING, the id is kept, and two or more requests show the poll went on after the
        // error.
        server.on("payment/p1", error(500, "oops"), json("""{"id":"p1","status":"pending"}"""))
        assertEquals(PaymentState.Finished(PaymentOutcome.PROCESSING), pollUntilSettled())
        assertEquals("p1", pendingId())
        assertTrue(server.requests.count { it.startsWith("GET payment/p1") } >= 2)
    }

    @Test
    fun unknownPaymentGoesIdleAndForgetsIt() {
        // An unknown payment returns the state to Idle and forgets the stored id.
        server.on("payment/p1", error(404, "not_found"))
        assertEquals(PaymentState.Idle, pollUntilSettled())
        assertNull(pendingId())
    }
}
