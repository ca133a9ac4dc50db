/*
 * Tests the version gate at launch and how openStore picks a target. The backend's appInfo is
 * extended with a minAppVersion above or below the installed version name. The tests check whether
 * the update screen or the sign-in screen appears, and which store address is started.
 */
package lat.level.vpn

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import lat.level.vpn.ui.openStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class LaunchTest : AppTest() {
    @Test
    fun outdatedAppShowsUpdateScreenAndAsksForStore() {
        // A minAppVersion of 1.1 is above the installed build, so the update screen appears, and
        // its button starts the market: address for this package.
        backend.appInfo = JsonObject(backend.appInfo + ("minAppVersion" to JsonPrimitive("1.1")))
        launch()
        click("Обновить")
        val intent = shadowOf(app).nextStartedActivity
        assertEquals("market://details?id=lat.level.vpn", intent.dataString)
    }

    @Test
    fun withoutStoreAppTheStoreOpensInBrowserEvenFromTheApplication() {
        // checkActivities(true) makes Robolectric refuse any intent with no matching activity, so
        // the market: address fails and only the browser address, registered below, resolves.
        shadowOf(app).checkActivities(true)
        val web = "https://play.google.com/store/apps/details?id=lat.level.vpn"
        val browser = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser)
        assertTrue(openStore(app))
        assertEquals(web, shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun currentAppShowsSignIn() {
        // the server asks for more than 1.0, and the installed build has it
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "1.2"
        backend.appInfo = JsonObject(backend.appInfo + ("minAppVersion" to JsonPrimitive("1.1")))
        launch()
        waitFor("С возвращением")
        waitFor("Забыли пароль?")
    }
}
