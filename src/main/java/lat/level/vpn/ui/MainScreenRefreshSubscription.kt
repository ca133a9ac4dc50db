package lat.level.vpn.ui

import lat.level.vpn.App

/**
 * Refreshes the billing subscription of [app].
 */
internal suspend fun refreshSubscription(app: App) {
    // There is no retry or catch, so a failed subscription refresh surfaces to the caller.
    app.billing.refreshSubscription()
}
