/*
 * Serializable profile update reply whose user field is null when absent from the input.
 */
package lat.level.vpn.api

import kotlinx.serialization.Serializable

@Serializable
data class ProfileUpdateResponse(
    val user: User? = null,
)
