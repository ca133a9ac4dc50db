/*
 * Serializable user account record, where only id and email must be present when decoding.
 */
package lat.level.vpn.api

import kotlinx.serialization.Serializable

/**
 * Omitted fields take their defaults, so a missing isActive becomes true.
 */
@Serializable
data class User(
    val id: Long,
    val email: String,
    val name: String? = null,
    val isActive: Boolean = true,
    val paidSince: String? = null,
    val paidUntil: String? = null,
    val balance: Double? = null,
    val hasAccess: Boolean? = null
)
