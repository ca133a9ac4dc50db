/*
 * Serializable body holding one flag that switches automatic renewal on or off.
 */
package lat.level.vpn.api

import kotlinx.serialization.Serializable

@Serializable
data class AutoRenewRequest(val autoRenew: Boolean)
