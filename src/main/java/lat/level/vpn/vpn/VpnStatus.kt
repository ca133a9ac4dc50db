/*
 * Lifecycle states of the VPN, held in VpnState.status, which starts at STOPPED.
 */
package lat.level.vpn.vpn

enum class VpnStatus { STOPPED, STARTING, STARTED, STOPPING }
