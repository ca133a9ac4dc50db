/*
 * Serializable payload pairing a tariff reference with an auto-renew flag and a return URL string.
 */
package lat.level.vpn.api

import kotlinx.serialization.Serializable

@Serializable
data class TariffPaymentRequest(
    val tariff: LongRef,
    val autoRenew: Boolean,
    val returnUrl: String,
)
