/*
 * Serializable payload holding one tariff reference, encoded by kotlinx.serialization as a single
 * field.
 */
package lat.level.vpn.api

import kotlinx.serialization.Serializable

@Serializable
data class RenewalTariffRequest(
    val tariff: LongRef,
)
