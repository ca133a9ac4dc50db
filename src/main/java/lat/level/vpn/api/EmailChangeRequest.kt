/*
 * Serializable request body carrying a password and an email, both required non-null strings.
 */
package lat.level.vpn.api

import kotlinx.serialization.Serializable

@Serializable
data class EmailChangeRequest(
    val password: String,
    val email: String,
)
