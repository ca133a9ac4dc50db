/*
 * Holds one decoded API error, and every field defaults to null when absent.
 */
package lat.level.vpn.api

import kotlinx.serialization.Serializable

@Serializable
data class ApiError(
    val code: String? = null,
    val title: String? = null,
    val detail: String? = null,
    val source: ApiErrorSource? = null,
)
