package lat.level.vpn.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.IpPrefix
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.system.OsConstants
import android.util.Base64
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat

import io.nekohasekai.libbox.CommandServer
import io.nekohasekai.libbox.CommandServerHandler
import io.nekohasekai.libbox.ConnectionOwner
import io.nekohasekai.libbox.InterfaceUpdateListener
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.LocalDNSTransport
import io.nekohasekai.libbox.NetworkInterfaceIterator
import io.nekohasekai.libbox.OverrideOptions
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.RoutePrefix
import io.nekohasekai.libbox.RoutePrefixIterator
import io.nekohasekai.libbox.StringIterator
import io.nekohasekai.libbox.SystemProxyStatus
import io.nekohasekai.libbox.TunOptions
import io.nekohasekai.libbox.WIFIState

import java.io.IOException
import java.net.HttpURLConnection
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InterfaceAddress
import java.net.NetworkInterface
import java.net.URL
import java.security.KeyStore
import java.util.Collections
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import lat.level.vpn.App
import lat.level.vpn.MainActivity
import lat.level.vpn.api.ApiException
import lat.level.vpn.api.userMessage
import lat.level.vpn.auth.NotLoggedInException

/**
 * Foreground VPN service running sing-box through a [CommandServer]. Starts on a
 * cached or freshly obtained credential, verifies the connection through the tunnel
 * and renews the credential before it expires.
 *
 * Errors are shown on the screen and, where the user has to act, as a separate
 * alert notification next to the foreground one.
 */
class BoxVpnService : VpnService(), PlatformInterface, CommandServerHandler {

    /**
     * SupervisorJob keeps one failed child from cancelling the others. IO is used because probes
     * and credential requests block.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * lazy is needed because system services are not available until the context is attached,
     * which happens after field initialisation.
     */
    private val connectivity by lazy { getSystemService(ConnectivityManager::class.java) }
    private val notifications by lazy { getSystemService(NotificationManager::class.java) }

    @Volatile private var commandServer: CommandServer? = null
    @Volatile private var tunFd: ParcelFileDescriptor? = null
    @Volatile private var credential: VpnCredential? = null
    @Volatile private var renewJob: Job? = null
    @Volatile private var startJob: Job? = null

    override fun onCreate() {
        super.onCreate()
        notifications.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "VPN", NotificationManager.IMPORTANCE_LOW),
        )
        // Separate channel for alerts: the foreground notification is low-priority
        // and can be hidden.
        notifications.createNotificationChannel(
            NotificationChannel(
                ALERT_CHANNEL_ID,
                "VPN: требуется действие",
                NotificationManager.IMPORTANCE_DEFAULT,
            ),
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_STOP -> stopVpn()
            ACTION_RENEW -> renewNow()
            ACTION_CHANGE_COUNTRY -> changeCountry()
            else -> startVpn()
        }
        // The service is not restarted after its process is killed.
        return START_NOT_STICKY
    }

    override fun onRevoke() = stopVpn()

    override fun onDestroy() {
        // Cancels start, renewal and any pending shutdown coroutine.
        scope.cancel()
        super.onDestroy()
    }

    // ------------------------------------------------------------------------
    // Start / stop
    // ------------------------------------------------------------------------

    private fun startVpn() {
        // Only a STOPPED service starts, so repeated start intents while starting or running are
        // ignored. The previous error and alert are cleared for the new attempt.
        if (!VpnState.status.compareAndSet(VpnStatus.STOPPED, VpnStatus.STARTING)) return
        VpnState.error.value = null
        VpnState.errorCode.value = null
        clearAlert()
        // Foreground is entered before the asynchronous work begins, and the notification is
        // replaced with the node name once the credential is applied.
        startForeground(NOTIFICATION_ID, buildNotification("Подключение…"))
        startJob = scope.launch { startVpnRoutine() }
    }

    /**
     * Boots sing-box on the first credential, verifies the connection and arms
     * renewal. Any failure is shown and stops the service.
     */
    private suspend fun startVpnRoutine() {
        try {
            val (first, _) = acquireCredential()
            // The server has to be started and stored in commandServer before applyCredential,
            // which returns without doing anything while commandServer is null.
            val server = Libbox.newCommandServer(this, this)
            server.start()
            commandServer = server
            applyCredential(first)
            VpnState.connectedAt.value = System.currentTimeMillis()
            // STARTED is set before verification, unless a stop has already begun. verifyConnection
            // never throws, so a failed probe leaves the tunnel up and only shows an error.
            VpnState.status.compareAndSet(VpnStatus.STARTING, VpnStatus.STARTED)
            verifyConnection()
            // Renewal is armed only after verification returns, which can take close to a minute.
            renewJob = launchRenewal(first, renewImmediately = false)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "start failed", e)
            VpnState.error.value = e.userMessage()
            VpnState.errorCode.value = (e as? ApiException)?.code
            // If the failure happened before STARTED, this takes the STARTING branch, which joins
            // this job before shutting down.
            stopVpn()
        }
    }

    private fun stopVpn() {
        // A stop during start cancels the start job and waits for it, so the start routine cannot
        // store a server or credential after shutdown has cleared them.
        if (VpnState.status.compareAndSet(VpnStatus.STARTING, VpnStatus.STOPPING)) {
            val pending = startJob
            scope.launch {
                pending?.cancelAndJoin()
                shutdown()
            }
            return
        }
        if (VpnState.status.compareAndSet(VpnStatus.STARTED, VpnStatus.STOPPING)) {
            scope.launch { shutdown() }
        } else if (VpnState.status.value == VpnStatus.STOPPED) {
            stopSelf()
        }
    }

    private suspend fun shutdown() {
        startJob = null
        renewJob?.cancel()
        renewJob = null
        credential = null
        // The tun descriptor is closed before the command server. Each close is wrapped so that
        // one failure does not skip the rest.
        runCatching { tunFd?.close() }
        tunFd = null
        commandServer?.let {
            runCatching { it.closeService() }
            runCatching { it.close() }
        }
        commandServer = null
        DefaultNetworkMonitor.stop()
        // STOPPED is published last, after all resources are released, so a new startVpn cannot
        // overlap the cleanup.
        withContext(Dispatchers.Main) {
            VpnState.nodeName.value = null
            VpnState.country.value = null
            VpnState.switching.value = false
            VpnState.connectedAt.value = null
            VpnState.status.value = VpnStatus.STOPPED
            ServiceCompat.stopForeground(this@BoxVpnService, ServiceCompat.STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    // ------------------------------------------------------------------------
    // Credential startup
    // ------------------------------------------------------------------------

    /**
     * Uses the cached credential unless it is missing or has less than
     * [MIN_CONFIG_LIFETIME_MS] left; otherwise obtains a new one. The flag tells
     * whether a new credential was obtained.
     */
    private suspend fun acquireCredential(): Pair<VpnCredential, Boolean> {
        val access = App.instance.access
        val cached = access.cached()
        // Example: a cached credential that expires in 90 s has 90_000 < 120_000 ms left, so a new
        // one is obtained.
        if (cached != null && cached.expiresAt - System.currentTimeMillis() > MIN_CONFIG_LIFETIME_MS) {
            return cached to false
        }
        return access.obtain() to true
    }

    /**
     * Does nothing while no server exists. The credential and UI are updated only after the reload
     * returns, and reload exceptions reach the caller.
     */
    private fun applyCredential(next: VpnCredential) {
        val server = commandServer ?: return
        server.startOrReloadService(next.config, OverrideOptions())
        credential = next
        VpnState.nodeName.value = next.nodeName
        VpnState.country.value = next.country
        notifications.notify(NOTIFICATION_ID, buildNotification(connectedText(next)))
    }

    /**
     * Probes the tunnel; on failure waits, asks sing-box to reload the service and
     * probes again, [CONNECT_ATTEMPTS] probes in total. If none succeeds, the error
     * is shown on the screen.
     */
    private suspend fun verifyConnection() {
        // Four probes with three 4 s pauses. Each probe may take up to 5 s to connect plus 5 s to
        // read, so the worst case is about 4 × 10 + 12 = 52 s, not counting name resolution.
        repeat(CONNECT_ATTEMPTS) { attempt ->
            if (probe()) return
            if (attempt < CONNECT_ATTEMPTS - 1) {
                delay(CONNECT_PAUSE_MS)
                credential?.let { current ->
                    try {
                        commandServer?.startOrReloadService(current.config, OverrideOptions())
                    } catch (e: Exception) {
                        Log.w(TAG, "reconnect failed", e)
                    }
                }
            }
        }
        // The tunnel is not stopped here. The error is only shown.
        VpnState.error.value = "Нет соединения с VPN-сервером."
    }

    /**
     * Active probe through the tunnel: any 2xx or 3xx answer from [PROBE_URL] counts
     * as connected.
     */
    private fun probe(): Boolean {
        return try {
            val connection = URL(PROBE_URL).openConnection() as HttpURLConnection
            connection.connectTimeout = PROBE_TIMEOUT_MS
            connection.readTimeout = PROBE_TIMEOUT_MS
            // Redirects are not followed, so a 3xx from the probe host counts on its own without
            // contacting another host.
            connection.instanceFollowRedirects = false
            try {
                connection.responseCode in 200..399
            } finally {
                connection.disconnect()
            }
        } catch (e: IOException) {
            false
        }
    }

    // ------------------------------------------------------------------------
    // Renewal engine
    // ------------------------------------------------------------------------

    /**
     * Handles [ACTION_RENEW]: swaps to a newer cached credential if there is one,
     * otherwise renews right away.
     */
    private fun renewNow() {
        when (VpnState.status.value) {
            VpnStatus.STARTED -> {
                // No credential means there is nothing to renew. STARTING and STOPPING also ignore
                // the request.
                val current = credential ?: return
                renewJob?.cancel()
                clearAlert()
                val pending = App.instance.access.cached()
                    ?.takeIf { it.credentialId != current.credentialId && it.expiresAt > current.expiresAt }
                renewJob = launchRenewal(current, renewImmediately = pending == null, pending)
            }
            // The RENEW intent started an idle service, so it stops again.
            VpnStatus.STOPPED -> stopSelf()
            else -> Unit
        }
    }

    /**
     * Handles [ACTION_CHANGE_COUNTRY]: obtains a new credential while the current
     * tunnel stays up and applies it on success. On failure the current tunnel is
     * kept and the error is shown. Renewal is re-armed either way.
     */
    private fun changeCountry() {
        if (VpnState.status.value != VpnStatus.STARTED) return
        val current = credential ?: return
        // The running renewal is cancelled so it cannot apply a credential while the switch is in
        // progress.
        renewJob?.cancel()
        VpnState.switching.value = true
        VpnState.error.value = null
        VpnState.errorCode.value = null
        renewJob = scope.launch {
            var successor: VpnCredential? = null
            try {
                val next = App.instance.access.obtain()
                applyCredential(next)
                successor = next
                // A failed check after switching only shows the error. The new credential stays
                // applied.
                verifyConnection()
            } catch (e: CancellationException) {
                // Cancellation (a stop, or a renew request replacing renewJob) must not leave the
                // switching flag set, whether it comes while obtaining or while verifying.
                VpnState.switching.value = false
                throw e
            } catch (e: Exception) {
                // A credential that fails to load is not applied either.
                Log.w(TAG, "country change failed", e)
                VpnState.error.value = e.userMessage()
                VpnState.errorCode.value = (e as? ApiException)?.code
            }
            VpnState.switching.value = false
            // A failed change must not disarm renewal: keep renewing the current credential.
            renewJob = launchRenewal(successor ?: current, renewImmediately = false)
        }
    }

    /**
     * Renewal loop shared by every caller. Applies [pending] after [APPLY_DELAY_MS]
     * if given, then waits for the current credential's `renewAfter` (skipped once
     * when [renewImmediately]), renews, and applies the replacement after
     * [APPLY_DELAY_MS]. Ends when [renew] returns null or the job is cancelled.
     */
    private fun launchRenewal(
        start: VpnCredential,
        renewImmediately: Boolean,
        pending: VpnCredential? = null,
    ): Job = scope.launch {
        var current = start
        if (pending != null) {
            delay(APPLY_DELAY_MS)
            current = applyOrKeep(pending, current)
        }
        // After a pending credential the current one's renewAfter is awaited, even when
        // renewImmediately is set.
        var now = renewImmediately && pending == null
        while (isActive) {
            if (!now) {
                // A renewAfter already in the past gives a zero delay and renews at once.
                delay((current.renewAfter - System.currentTimeMillis()).coerceAtLeast(0))
            }
            now = false
            // A null means renew has already shown the reason and called stopVpn.
            val next = renew(current) ?: return@launch
            // The old credential keeps serving for APPLY_DELAY_MS after the new one is obtained.
            delay(APPLY_DELAY_MS)
            current = applyOrKeep(next, current)
        }
    }

    /**
     * Applies [next] and returns it. One that fails to load is shown and not applied, so
     * [current] keeps serving and renewal goes on from it.
     */
    private fun applyOrKeep(next: VpnCredential, current: VpnCredential): VpnCredential = try {
        applyCredential(next)
        next
    } catch (e: Exception) {
        Log.w(TAG, "reload failed", e)
        VpnState.error.value = e.userMessage()
        current
    }

    /**
     * Obtains the replacement for [current]; returns it, or null when the pipeline
     * should end.
     *
     * - Login required (401 or not logged in), no access (402) and other refusals
     *   (403..422): the current node keeps serving until it expires, with an alert.
     * - Other failures are retried with a doubling delay, or the server's retry
     *   hint, until [current] expires.
     */
    private suspend fun renew(current: VpnCredential): VpnCredential? {
        var delayMs = RETRY_MIN_MS
        var reason = REASON_NO_CONNECTION
        while (true) {
            // Recomputed on every attempt, so retries never run past this credential's expiry.
            val remaining = current.expiresAt - System.currentTimeMillis()
            if (remaining <= 0) {
                // Credential expired: stop with the last known reason.
                expire(reason)
                return null
            }
            try {
                val next = App.instance.access.obtain()
                clearAlert()
                return next
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "renew failed", e)
                val api = e as? ApiException
                when {
                    e is NotLoggedInException || api?.status == 401 ->
                        return holdUntilExpiry(current, "Требуется вход", REASON_LOGIN)
                    api?.status == 402 -> {
                        VpnState.errorCode.value = CODE_PAYMENT_REQUIRED
                        return holdUntilExpiry(current, "Доступ закончился", REASON_NO_ACCESS)
                    }
                    // api is non-null here because a null status is not in 403..422.
                    api?.status in 403..422 -> return holdUntilExpiry(current, "VPN-доступ", api!!.firstMessage)
                }
                // Show the server's message for failures that are not network errors.
                if (api != null && !api.isNetwork) reason = api.firstMessage
                val hint = api?.retryAfterSeconds
                val retryMs = when {
                    // The hint is in seconds. Example: a hint of 30 waits 30_000 ms.
                    hint != null -> hint * 1_000
                    // Service unavailable without a hint: wait longer.
                    api?.status == 503 -> RETRY_UNAVAILABLE_MS
                    else -> delayMs
                }
                // Clamped to at least 1 s and at most the time left. The upper bound is raised to
                // the floor so the range stays valid when less than 1 s remains. Example: 3 s left
                // with a 5 s delay waits 3 s.
                val wait = retryMs.coerceIn(RETRY_FLOOR_MS, remaining.coerceAtLeast(RETRY_FLOOR_MS))
                delay(wait)
                // Backoff goes 5, 10, 20, 40, 80, 160 and then 300 s. It doubles even when a hint
                // or the 503 delay was used.
                delayMs = (delayMs * 2).coerceAtMost(RETRY_MAX_MS)
            }
        }
    }

    /**
     * Current node keeps serving until expiry, with the problem in the foreground
     * notification and as an alert; then the tunnel is stopped.
     */
    private suspend fun holdUntilExpiry(
        current: VpnCredential,
        title: String,
        reason: String,
    ): VpnCredential? {
        showAlert(title, reason)
        notifications.notify(NOTIFICATION_ID, buildNotification(reason))
        // The node keeps serving until expiry. Cancellation from a stop, renew request or country
        // change ends the wait without expiring.
        delay((current.expiresAt - System.currentTimeMillis()).coerceAtLeast(0))
        expire(reason)
        return null
    }

    /** Shows [reason] on the screen and stops the tunnel. */
    private fun expire(reason: String) {
        VpnState.error.value = reason
        stopVpn()
    }

    // ------------------------------------------------------------------------
    // Notification
    // ------------------------------------------------------------------------

    private fun connectedText(current: VpnCredential): String {
        // Prefers the country's display name, then the node name. If both are missing, only the
        // status is shown.
        val name = App.instance.countries.find(current.country)?.name ?: current.nodeName
        return if (name != null) "Подключено · $name" else "Подключено"
    }

    private fun buildNotification(text: String): Notification = NotificationCompat.Builder(this, CHANNEL_ID)
        .setSmallIcon(android.R.drawable.ic_lock_lock)
        .setContentTitle("VPN")
        .setContentText(text)
        .setOngoing(true)
        .setContentIntent(openAppIntent())
        .addAction(0, "Отключить", stopIntent())
        .build()

    /** Dismissible alert — separate from the foreground notification, which can be
     *  collapsed or hidden. Posted under one fixed id, so a new alert replaces the
     *  previous one. */
    private fun showAlert(title: String, text: String) {
        notifications.notify(
            ALERT_NOTIFICATION_ID,
            NotificationCompat.Builder(this, ALERT_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_lock_lock)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                .setContentIntent(openAppIntent())
                .setAutoCancel(true)
                .build(),
        )
    }

    private fun clearAlert() = notifications.cancel(ALERT_NOTIFICATION_ID)

    /** Tapping either notification opens the app. */
    private fun openAppIntent(): PendingIntent = PendingIntent.getActivity(
        this,
        0,
        Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    private fun stopIntent(): PendingIntent = PendingIntent.getService(
        this,
        1,
        Intent(this, BoxVpnService::class.java).setAction(ACTION_STOP),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    // ------------------------------------------------------------------------
    // PlatformInterface
    // ------------------------------------------------------------------------

    override fun openTun(options: TunOptions): Int {
        // A non-null prepare result means VPN permission is not granted or was revoked.
        if (prepare(this) != null) error("android: missing vpn permission")

        val builder = Builder()
            .setSession("sing-box")
            .setMtu(options.mtu)

        // setMetered is available only from API 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) builder.setMetered(false)

        forEachPrefix(options.inet4Address) { builder.addAddress(it.address(), it.prefix()) }
        forEachPrefix(options.inet6Address) { builder.addAddress(it.address(), it.prefix()) }

        if (options.autoRoute) {
            // A DNS server is set only when sing-box manages routing.
            builder.addDnsServer(options.dnsServerAddress.value)

            // IpPrefix-based addRoute and excludeRoute need API 33. Older versions get ranges from
            // sing-box that already leave out the excluded addresses.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                val routeAddress = options.inet4RouteAddress
                if (routeAddress.hasNext()) {
                    forEachPrefix(routeAddress) { builder.addRoute(it.toIpPrefix()) }
                } else if (options.inet4Address.hasNext()) {
                    builder.addRoute("0.0.0.0", 0)
                }

                val route6Address = options.inet6RouteAddress
                if (route6Address.hasNext()) {
                    forEachPrefix(route6Address) { builder.addRoute(it.toIpPrefix()) }
                } else if (options.inet6Address.hasNext()) {
                    builder.addRoute("::", 0)
                }

                forEachPrefix(options.inet4RouteExcludeAddress) { builder.excludeRoute(it.toIpPrefix()) }
                forEachPrefix(options.inet6RouteExcludeAddress) { builder.excludeRoute(it.toIpPrefix()) }
            } else {
                forEachPrefix(options.inet4RouteRange) { builder.addRoute(it.address(), it.prefix()) }
                forEachPrefix(options.inet6RouteRange) { builder.addRoute(it.address(), it.prefix()) }
            }
        }

        val fd = builder.establish()
            ?: error("android: the application is not prepared or is revoked")
        // Kept so shutdown can close it. sing-box gets the raw number, while this object keeps
        // ownership.
        tunFd = fd
        return fd.fd
    }

    override fun autoDetectInterfaceControl(fd: Int) {
        // protect keeps sing-box's own outbound sockets from being routed back into the tunnel.
        protect(fd)
    }

    override fun usePlatformAutoDetectInterfaceControl(): Boolean = true
    override fun useProcFS(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q

    override fun findConnectionOwner(
        ipProtocol: Int,
        sourceAddress: String,
        sourcePort: Int,
        destinationAddress: String,
        destinationPort: Int,
    ): ConnectionOwner = error("android: find connection owner is not supported")

    override fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        DefaultNetworkMonitor.start(connectivity)
        DefaultNetworkMonitor.setListener(listener)
    }

    override fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        DefaultNetworkMonitor.setListener(null)
    }

    override fun getInterfaces(): NetworkInterfaceIterator {
        // Java interfaces are read once and matched by name. Networks without link properties,
        // capabilities or a matching interface are skipped.
        val interfaces = Collections.list(NetworkInterface.getNetworkInterfaces())
        val output = mutableListOf<io.nekohasekai.libbox.NetworkInterface>()
        for (network in connectivity.allNetworks) {
            val linkProperties = connectivity.getLinkProperties(network) ?: continue
            val capabilities = connectivity.getNetworkCapabilities(network) ?: continue
            val javaInterface = interfaces.find { it.name == linkProperties.interfaceName } ?: continue
            val boxInterface = io.nekohasekai.libbox.NetworkInterface().apply {
                name = linkProperties.interfaceName
                dnsServer = StringArray(
                    linkProperties.dnsServers.mapNotNull { it.hostAddress }.iterator(),
                )
                // libbox interface types: 0 Wi-Fi, 1 cellular, 2 ethernet, 3 other.
                type = when {
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 0
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 1
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> 2
                    else -> 3
                }
            }
            boxInterface.index = javaInterface.index
            // getMTU can throw SocketException. In that case the MTU is left unset.
            runCatching { boxInterface.mtu = javaInterface.mtu }
            boxInterface.addresses = StringArray(
                javaInterface.interfaceAddresses.map { it.toPrefix() }.iterator(),
            )
            var flags = 0
            if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                // Without the INTERNET capability the interface is reported with neither UP nor
                // RUNNING set.
                flags = OsConstants.IFF_UP or OsConstants.IFF_RUNNING
            }
            if (javaInterface.isLoopback) flags = flags or OsConstants.IFF_LOOPBACK
            if (javaInterface.isPointToPoint) flags = flags or OsConstants.IFF_POINTOPOINT
            if (javaInterface.supportsMulticast()) flags = flags or OsConstants.IFF_MULTICAST
            boxInterface.flags = flags
            boxInterface.metered = !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
            output += boxInterface
        }
        return InterfaceArray(output.iterator())
    }

    override fun underNetworkExtension(): Boolean = false
    override fun includeAllNetworks(): Boolean = false
    override fun clearDNSCache() {}
    override fun readWIFIState(): WIFIState? = null

    override fun localDNSTransport(): LocalDNSTransport? = null

    override fun sendNotification(notification: io.nekohasekai.libbox.Notification) {}

    override fun systemCertificates(): StringIterator {
        val certificates = mutableListOf<String>()
        // AndroidCAStore holds both system and user-installed CAs and is loaded without a stream
        // or password.
        val keyStore = KeyStore.getInstance("AndroidCAStore")
        keyStore.load(null, null)
        val aliases = keyStore.aliases()
        while (aliases.hasMoreElements()) {
            val certificate = keyStore.getCertificate(aliases.nextElement()) ?: continue
            // NO_WRAP puts the body on one line between the PEM markers.
            val encoded = Base64.encodeToString(certificate.encoded, Base64.NO_WRAP)
            certificates.add("-----BEGIN CERTIFICATE-----\n$encoded\n-----END CERTIFICATE-----")
        }
        return StringArray(certificates.iterator())
    }

    // ------------------------------------------------------------------------
    // CommandServerHandler
    // ------------------------------------------------------------------------

    override fun getSystemProxyStatus(): SystemProxyStatus = SystemProxyStatus()
    override fun setSystemProxyEnabled(isEnabled: Boolean) {}
    override fun serviceStop() = stopVpn()

    /**
     * Reloads with the currently applied config. Does nothing before a credential is applied or
     * after shutdown.
     */
    override fun serviceReload() {
        val current = credential ?: return
        commandServer?.startOrReloadService(current.config, OverrideOptions())
    }

    override fun writeDebugMessage(message: String?) {
        Log.d(TAG, message ?: "")
    }

    // ------------------------------------------------------------------------

    private class StringArray(private val iterator: Iterator<String>) : StringIterator {
        override fun len(): Int = 0
        override fun hasNext(): Boolean = iterator.hasNext()
        override fun next(): String = iterator.next()
    }

    private class InterfaceArray(
        private val iterator: Iterator<io.nekohasekai.libbox.NetworkInterface>,
    ) : NetworkInterfaceIterator {
        override fun hasNext(): Boolean = iterator.hasNext()
        override fun next(): io.nekohasekai.libbox.NetworkInterface = iterator.next()
    }

    private fun forEachPrefix(iterator: RoutePrefixIterator, block: (RoutePrefix) -> Unit) {
        while (iterator.hasNext()) block(iterator.next())
    }

    /**
     * getByName on a literal address performs no DNS lookup.
     */
    private fun RoutePrefix.toIpPrefix(): IpPrefix =
        IpPrefix(InetAddress.getByName(address()), prefix())

    private fun InterfaceAddress.toPrefix(): String =
        if (address is Inet6Address) {
            // Rebuilding the address from its raw bytes drops the scope id, so the text has no
            // "%interface" suffix.
            Inet6Address.getByAddress(address.address).hostAddress + "/" + networkPrefixLength
        } else {
            address.hostAddress + "/" + networkPrefixLength
        }

    companion object {
        private const val TAG = "BoxVpnService"
        private const val CHANNEL_ID = "vpn"
        private const val ALERT_CHANNEL_ID = "vpn_alerts"
        private const val NOTIFICATION_ID = 1
        private const val ALERT_NOTIFICATION_ID = 2

        const val ACTION_START = "lat.level.vpn.action.START"
        const val ACTION_STOP = "lat.level.vpn.action.STOP"
        const val ACTION_RENEW = "lat.level.vpn.action.RENEW"
        const val ACTION_CHANGE_COUNTRY = "lat.level.vpn.action.CHANGE_COUNTRY"

        /** Value of [VpnState.errorCode] when renewal fails with 402. */
        const val CODE_PAYMENT_REQUIRED = "payment_required"

        /** A cached credential with less than this left is not used at start. */
        private const val MIN_CONFIG_LIFETIME_MS = 120_000L

        /** Retry delays for failed renewals; a server retry hint takes precedence,
         *  `RETRY_UNAVAILABLE_MS` stands in for a 503 without one. */
        private const val RETRY_MIN_MS = 5_000L
        private const val RETRY_MAX_MS = 300_000L
        private const val RETRY_FLOOR_MS = 1_000L
        private const val RETRY_UNAVAILABLE_MS = 60_000L

        /** Active-probe connection verification (see [probe]). */
        private const val PROBE_URL = "https://www.gstatic.com/generate_204"
        private const val PROBE_TIMEOUT_MS = 5_000
        private const val CONNECT_ATTEMPTS = 4
        private const val CONNECT_PAUSE_MS = 4_000L

        // Reasons shown on the screen and in notifications.
        private const val REASON_LOGIN = "Войдите в аккаунт снова."
        private const val REASON_NO_ACCESS = "Доступ закончился: выберите тариф."
        private const val REASON_NO_CONNECTION = "Нет связи с сервером."

        /** Delay between obtaining a new credential and applying it. */
        private const val APPLY_DELAY_MS = 20_000L

        /**
         * Checked from the caller's process, so a request is never sent while not connected.
         * startService throws IllegalStateException when background starts are not allowed.
         */
        fun requestRenew(context: Context) {
            if (VpnState.status.value != VpnStatus.STARTED) return
            try {
                context.startService(
                    Intent(context, BoxVpnService::class.java).setAction(ACTION_RENEW),
                )
            } catch (e: IllegalStateException) {
                // Background service start refused.
                Log.w(TAG, "renew request failed", e)
            }
        }

        fun requestCountryChange(context: Context) {
            if (VpnState.status.value != VpnStatus.STARTED) return
            try {
                context.startService(
                    Intent(context, BoxVpnService::class.java).setAction(ACTION_CHANGE_COUNTRY),
                )
            } catch (e: IllegalStateException) {
                Log.w(TAG, "country change request failed", e)
            }
        }
    }
}
