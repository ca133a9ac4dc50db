/*
 * Serializable credential record holding a user's config text, optional node and country names,
 * and expiry and renewal times.
 */
package lat.level.vpn.vpn

import kotlinx.serialization.Serializable

@Serializable
data class VpnCredential(
    val userId: Long,
    val credentialId: String,
    val config: String,
    val nodeName: String? = null,
    val requestedCountry: String? = null,
    val country: String? = null,
    val expiresAt: Long,
    val renewAfter: Long,
)
