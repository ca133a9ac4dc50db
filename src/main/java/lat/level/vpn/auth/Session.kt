/*
 * Process-wide login flag; TokenStore writes it on init, save and clear.
 */
package lat.level.vpn.auth

import kotlinx.coroutines.flow.MutableStateFlow

object Session {
    val loggedIn = MutableStateFlow(false)
}
