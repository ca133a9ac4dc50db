package lat.level.vpn.payment

/**
 * Result carried by [PaymentState.Finished].
 */
enum class PaymentOutcome {
    /** Backend reported the payment as `succeeded`. */
    SUCCEEDED,

    /** Backend reported the payment as `canceled` or `failed`. */
    CANCELED,

    /** Polling window elapsed without a final answer. */
    PROCESSING,
}
