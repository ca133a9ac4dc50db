package lat.level.vpn.ui

import lat.level.vpn.App

/**
 * Refreshes the account state of [app].
 */
internal suspend fun refreshAccount(app: App) {
    // Nothing catches here, so any exception from the account refresh reaches the caller.
    app.account.refresh()
}
