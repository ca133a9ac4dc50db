/*
 * Wraps one Long id in a serializable object with a single property.
 */
package lat.level.vpn.api

import kotlinx.serialization.Serializable

@Serializable
data class LongRef(val id: Long)
