/*
 * Serializable payload holding email, code and new password; all three have no defaults, so
 * decoding requires each one.
 */
package lat.level.vpn.api

import kotlinx.serialization.Serializable

@Serializable
data class PasswordResetBody(
    val email: String,
    val code: String,
    val newPassword: String,
)
