/*
 * Tests sign-up, sign-in and password reset through the sign-in screen, against the Backend
 * replacement. existingAccount first registers an account outside the UI and logs out, so the
 * server knows the email while the app opens signed out. The tests type into fields found by
 * content description and wait for the server's or the screen's messages. The reset test reads the
 * mailed code from backend.mail.
 */
package lat.level.vpn

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AuthTest : AppTest() {
    @Test
    fun signUpLandsOnMainAndTakenEmailOffersSignIn() {
        // This account exists on the server before launch, so signing up with its email later is
        // refused as taken.
        existingAccount("taken@example.com")
        launch()
        signUpThroughUi("new@example.com")
        // Signing out of the freshly created account brings back the sign-in screen for the second
        // half of the test.
        click(hasContentDescription("Аккаунт"))
        click("Выйти из аккаунта")

        click("Регистрация")
        type("EMAIL", "taken@example.com")
        type("ПАРОЛЬ", PASSWORD)
        click("Создать аккаунт")
        waitFor("Этот email уже зарегистрирован.")
        // The "taken" error offers sign-in, and clicking it switches to the welcome form.
        click("Войти")
        waitFor("С возвращением")
    }

    @Test
    fun signInChecksEmailLocallyAndShowsServerMessage() {
        existingAccount("me@example.com")
        launch()
        waitFor("С возвращением")
        // A snapshot of the request count; the equal count after the click shows the malformed
        // email was rejected on the device, without calling the server.
        val served = backend.requestCount
        type("EMAIL", "me@example")
        type("ПАРОЛЬ", PASSWORD)
        click("Войти")
        waitFor("Введите корректный email")
        assertEquals(served, backend.requestCount)

        type("EMAIL", "me@example.com")
        type("ПАРОЛЬ", "wrong password")
        click("Войти")
        waitFor("Неверный email или пароль.")

        type("ПАРОЛЬ", PASSWORD)
        click("Войти")
        waitFor(orb("Подключиться"))
    }

    @Test
    fun passwordResetByMailedCodeSignsIn() {
        existingAccount("me@example.com")
        launch()
        type("EMAIL", "me@example.com")
        click("Забыли пароль?")
        click("Отправить код")
        waitFor("КОД ИЗ ПИСЬМА")
        // Exactly one mail must have been sent; the second element of the pair is its text, and
        // the first run of six digits in it is the code.
        val code = Regex("\\d{6}").find(backend.mail.single().second)!!.value

        // Picks a code that can't match: 111111 when the real code is 000000, otherwise 000000.
        type("КОД ИЗ ПИСЬМА", if (code == "000000") "111111" else "000000")
        type("НОВЫЙ ПАРОЛЬ", "new password")
        click("Сохранить и войти")
        waitFor("Код неверный или устарел")

        type("КОД ИЗ ПИСЬМА", code)
        click(hasText("Сохранить и войти"))
        waitFor(orb("Подключиться"))
    }

    @Test
    fun backOnCodeStepReturnsToEmailStep() {
        existingAccount("me@example.com")
        val scenario = launch()
        type("EMAIL", "me@example.com")
        click("Забыли пароль?")
        click("Отправить код")
        waitFor("КОД ИЗ ПИСЬМА")
        // Back on the code step returns to the email step, and a second back leaves the reset
        // flow, whose title must then disappear within 5 s.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitFor("Укажите почту аккаунта — пришлём код для нового пароля.")
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("Восстановление пароля")).fetchSemanticsNodes().isEmpty() }
    }
}
