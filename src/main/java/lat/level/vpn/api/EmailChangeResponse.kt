/*
 * Serializable response whose email and User fields are optional and default to null when missing.
 */
package lat.level.vpn.api

import kotlinx.serialization.Serializable

@Serializable
data class EmailChangeResponse(
    val email: String? = null,
    val user: User? = null,
)
