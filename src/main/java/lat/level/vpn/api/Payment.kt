/*
 * Describes one payment record for kotlinx.serialization, with id and status required and every
 * other field defaulted so that payloads lacking those keys still decode.
 */
package lat.level.vpn.api

import kotlinx.serialization.Serializable

@Serializable
data class Payment(
    val id: String,
    val amount: Double? = null,
    val currency: String = "",
    val purpose: String? = null,
    val autoRenew: Boolean? = null,
    val tariffCode: String? = null,
    val subscriptionId: Long? = null,
    val status: String,
    val provider: String = "",
    val confirmationUrl: String? = null,
    val returnUrl: String? = null,
    val failureReason: String? = null,
    val transactionId: Long? = null,
    val createdAt: String? = null,
    val finishedAt: String? = null,
) {
    /**
     * These are the status values the code names, but status is a plain String, so any other value
     * still decodes without error.
     */
    companion object {
        const val STATUS_PENDING = "pending"
        const val STATUS_SUCCEEDED = "succeeded"
        const val STATUS_CANCELED = "canceled"
        const val STATUS_FAILED = "failed"
    }
}
