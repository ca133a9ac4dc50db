/*
 * Serializable country record; city, exitIp and available default to null when absent, and
 * isDefault defaults to false.
 */
package lat.level.vpn.api

import kotlinx.serialization.Serializable

@Serializable
data class Country(
    val id: Long,
    val code: String,
    val name: String,
    val city: String? = null,
    val exitIp: String? = null,
    val isDefault: Boolean = false,
    val available: Boolean? = null,
)
