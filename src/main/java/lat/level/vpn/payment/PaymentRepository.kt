package lat.level.vpn.payment

import android.content.Context
import android.os.SystemClock
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import lat.level.vpn.account.AccountRepository
import lat.level.vpn.api.ApiException
import lat.level.vpn.api.Payment
import lat.level.vpn.api.VpnApi
import lat.level.vpn.billing.BillingRepository
import lat.level.vpn.storage.SecureStore
import lat.level.vpn.vpn.AccessRepository
import lat.level.vpn.vpn.BoxVpnService

/**
 * Drives the payment flow.
 *
 *  - [buyTariff] creates a payment on the backend and remembers its id in
 *    [SecureStore] so it can be checked again later.
 *  - [onReturnedToApp] starts the confirmation poll for a payment that is
 *    awaiting the user's return; [checkPending] re-checks a persisted id
 *    when nothing is in flight.
 *  - The poll runs until the status reaches a final state or a bounded
 *    timeout hits.
 */
class PaymentRepository(
    private val context: Context,
    private val api: VpnApi,
    private val store: SecureStore,
    private val account: AccountRepository,
    private val billing: BillingRepository,
    private val access: AccessRepository,
    private val scope: CoroutineScope,
) {

    val state = MutableStateFlow<PaymentState>(PaymentState.Idle)

    private var job: Job? = null

    /**
     * Creates a payment on the backend. The payment id is persisted so it can
     * be re-checked later via [checkPending], and the state moves to
     * [PaymentState.AwaitingReturn].
     */
    suspend fun buyTariff(
        tariffId: Long,
        autoRenew: Boolean,
    ): Payment {
        val payment = api.buyTariff(
            tariffId = tariffId,
            autoRenew = autoRenew,
            returnUrl = RETURN_URL,
        )
        store.putString(KEY_PENDING, payment.id)
        state.value = PaymentState.AwaitingReturn(payment.id)
        return payment
    }

    /**
     * Cheap: only acts when the state is idle and a payment id is persisted;
     * then it runs a single confirmation check for that id.
     */
    fun checkPending() {
        // Only from Idle, so a poll already in flight or an unread result is never replaced. A
        // zero duration makes the deadline "now", so exactly one request is made.
        if (state.value == PaymentState.Idle) {
            val saved = store.getString(KEY_PENDING) ?: return
            startCheck(paymentId = saved, pollDuration = 0L)
        }
    }

    fun onReturnedToApp() {
        // Arms the poll only when a payment is awaiting the user's return.
        (state.value as? PaymentState.AwaitingReturn)
            ?.let { startCheck(it.paymentId, POLL_DURATION_MS) }
    }

    fun dismiss() {
        if (state.value is PaymentState.Finished) {
            state.value = PaymentState.Idle
        }
    }

    fun reset() {
        job?.cancel()
        job = null
        store.remove(KEY_PENDING)
        state.value = PaymentState.Idle
    }

    private fun startCheck(paymentId: String, pollDuration: Long) {
        state.value = PaymentState.Checking(paymentId)
        // The previous poll is cancelled first, so only one coroutine writes the state. Because
        // the state is already Checking, a repeated onReturnedToApp no longer matches
        // AwaitingReturn.
        job?.cancel()
        job = scope.launch {
            val resolved = poll(paymentId, pollDuration)
            if (resolved != null) {
                clearPending(resolved)
                if (resolved == PaymentOutcome.SUCCEEDED) onSucceeded()
                state.value = PaymentState.Finished(resolved)
            } else {
                // Backend rejected this id (403/404). Drop the pending id so
                // it isn't re-checked again.
                store.remove(KEY_PENDING)
                state.value = PaymentState.Idle
            }
        }
    }

    private fun clearPending(outcome: PaymentOutcome) {
        // `PROCESSING` has no final answer yet: keep the pending id so a later
        // [checkPending] re-checks it. Every other outcome clears it.
        if (outcome != PaymentOutcome.PROCESSING) store.remove(KEY_PENDING)
    }

    /**
     * Waits until backend reports `succeeded` / `canceled` / `failed`, or
     * the deadline ([pollDuration] from now) elapses. API errors other than
     * 403/404 don't abort the loop.
     *
     * Returns `null` when the backend rejected the payment id (HTTP 403/404).
     */
    private suspend fun poll(paymentId: String, pollDuration: Long): PaymentOutcome? {
        // elapsedRealtime is monotonic, so wall-clock changes don't stretch or cut the window.
        // With 120 s and 2.5 s steps, that is about 49 requests at most, fewer with network
        // latency.
        val deadline = SystemClock.elapsedRealtime() + pollDuration
        while (true) {
            val status = try {
                api.payment(paymentId).status
            } catch (e: ApiException) {
                if (e.status == 403 || e.status == 404) return null
                // Any other API error — keep polling within the window.
                null
            }
            when (status) {
                Payment.STATUS_SUCCEEDED -> return PaymentOutcome.SUCCEEDED
                Payment.STATUS_CANCELED, Payment.STATUS_FAILED -> return PaymentOutcome.CANCELED
            }
            // The deadline is tested after the request, so even a zero window gets one answer.
            if (SystemClock.elapsedRealtime() >= deadline) return PaymentOutcome.PROCESSING
            delay(POLL_INTERVAL_MS)
        }
    }

    /**
     * After a successful charge we re-sync account, subscription, and tariffs;
     * the first failure skips the remaining refreshes. If the user had no
     * access before, we obtain access and ask the VPN service to renew.
     */
    private suspend fun onSucceeded() {
        // Read before refresh, because refresh updates the user.
        val hadAccess = account.user.value?.hasAccess == true
        try {
            account.refresh()
            billing.refreshSubscription()
            billing.refreshTariffs()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
        }
        if (hadAccess) return
        try {
            access.obtain()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Without obtained access, the VPN renew request is skipped.
            return
        }
        try {
            BoxVpnService.requestRenew(context)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
        }
    }

    companion object {
        /** URI passed to the backend as the payment's return URL. */
        const val RETURN_URL = "vpnapp://payment-result"

        private const val POLL_INTERVAL_MS = 2_500L
        private const val POLL_DURATION_MS = 120_000L

        private const val KEY_PENDING = "pending_payment_id"
    }
}
