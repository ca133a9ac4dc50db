/*
 * Serializable app settings; fields missing from the data take defaults: null links, RUB currency,
 * minimum password length 8.
 */
package lat.level.vpn.api

import kotlinx.serialization.Serializable

@Serializable
data class AppInfo(
    val termsUrl: String? = null,
    val privacyUrl: String? = null,
    val supportUrl: String? = null,
    val supportEmail: String? = null,
    val currency: String = "RUB",
    val passwordMinLength: Int = 8,
    /** Минимальная версия приложения. */
    val minAppVersion: String? = null,
)
