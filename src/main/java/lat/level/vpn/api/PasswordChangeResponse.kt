/*
 * Serializable password-change result; if the changed field is missing, decoding gives false.
 */
package lat.level.vpn.api

import kotlinx.serialization.Serializable

@Serializable
data class PasswordChangeResponse(val changed: Boolean = false)
