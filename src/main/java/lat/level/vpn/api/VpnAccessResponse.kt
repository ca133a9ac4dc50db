/*
 * Serializable access response with a credential id, config text, and expiry and renewal times
 * kept as strings; country and nodeName default to null, configVersion to 0.
 */
package lat.level.vpn.api

import kotlinx.serialization.Serializable

@Serializable
data class VpnAccessResponse(
    val credentialId: String,
    val country: String? = null,
    val expiresAt: String,
    val renewAfter: String,
    val nodeName: String? = null,
    val configVersion: Int = 0,
    val config: String,
)
