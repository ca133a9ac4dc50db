/*
 * Serializable registration body that sends the device name, platform and public key as strings.
 */
package lat.level.vpn.api

import kotlinx.serialization.Serializable

@Serializable
data class DeviceRegistrationRequest(
    val name: String,
    val platform: String,
    val publicKey: String,
)
