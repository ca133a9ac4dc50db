/*
 * Carries the current and new password strings together as one serializable object.
 */
package lat.level.vpn.api

import kotlinx.serialization.Serializable

@Serializable
data class PasswordChangeRequest(val currentPassword: String, val newPassword: String)
