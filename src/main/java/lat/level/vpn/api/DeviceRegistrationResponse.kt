/*
 * Serializable data class that carries a single required id string from a response.
 */
package lat.level.vpn.api

import kotlinx.serialization.Serializable

@Serializable
data class DeviceRegistrationResponse(val id: String)
