package lat.level.vpn

import androidx.compose.ui.test.hasText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MainScreenTest : AppTest() {
    @Test
    fun loadsAccountAndCountriesAfterSignIn() {
        existingAccount("me@example.com")
        runBlockingLogin("me@example.com")
        app.onCreate() // a relaunch: the session is stored, the user is not
        launch()
        // a relaunched app has no user until the account loads: the trial button needs it
        waitFor("Пробный период")
        waitFor("Сейчас — Германия")
    }

    @Test
    fun serverChoiceShowsOnCardSurvivesRelaunchAndAutoClearsIt() {
        launch()
        signUpThroughUi("me@example.com")
        waitFor("Сейчас — Германия")
        click("Автоматически")
        click("Нидерланды")
        waitFor("Амстердам")

        // a new process: every part is made again from what the app stored
        app.onCreate()
        launch()
        waitFor("Амстердам")
        click("Нидерланды")
        waitFor("Выбор сервера")
        click(hasText("Автоматически"))
        waitFor("Сейчас — Германия")
    }
}
