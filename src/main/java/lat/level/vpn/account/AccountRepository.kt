/*
 * Holds the signed-in user as observable state. refresh loads the user from the API for the id in
 * TokenStore and publishes it; clear empties it.
 */
package lat.level.vpn.account

import kotlinx.coroutines.flow.MutableStateFlow
import lat.level.vpn.api.User
import lat.level.vpn.api.VpnApi
import lat.level.vpn.auth.NotLoggedInException
import lat.level.vpn.auth.TokenStore

// Пользователь текущей сессии; null — не загружен или вход не выполнен.
class AccountRepository(
    private val api: VpnApi,
    private val tokens: TokenStore,
) {
    val user = MutableStateFlow<User?>(null)

    suspend fun refresh(): User {
        // Without a stored user id it throws before sending any request, and user keeps whatever
        // value it had.
        val userId = tokens.userId ?: throw NotLoggedInException()
        return api.user(userId).also { user.value = it }
    }

    fun clear() {
        user.value = null
    }
}
