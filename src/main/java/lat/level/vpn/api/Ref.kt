/*
 * Serializable reference holding one required string id; decoding fails when id is missing.
 */
package lat.level.vpn.api

import kotlinx.serialization.Serializable

@Serializable
data class Ref(val id: String)
