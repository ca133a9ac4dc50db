/*
 * Serializable access request carrying a device, nonce and signature, plus an optional country
 * that defaults to null.
 */
package lat.level.vpn.api

import kotlinx.serialization.Serializable

@Serializable
data class VpnAccessRequest(
    val device: Ref,
    val nonce: String,
    val signature: String,
    val country: String? = null,
)
