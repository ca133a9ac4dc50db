/*
 * Builds the app's object graph once in onCreate and publishes it through the companion's
 * instance. One SecureStore and one TokenStore feed an ApiClient. That client is wrapped by a
 * single VpnApi shared by every repository. Later repositories take earlier ones as constructor
 * arguments, so the order of the assignments matters. The ApiClient callback reads auth only when
 * it runs, and auth is assigned last, so the callback must not fire before onCreate finishes.
 */
package lat.level.vpn

import android.app.Application
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import lat.level.vpn.account.AccountRepository
import lat.level.vpn.api.ApiClient
import lat.level.vpn.api.VpnApi
import lat.level.vpn.appinfo.AppInfoRepository
import lat.level.vpn.auth.AuthRepository
import lat.level.vpn.auth.TokenStore
import lat.level.vpn.billing.BillingRepository
import lat.level.vpn.country.CountryRepository
import lat.level.vpn.device.DeviceKeyStore
import lat.level.vpn.device.DeviceRepository
import lat.level.vpn.payment.PaymentRepository
import lat.level.vpn.storage.SecureStore
import lat.level.vpn.vpn.AccessRepository

/** Creates the app's parts once; screens and the VPN service reach them through [instance]. */
class App : Application() {
    /**
     * Each repository is set once in onCreate. Other code can read but not replace it, and a read
     * before onCreate throws UninitializedPropertyAccessException.
     */
    lateinit var appInfo: AppInfoRepository
        private set
    lateinit var auth: AuthRepository
        private set
    lateinit var account: AccountRepository
        private set
    lateinit var payments: PaymentRepository
        private set
    lateinit var countries: CountryRepository
        private set
    lateinit var billing: BillingRepository
        private set
    lateinit var access: AccessRepository
        private set
    lateinit var devices: DeviceRepository
        private set

    override fun onCreate() {
        super.onCreate()
        // Published before any repository is built, so code running from their constructors can
        // already read App.instance.
        instance = this
        val store = SecureStore(this)
        val tokens = TokenStore(store)
        // ApiClient has already cleared the tokens; the rest of the session goes as on logout.
        val client = ApiClient(getString(R.string.api_base_url), tokens) { auth.logout() }
        val api = VpnApi(client)
        appInfo = AppInfoRepository(api, client, store)
        account = AccountRepository(api, tokens)
        billing = BillingRepository(api)
        countries = CountryRepository(api, store)
        devices = DeviceRepository(api, store, DeviceKeyStore(), tokens)
        access = AccessRepository(api, client, devices, countries, store, tokens)
        // The SupervisorJob keeps one failed child coroutine from cancelling its siblings.
        // Dispatchers.Main runs its launches on the main thread. The scope is not tied to any
        // screen's lifecycle.
        payments = PaymentRepository(
            this, api, store, account, billing, access,
            CoroutineScope(SupervisorJob() + Dispatchers.Main),
        )
        // Built last because it takes the account, billing, access, payment and device
        // repositories created above.
        auth = AuthRepository(this, api, tokens, account, billing, access, payments, devices)
    }

    companion object {
        lateinit var instance: App
            private set
    }
}
