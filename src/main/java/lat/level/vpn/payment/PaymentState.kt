package lat.level.vpn.payment

/**
 * Idle → AwaitingReturn → Checking → Finished → Idle (via dismiss).
 */
sealed interface PaymentState {
    data object Idle : PaymentState

    /** A payment was created; waiting for the user to return to the app. */
    data class AwaitingReturn(val paymentId: String) : PaymentState

    /**
     * A poll for this id is running.
     */
    data class Checking(val paymentId: String) : PaymentState

    data class Finished(val outcome: PaymentOutcome) : PaymentState
}
