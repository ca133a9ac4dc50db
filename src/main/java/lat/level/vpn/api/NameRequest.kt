/*
 * Holds one name string in a serializable data class.
 */
package lat.level.vpn.api

import kotlinx.serialization.Serializable

@Serializable
data class NameRequest(val name: String)
