/*
 * Serializable record of one balance transaction, pairing its amount with a balance value.
 */
package lat.level.vpn.api

import kotlinx.serialization.Serializable

/**
 * Only type, paidUntil and comment default to null, so only they may be missing from decoded
 * input.
 */
@Serializable
data class BalanceTransaction(
    val id: Long,
    val amount: Double,
    val balance: Double,
    val reason: String,
    val type: String? = null,
    val paidUntil: String? = null,
    val comment: String? = null,
    val createdAt: String
)
