/*
 * Serializable reply that carries the challenge nonce.
 */
package lat.level.vpn.api

import kotlinx.serialization.Serializable

/**
 * Because expiresAt defaults to null, a reply without it still decodes.
 */
@Serializable
data class DeviceChallengeResponse(
    val nonce: String,
    val expiresAt: String? = null,
)
