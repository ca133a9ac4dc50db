/*
 * Tracks a network that has internet and is not restricted, and reports its interface name and
 * index to a libbox InterfaceUpdateListener. start registers one callback on the main looper:
 * best-matching on S and later, requestNetwork on P and later, and the default-network callback
 * below that. The callback writes the shared volatile defaultNetwork and pushes each change to the
 * listener. stop unregisters the callback and clears that state. setListener reports the current
 * state right away, whether it is called before or after start.
 */
package lat.level.vpn.vpn

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Handler
import android.os.Looper
import io.nekohasekai.libbox.InterfaceUpdateListener
import java.net.NetworkInterface

object DefaultNetworkMonitor {
    @Volatile private var defaultNetwork: Network? = null
    @Volatile private var connectivity: ConnectivityManager? = null
    @Volatile private var listener: InterfaceUpdateListener? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    private val request = NetworkRequest.Builder()
        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
        .build()

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            defaultNetwork = network
            notifyListener()
        }

        override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
            // Only capability changes on the tracked network are reported; changes on other
            // networks are ignored.
            if (network == defaultNetwork) notifyListener()
        }

        override fun onLost(network: Network) {
            if (network == defaultNetwork) {
                defaultNetwork = null
                notifyListener()
            }
        }
    }

    @Synchronized
    fun start(cm: ConnectivityManager) {
        // Repeated starts do nothing until stop clears connectivity, so the callback is registered
        // at most once.
        if (connectivity != null) return
        connectivity = cm
        // Seeds the current network so a listener notified before the first callback still gets a
        // real interface.
        defaultNetwork = cm.activeNetwork
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            cm.registerBestMatchingNetworkCallback(request, callback, mainHandler)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            cm.requestNetwork(request, callback, mainHandler)
        } else {
            cm.registerDefaultNetworkCallback(callback, mainHandler)
        }
    }

    @Synchronized
    fun stop() {
        val cm = connectivity ?: return
        // A throwing unregister does not stop the state from being cleared below.
        runCatching { cm.unregisterNetworkCallback(callback) }
        connectivity = null
        defaultNetwork = null
    }

    fun setListener(listener: InterfaceUpdateListener?) {
        this.listener = listener
        notifyListener()
    }

    private fun notifyListener() {
        val l = listener ?: return
        val n = defaultNetwork
        if (n == null) {
            // With no network, the listener gets an empty name and index -1.
            l.updateDefaultInterface("", -1, false, false)
            return
        }
        // If the link properties, the interface name or the index can't be resolved, nothing is
        // sent, and the listener keeps its last value.
        val cm = connectivity ?: return
        val lp = cm.getLinkProperties(n) ?: return
        val name = lp.interfaceName ?: return
        val idx = runCatching { NetworkInterface.getByName(name)?.index }.getOrNull() ?: return
        l.updateDefaultInterface(name, idx, false, false)
    }
}
