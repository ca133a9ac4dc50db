/*
 * Serializable request body naming, by its Ref, the device that asks for a challenge.
 */
package lat.level.vpn.api

import kotlinx.serialization.Serializable

@Serializable
data class DeviceChallengeRequest(
    val device: Ref,
)
