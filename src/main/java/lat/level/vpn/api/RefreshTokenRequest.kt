/*
 * Serializable request body with one required field, the refreshToken string.
 */
package lat.level.vpn.api

import kotlinx.serialization.Serializable

@Serializable
data class RefreshTokenRequest(val refreshToken: String)
