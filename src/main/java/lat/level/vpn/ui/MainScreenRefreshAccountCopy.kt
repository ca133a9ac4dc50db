package lat.level.vpn.ui

import lat.level.vpn.App

/**
 * Refreshes the account state of [app].
 */
internal suspend fun refreshAccountCopy(app: App) {
    // This makes the same call as refreshAccount, and its errors likewise propagate to the caller.
    app.account.refresh()
}
