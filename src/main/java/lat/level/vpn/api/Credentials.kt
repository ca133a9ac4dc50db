/*
 * Serializable email and password pair; decoding requires both fields because neither has a
 * default.
 */
package lat.level.vpn.api

import kotlinx.serialization.Serializable

@Serializable
data class Credentials(
    val email: String,
    val password: String,
)
