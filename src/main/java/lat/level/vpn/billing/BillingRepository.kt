/*
 * Holds the tariff list and the current subscription from VpnApi in state flows that callers
 * observe. The refresh methods fetch and publish new values. setAutoRenew and changeRenewalTariff
 * act on the id of the subscription already loaded, so refreshSubscription must first have
 * returned non-null; both then publish what the server sends back.
 */
package lat.level.vpn.billing

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import lat.level.vpn.api.Subscription
import lat.level.vpn.api.Tariff
import lat.level.vpn.api.VpnApi

class BillingRepository(private val api: VpnApi) {

    private val _tariffs = MutableStateFlow<List<Tariff>>(emptyList())
    val tariffs: StateFlow<List<Tariff>> = _tariffs

    private val _subscription = MutableStateFlow<Subscription?>(null)
    val subscription: StateFlow<Subscription?> = _subscription

    suspend fun refreshTariffs(): List<Tariff> {
        // Tariffs without a sortOrder go last, so orders 2, null, 1 become 1, 2, null.
        val list = api.tariffs().sortedBy { it.sortOrder ?: Int.MAX_VALUE }
        _tariffs.value = list
        return list
    }

    suspend fun refreshSubscription(): Subscription? {
        val sub = api.subscription()
        _subscription.value = sub
        return sub
    }

    suspend fun setAutoRenew(autoRenew: Boolean): Subscription {
        val current = _subscription.value ?: error("Подписки нет")
        val updated = api.setAutoRenew(current.id, autoRenew)
        _subscription.value = updated
        return updated
    }

    suspend fun changeRenewalTariff(tariffId: Long): Subscription {
        val current = _subscription.value ?: error("Подписки нет")
        val updated = api.changeRenewalTariff(current.id, tariffId)
        _subscription.value = updated
        return updated
    }

    fun clear() { _subscription.value = null }
}
