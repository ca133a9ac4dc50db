package lat.level.vpn.api

import kotlinx.serialization.Serializable

/**
 * A body without "deleted" decodes as false.
 */
@Serializable
data class AccountDeletionResponse(val deleted: Boolean = false)
