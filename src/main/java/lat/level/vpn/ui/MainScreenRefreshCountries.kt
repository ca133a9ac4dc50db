package lat.level.vpn.ui

import lat.level.vpn.App

/**
 * Refreshes the country list of [app].
 */
internal suspend fun refreshCountries(app: App) {
    // Suspends until the country list refresh returns, and failures propagate unchanged to the
    // caller.
    app.countries.refresh()
}
