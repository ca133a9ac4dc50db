/*
 * Holds the pointer naming the field an error refers to, or null.
 */
package lat.level.vpn.api

import kotlinx.serialization.Serializable

@Serializable
data class ApiErrorSource(
    val pointer: String? = null,
)
