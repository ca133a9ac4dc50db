/*
 * Holds one recurring subscription as a kotlinx-serializable record whose optional fields default
 * to null, zero or false when absent, with dates kept as raw strings.
 */
package lat.level.vpn.api

import kotlinx.serialization.Serializable

/**
 * Suscripción recurrente.
 * `status` ∈ [STATUS_ACTIVE], [STATUS_CANCELED], [STATUS_PAST_DUE].
 */
@Serializable
data class Subscription(
    val id: Long,
    val status: String,
    val autoRenew: Boolean? = null,
    val tariffId: Long? = null,
    val tariffCode: String? = null,
    val tariffName: String? = null,
    val price: Double = 0.0,
    val paidSince: String? = null,
    val paidUntil: String? = null,
    val nextChargeAt: String? = null,
    val failedAttempts: Int = 0,
    val hasPaymentMethod: Boolean = false,
    val lastPaidAt: String? = null,
    val createdAt: String? = null
) {
    /**
     * Since status is a plain String, values other than these three still decode, so comparisons
     * must allow no match.
     */
    companion object {
        const val STATUS_ACTIVE = "active"
        const val STATUS_CANCELED = "canceled"
        const val STATUS_PAST_DUE = "past_due"
    }
}
