package lat.level.vpn

import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class LaunchTest : AppTest() {
    @Test
    fun outdatedAppShowsUpdateScreenAndAsksForStore() {
        backend.appInfo = JsonObject(backend.appInfo + ("minAppVersion" to JsonPrimitive("1.1")))
        launch()
        click("Обновить")
        val intent = shadowOf(app).nextStartedActivity
        assertEquals("market://details?id=lat.level.vpn", intent.dataString)
    }

    @Test
    fun currentAppShowsSignIn() {
        launch()
        waitFor("С возвращением")
        waitFor("Забыли пароль?")
    }
}
