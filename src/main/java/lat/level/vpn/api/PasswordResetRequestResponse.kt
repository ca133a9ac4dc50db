/*
 * Serializable result of a password reset request; a missing sent field decodes as false.
 */
package lat.level.vpn.api

import kotlinx.serialization.Serializable

@Serializable
data class PasswordResetRequestResponse(
    val sent: Boolean = false,
)
