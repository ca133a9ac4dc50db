/*
 * Tests connecting and disconnecting from the main screen. The app's requests to start
 * BoxVpnService are handed to the service by deliverToService, which plays the host's part. The
 * tests then check each intent's action and wait, on the virtual clock, for VpnState and the
 * posted notifications to change.
 */
package lat.level.vpn

import android.app.NotificationManager
import androidx.test.ext.junit.runners.AndroidJUnit4
import lat.level.vpn.vpn.BoxVpnService
import lat.level.vpn.vpn.VpnState
import lat.level.vpn.vpn.VpnStatus
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class ConnectTest : AppTest() {
    /**
     * Collects the "android.text" extra, the body text, of every notification posted so far.
     */
    private fun notificationTexts() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .map { it.extras.getCharSequence("android.text").toString() }

    @Test
    fun withoutAccessConnectOpensPaywall() {
        launch()
        signUpThroughUi("me@example.com")
        waitFor("Пробный период")
        // Without a paid tariff, the orb opens the paywall instead of starting the tunnel.
        click(orb("Подключиться"))
        waitFor("Интернет без границ")
    }

    /** A paid user connects from the main screen; the service gets the start and reaches STARTED. */
    private fun connectWithAccess() {
        launch()
        signUpThroughUi("me@example.com")
        grantAccess("me@example.com")
        // A fresh launch loads the account again; the wait for hasAccess keeps the orb click from
        // opening the paywall as in the first test.
        launch()
        eventually { app.account.user.value?.hasAccess == true }
        click(orb("Подключиться"))
        assertEquals(BoxVpnService.ACTION_START, deliverToService().action)
        eventually { VpnState.status.value == VpnStatus.STARTED }
    }

    @Test
    fun withAccessTunnelStartsAndToggleStopsIt() {
        connectWithAccess()
        assertEquals("de-1", VpnState.nodeName.value)
        // The backend's default node is "de-1" in Germany, and the foreground notification reports
        // the country once the tunnel is up.
        eventually { "Подключено · Германия" in notificationTexts() }

        click(orb("Отключиться"))
        assertEquals(BoxVpnService.ACTION_STOP, deliverToService().action)
        eventually { VpnState.status.value == VpnStatus.STOPPED }
    }

    @Test
    fun countryChangeOnLiveTunnelAppliesNewCredential() {
        connectWithAccess()

        // The current-country chip opens the list; choosing another country while the tunnel runs
        // sends ACTION_CHANGE_COUNTRY rather than a restart.
        click("Германия")
        click("Нидерланды")
        assertEquals(BoxVpnService.ACTION_CHANGE_COUNTRY, deliverToService().action)
        eventually { VpnState.country.value == "nl" }
        assertEquals("nl-1", VpnState.nodeName.value)
    }
}
