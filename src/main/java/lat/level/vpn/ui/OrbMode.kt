package lat.level.vpn.ui

/** Which idle/transition orb animation to run. */
enum class OrbMode { IDLE, CONNECTING, CONNECTED }
