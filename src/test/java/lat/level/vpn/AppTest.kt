package lat.level.vpn

import android.Manifest
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import kotlinx.coroutines.runBlocking
import lat.level.vpn.stubs.AndroidKeyStoreStub
import lat.level.vpn.stubs.Backend
import lat.level.vpn.vpn.BoxVpnService
import lat.level.vpn.vpn.VpnState
import lat.level.vpn.vpn.VpnStatus
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService

/** Runs the app as it joins itself, against the backend replacement on the app's URL. */
abstract class AppTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    val app: App get() = ApplicationProvider.getApplicationContext()
    lateinit var backend: Backend
    private var scenario: ActivityScenario<MainActivity>? = null
    private var service: ServiceController<BoxVpnService>? = null

    @Before
    fun startBackend() {
        AndroidKeyStoreStub.install()
        VpnState.status.value = VpnStatus.STOPPED
        listOf(VpnState.error, VpnState.errorCode, VpnState.nodeName, VpnState.country).forEach { it.value = null }
        VpnState.connectedAt.value = null
        VpnState.switching.value = false
        // the user has allowed notifications and given the VPN consent (the host's part)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ShadowVpnService.setPrepareResult(null)
        backend = Backend(app.getString(R.string.api_base_url))
        backend.start()
    }

    @After
    fun stopAll() {
        service?.destroy()
        scenario?.close()
        backend.shutdown()
    }

    /** Launches MainActivity, closing the one launched before. */
    fun launch(): ActivityScenario<MainActivity> {
        scenario?.close()
        return ActivityScenario.launch(MainActivity::class.java).also { scenario = it }
    }

    /** Signs up outside the UI and leaves the session, as an earlier visit would have. */
    fun existingAccount(email: String, password: String = PASSWORD) = runBlocking {
        app.auth.register(email, password)
        app.auth.logout()
    }

    /** Signs in outside the UI, as a session kept from an earlier launch. */
    fun runBlockingLogin(email: String, password: String = PASSWORD) = runBlocking {
        app.auth.login(email, password)
    }

    /** Signs up (or in, when [existing]) through the sign-in screen and waits for the main screen. */
    fun signUpThroughUi(email: String, password: String = PASSWORD, existing: Boolean = false) {
        if (!existing) click("Регистрация")
        type("EMAIL", email)
        type("ПАРОЛЬ", password)
        click(if (existing) "Войти" else "Создать аккаунт")
        waitFor(orb("Подключиться"))
    }

    /** A paid tariff for [email]'s signed-in account: the test marks its payment succeeded. */
    fun grantAccess(email: String, autoRenew: Boolean = false) {
        runBlocking { app.payments.buyTariff(2, autoRenew) }
        backend.markPaymentSucceeded(backend.lastPaymentId(email)!!)
        app.payments.reset()
    }

    fun type(label: String, value: String) {
        rule.onNodeWithContentDescription(label).performTextReplacement(value)
    }

    fun click(text: String) = click(hasText(text) and hasClickAction())

    fun click(matcher: SemanticsMatcher) {
        waitFor(matcher)
        rule.onNode(matcher).performSemanticsAction(SemanticsActions.OnClick)
        rule.waitForIdle()
    }

    fun waitFor(text: String) = waitFor(hasText(text))

    fun waitFor(matcher: SemanticsMatcher, seconds: Long = 10) {
        try {
            rule.waitUntil(seconds * 1000) { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
        } catch (e: ComposeTimeoutException) {
            val texts = rule.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true).fetchSemanticsNodes()
                .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }
            throw AssertionError("${matcher.description} not shown; the screen shows $texts", e)
        }
    }

    /** The connect orb, found by its click label. */
    fun orb(label: String) = SemanticsMatcher("orb $label") { it.config.getOrNull(SemanticsActions.OnClick)?.label == label }

    /** Delivers to the tunnel service the next intent the app started it with (the host's part). */
    fun deliverToService(): Intent {
        val intent = checkNotNull(shadowOf(app).nextStartedService) { "no service intent" }
        val controller = service ?: Robolectric.buildService(BoxVpnService::class.java, intent).create().also { service = it }
        controller.withIntent(intent).startCommand(0, 1)
        return intent
    }

    companion object {
        const val PASSWORD = "correct horse"
    }
}

/** Waits, running the main looper on the virtual clock, until [done]. */
fun eventually(timeout: Duration = Duration.ofSeconds(20), step: Duration = Duration.ofMillis(50), done: () -> Boolean) {
    val end = System.nanoTime() + timeout.toNanos()
    while (!done()) {
        check(System.nanoTime() < end) { "condition not met in $timeout; vpn: ${VpnState.status.value} ${VpnState.error.value}" }
        shadowOf(Looper.getMainLooper()).idleFor(step)
        Thread.sleep(20)
    }
}
