/*
 * Process-wide mutable flows for VPN status, error text and code, current node, country,
 * connection time and a switching flag.
 */
package lat.level.vpn.vpn

import kotlinx.coroutines.flow.MutableStateFlow

object VpnState {
    val status = MutableStateFlow(VpnStatus.STOPPED)
    val error = MutableStateFlow<String?>(null)
    val errorCode = MutableStateFlow<String?>(null)
    val nodeName = MutableStateFlow<String?>(null)
    val country = MutableStateFlow<String?>(null)
    val connectedAt = MutableStateFlow<Long?>(null)
    val switching = MutableStateFlow(false)
}
