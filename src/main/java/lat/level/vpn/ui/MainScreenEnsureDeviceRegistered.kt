package lat.level.vpn.ui

import lat.level.vpn.App

/**
 * Makes sure this device is registered for [app].
 */
internal suspend fun ensureDeviceRegistered(app: App) {
    // There is no local check before the call, so it runs on every invocation and its errors reach
    // the caller.
    app.devices.ensureRegistered()
}
