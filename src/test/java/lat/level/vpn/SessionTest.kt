/*
 * Checks session expiry end to end: after a UI sign-up, the backend clock moves 20 minutes and the
 * stored token must be replaced while the user stays signed in, then moves 40 days, and a relaunch
 * must land on sign-in with the refresh token gone.
 */
package lat.level.vpn

import androidx.compose.ui.test.hasContentDescription
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Duration
import lat.level.vpn.auth.Session
import lat.level.vpn.storage.SecureStore
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SessionTest : AppTest() {
    @Test
    fun expiredAccessIsRefreshedQuietlyAndRefusedRefreshSignsOut() {
        launch()
        signUpThroughUi("me@example.com")
        val store = SecureStore(app)
        val firstToken = store.getString("token")

        backend.clockOffset = Duration.ofMinutes(20)
        click(hasContentDescription("Аккаунт"))
        eventually { store.getString("token") != firstToken }
        assertNotEquals(null, store.getString("token"))
        assertTrue(Session.loggedIn.value)
        waitFor("ПРОФИЛЬ")

        // a month later the refresh token is refused too: the next launch lands on sign-in
        backend.clockOffset = Duration.ofDays(40)
        // Re-runs the application's onCreate, as a fresh process start would, before launching
        // again.
        app.onCreate()
        launch()
        waitFor("С возвращением")
        assertNull(store.getString("refresh_token"))
    }
}
