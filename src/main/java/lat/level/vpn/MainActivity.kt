/*
 * Hosts the app's single Compose UI and chooses between the update, login, main, account and
 * paywall screens based on collected state flows. Pressing connect runs a chain of steps:
 * notification permission on Android 13 and later, then VPN consent, then a foreground start of
 * BoxVpnService, with each launcher callback resuming the chain. Overlay visibility flags are kept
 * in saveable state. Payment outcomes and a payment-required error from the service both open or
 * close the paywall, and they can resume a pending connect.
 */
package lat.level.vpn

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import lat.level.vpn.auth.Session
import lat.level.vpn.payment.PaymentOutcome
import lat.level.vpn.payment.PaymentState
import lat.level.vpn.ui.AccountScreen
import lat.level.vpn.ui.AuthScreen
import lat.level.vpn.ui.MainScreen
import lat.level.vpn.ui.PaywallScreen
import lat.level.vpn.ui.UpdateRequiredScreen
import lat.level.vpn.ui.theme.LevelColors
import lat.level.vpn.ui.theme.LevelTheme
import lat.level.vpn.ui.theme.LevelToast
import lat.level.vpn.vpn.BoxVpnService
import lat.level.vpn.vpn.VpnState
import lat.level.vpn.vpn.VpnStatus

class MainActivity : ComponentActivity() {

    /**
     * Handles the result of the consent dialog launched by prepareVpn. Only RESULT_OK starts the
     * service; a refusal leaves the tunnel stopped and shows no message. Launchers are registered
     * as field initializers because registration must happen before the activity starts.
     */
    private val vpnPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            startVpnService()
        }
    }

    private val notificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) {
        // Continue whether or not the permission was granted.
        prepareVpn()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Both bars use the dark style, so their icons are light. The status bar is transparent,
        // while the navigation bar is filled with the app background colour.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(LevelColors.background.toArgb()),
        )
        super.onCreate(savedInstanceState)
        setContent {
            LevelTheme {
                Surface(Modifier.fillMaxSize(), color = LevelColors.background) {
                    // Refresh app metadata on launch; failures are ignored.
                    val appInfo = App.instance.appInfo
                    val info by appInfo.info.collectAsState()
                    val loggedIn by Session.loggedIn.collectAsState()
                    // The Unit key runs the refresh once when this content enters composition.
                    // CancellationException is rethrown so leaving composition still cancels the
                    // coroutine instead of being swallowed by the generic catch below.
                    LaunchedEffect(Unit) {
                        try {
                            appInfo.refresh()
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                        }
                    }
                    // The update gate applies only once metadata provides a minimum version. Until
                    // then, the login or main content shows. A missing versionName is passed as an
                    // empty string.
                    val minimum = info?.minAppVersion
                    when {
                        minimum != null && appInfo.updateRequired(
                            packageManager.getPackageInfo(packageName, 0).versionName.orEmpty(),
                        ) ->
                            UpdateRequiredScreen(minimum)
                        loggedIn -> AppContent()
                        else -> AuthScreen(App.instance.auth)
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the foreground, including coming back from another app.
        App.instance.payments.onReturnedToApp()
    }

    @Composable
    private fun AppContent() {
        val app = App.instance
        val user by app.account.user.collectAsState()
        val payment by app.payments.state.collectAsState()
        val errorCode by VpnState.errorCode.collectAsState()
        // rememberSaveable keeps the overlays open across configuration changes. The toast uses
        // plain remember, so a pending message is dropped on recreation rather than replayed.
        var accountVisible by rememberSaveable { mutableStateOf(false) }
        var paywallVisible by rememberSaveable { mutableStateOf(false) }
        // Set when the paywall is opened by a connect attempt, so a successful payment continues
        // connecting.
        var connectAfterPayment by rememberSaveable { mutableStateOf(false) }
        var toastText by remember { mutableStateOf<String?>(null) }

        // Auto-hide the toast after a short delay.
        LaunchedEffect(toastText) {
            if (toastText != null) {
                delay(TOAST_MS)
                toastText = null
            }
        }

        LaunchedEffect(payment) {
            // Only Finished states are handled. dismiss is called before the outcome is acted on.
            val finished = payment as? PaymentState.Finished ?: return@LaunchedEffect
            app.payments.dismiss()
            when (finished.outcome) {
                PaymentOutcome.SUCCEEDED -> {
                    toastText = "Подписка оформлена"
                    paywallVisible = false
                    // Connects only if the tunnel is still stopped, so a tunnel started meanwhile
                    // is not started again. The flag is cleared either way.
                    if (connectAfterPayment && VpnState.status.value == VpnStatus.STOPPED) {
                        requestNotificationsAndStart()
                    }
                    connectAfterPayment = false
                }
                PaymentOutcome.CANCELED -> {
                    toastText = "Оплата отменена"
                }
                PaymentOutcome.PROCESSING -> {
                    toastText = "Платёж обрабатывается — проверим позже"
                }
            }
        }

        LaunchedEffect(errorCode) {
            // Resetting the code to null changes the effect key, so the same error reported later
            // triggers this block again.
            if (errorCode == BoxVpnService.CODE_PAYMENT_REQUIRED) {
                VpnState.errorCode.value = null
                connectAfterPayment = true
                paywallVisible = true
            }
        }

        val onToggle: () -> Unit = {
            when (VpnState.status.value) {
                VpnStatus.STOPPED -> {
                    // Only an explicit false opens the paywall. A null user goes ahead and starts,
                    // and the service can then report CODE_PAYMENT_REQUIRED, which is handled
                    // above.
                    if (user?.hasAccess == false) {
                        connectAfterPayment = true
                        paywallVisible = true
                    } else {
                        requestNotificationsAndStart()
                    }
                }
                // Starting can be cancelled; stopping is ignored.
                VpnStatus.STARTING, VpnStatus.STARTED -> stopVpnService()
                VpnStatus.STOPPING -> Unit
            }
        }

        // Children are drawn in order, so the account screen covers the main screen, the paywall
        // covers both, and the toast is on top.
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            MainScreen(
                onToggle = onToggle,
                onOpenAccount = { accountVisible = true },
                onOpenPaywall = { paywallVisible = true },
                onCountrySelected = { selected ->
                    app.countries.select(selected)
                    BoxVpnService.requestCountryChange(this@MainActivity)
                },
            )

            AnimatedVisibility(
                visible = accountVisible,
                enter = slideInHorizontally(tween(320)) { it },
                exit = slideOutHorizontally(tween(320)) { it },
            ) {
                AccountScreen(
                    onBack = { accountVisible = false },
                    onOpenPaywall = { paywallVisible = true },
                    onLogout = {
                        accountVisible = false
                        paywallVisible = false
                        logout()
                    },
                    onDeleted = {
                        accountVisible = false
                        paywallVisible = false
                        // Stop the tunnel once the account is gone.
                        if (VpnState.status.value != VpnStatus.STOPPED) stopVpnService()
                    },
                    onShowToast = { toastText = it },
                )
            }

            AnimatedVisibility(
                visible = paywallVisible,
                enter = slideInVertically(tween(360)) { it },
                exit = slideOutVertically(tween(360)) { it },
            ) {
                PaywallScreen(
                    onClose = {
                        paywallVisible = false
                        connectAfterPayment = false
                    },
                    showToast = { toastText = it },
                )
            }

            Box(
                Modifier.fillMaxSize().statusBarsPadding(),
                contentAlignment = Alignment.TopStart,
            ) {
                LevelToast(message = toastText)
            }
        }
    }

    private fun requestNotificationsAndStart() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices go
        // straight to VPN consent. Whatever the user answers, the launcher callback continues to
        // prepareVpn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            return
        }
        prepareVpn()
    }

    private fun prepareVpn() {
        // Returns null when consent is already granted, and then the service starts directly.
        val consentIntent = VpnService.prepare(this)
        if (consentIntent != null) {
            vpnPermissionLauncher.launch(consentIntent)
            return
        }
        startVpnService()
    }

    private fun startVpnService() {
        // A foreground start lets the service run from the background on API 26 and later. On
        // older versions, ContextCompat falls back to startService.
        ContextCompat.startForegroundService(
            this,
            Intent(this, BoxVpnService::class.java).setAction(BoxVpnService.ACTION_START),
        )
    }

    private fun stopVpnService() {
        // Stopping is sent as an ordinary start command carrying the stop action, so the service
        // handles it in its command handling.
        startService(Intent(this, BoxVpnService::class.java).setAction(BoxVpnService.ACTION_STOP))
    }

    /** Stops the tunnel before logging out. */
    private fun logout() {
        // The tunnel is stopped before the session is cleared.
        if (VpnState.status.value != VpnStatus.STOPPED) {
            stopVpnService()
        }
        App.instance.auth.logout()
    }

    private companion object {
        /**
         * Toast display time, in milliseconds.
         */
        const val TOAST_MS = 2200L
    }
}
