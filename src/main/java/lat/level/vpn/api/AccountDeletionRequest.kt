package lat.level.vpn.api

import kotlinx.serialization.Serializable

/**
 * The password confirms the deletion; it has no default.
 */
@Serializable
data class AccountDeletionRequest(val password: String)
