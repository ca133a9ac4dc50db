/*
 * Serializable payload with only an email, which has no default and must be present.
 */
package lat.level.vpn.api

import kotlinx.serialization.Serializable

@Serializable
data class PasswordResetRequestBody(val email: String)
