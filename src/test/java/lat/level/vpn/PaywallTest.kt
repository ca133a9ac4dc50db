/*
 * Runs a purchase from the paywall through the confirmation page and back into the app. It checks
 * the address opened for paying, that the return address opens MainActivity and starts a check,
 * and that the check ends in "processing" while the payment stays unpaid. Once the backend marks
 * the payment succeeded, a new launch shows the subscription and the account gains access.
 */
package lat.level.vpn

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Duration
import lat.level.vpn.payment.PaymentRepository
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class PaywallTest : AppTest() {
    @Test
    fun payOpensConfirmationAndPollEndsProcessingThenSubscribed() {
        launch()
        signUpThroughUi("me@example.com")
        click("Пробный период")
        waitFor("1 месяц")
        waitFor("12 месяцев")
        // The pay button's text includes the price, so it is matched by the fixed prefix and must
        // be clickable.
        click(hasText("Оформить за", substring = true) and hasClickAction())
        waitFor("Ждём оплату…")
        val paymentId = backend.lastPaymentId("me@example.com")
        // The confirmation page is the base URL followed by pay/ and the payment id that the
        // backend issued.
        assertEquals(app.getString(R.string.api_base_url) + "pay/$paymentId", shadowOf(app).nextStartedActivity.dataString)

        // back from the confirmation page, unpaid, as the provider sends the user: the return
        // address opens the app, which checks the payment; the poll runs out its window
        val back = Intent(Intent.ACTION_VIEW, Uri.parse(PaymentRepository.RETURN_URL))
        // The return address must resolve to MainActivity through the manifest, or the provider's
        // redirect wouldn't reach the app.
        assertEquals(MainActivity::class.java.name, app.packageManager.resolveActivity(back, 0)?.activityInfo?.name)
        ActivityScenario.launch<MainActivity>(back).use {
            waitFor("Проверяем оплату…")
            // In 3 s virtual steps, the poll's window runs out while the payment is still pending,
            // and the screen reports processing.
            eventually(step = Duration.ofSeconds(3)) {
                rule.onAllNodes(hasText("Платёж обрабатывается — проверим позже")).fetchSemanticsNodes().isNotEmpty()
            }
        }

        // After the payment succeeds, a fresh launch checks again and reports the subscription.
        backend.markPaymentSucceeded(paymentId!!)
        launch()
        waitFor("Подписка оформлена")
        eventually { app.account.user.value?.hasAccess == true }
    }
}
