/*
 * Drives the account screen end to end through the Compose UI, against the backend replacement
 * that AppTest starts. Each test launches MainActivity, signs up through the sign-in screen and
 * opens the profile by the account icon's content description. It then types into fields found by
 * their labels and waits for the confirmation text. One test changes name, email, password and
 * auto-renew, then proves the changes by signing back in with the new credentials. The other
 * deletes the account and shows that its old credentials are refused.
 */
package lat.level.vpn

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isToggleable
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AccountTest : AppTest() {
    /**
     * The profile is reached by the icon's content description; waiting for the "ПРОФИЛЬ" heading
     * makes sure the fields exist before anything is typed.
     */
    private fun openAccount() {
        click(hasContentDescription("Аккаунт"))
        waitFor("ПРОФИЛЬ")
    }

    @Test
    fun changesNameEmailPasswordAutoRenewAndSignsOut() {
        launch()
        signUpThroughUi("me@example.com")
        // The auto-renew switch needs a paid subscription, so access is granted with autoRenew =
        // true, and the later toggle click turns it off.
        grantAccess("me@example.com", autoRenew = true)
        openAccount()
        waitFor("Продлевать автоматически")

        type("ИМЯ", "Иван")
        click("Сохранить имя")
        waitFor("Имя сохранено")

        // The wrong password comes first so that the error shows up; retyping replaces only the
        // password field and keeps the new email.
        type("ТЕКУЩИЙ ПАРОЛЬ ДЛЯ EMAIL", "wrong password")
        type("НОВЫЙ EMAIL", "new@example.com")
        click("Сменить email")
        waitFor("Неверный пароль.")
        type("ТЕКУЩИЙ ПАРОЛЬ ДЛЯ EMAIL", PASSWORD)
        click("Сменить email")
        waitFor("Email изменён")

        type("ТЕКУЩИЙ ПАРОЛЬ", PASSWORD)
        type("НОВЫЙ ПАРОЛЬ", "another password")
        click("Сменить пароль")
        waitFor("Пароль изменён")

        click(isToggleable())
        waitFor("Автопродление отключено")
        // The subscription state in billing is checked as well, so the message alone can't pass
        // the test.
        assertEquals(false, app.billing.subscription.value?.autoRenew)

        click("Выйти из аккаунта")
        waitFor("С возвращением")
        // Passing existing = true skips the sign-up tab, so signing in with the new email and
        // password proves both changes reached the server.
        signUpThroughUi("new@example.com", "another password", existing = true)
        eventually { app.account.user.value?.name == "Иван" }
    }

    @Test
    fun deletesAccountAfterPasswordAgain() {
        launch()
        signUpThroughUi("me@example.com")
        openAccount()
        click("Удалить аккаунт")
        type("ПАРОЛЬ ДЛЯ УДАЛЕНИЯ", PASSWORD)
        click("Удалить навсегда")
        waitFor("С возвращением")

        type("EMAIL", "me@example.com")
        type("ПАРОЛЬ", PASSWORD)
        click("Войти")
        // After deletion, the original credentials meet the generic sign-in error.
        waitFor("Неверный email или пароль.")
    }
}
