/*
 * Decoding requires token, refreshToken and user, since none has a default.
 */
package lat.level.vpn.api

import kotlinx.serialization.Serializable

@Serializable
data class AuthResponse(
    val token: String,
    val refreshToken: String,
    val user: User,
)
