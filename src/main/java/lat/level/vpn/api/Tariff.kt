/*
 * Holds one tariff record for kotlinx.serialization; only id is required, and any field missing
 * from the input takes its default.
 */
package lat.level.vpn.api

import kotlinx.serialization.Serializable

/**
 * Numeric fields default to zero and the rest to null, so a missing price decodes the same as an
 * explicit 0.0.
 */
@Serializable
data class Tariff(
    val id: Long,
    val code: String? = null,
    val name: String? = null,
    val price: Double = 0.0,
    val oldPrice: Double? = null,
    val currency: String? = null,
    val months: Int = 0,
    val bonusMonths: Int = 0,
    val totalMonths: Int = 0,
    val perMonth: Double = 0.0,
    val paidUntilAfterPurchase: String? = null,
    val discountPercent: Int? = null,
    val enabled: Boolean? = null,
    val sortOrder: Int? = null,
    val isPopular: Boolean? = null
)
