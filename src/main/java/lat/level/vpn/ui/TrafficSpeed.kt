package lat.level.vpn.ui

/** Throughput in megabits per second. */
data class TrafficSpeed(val downloadMbps: Double, val uploadMbps: Double)
