/*
 * Stand-in for the sing-box tunnel engine (io.nekohasekai.libbox), which no registry here serves.
 * It holds only the members BoxVpnService and DefaultNetworkMonitor use and opens no tunnel: the
 * command server keeps the config it was given and refuses one that isn't a JSON object, as the
 * engine would.
 */
package io.nekohasekai.libbox

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

object Libbox {
    fun newCommandServer(handler: CommandServerHandler, platform: PlatformInterface): CommandServer =
        CommandServer(handler, platform)
}

class CommandServer(val handler: CommandServerHandler, val platform: PlatformInterface) {
    var started = false
        private set

    /** The config of the running service; null when no service runs. */
    var config: String? = null
        private set

    fun start() {
        started = true
    }

    fun startOrReloadService(config: String, options: OverrideOptions) {
        check(started) { "command server not started" }
        val parsed = runCatching { Json.parseToJsonElement(config) }.getOrNull()
        require(parsed is JsonObject) { "decode config: not a JSON object" }
        // Only the text is kept and no service is built from it, so a config that is a JSON object
        // but whose options the sing-box engine would reject when decoding still succeeds here.
        this.config = config
    }

    fun closeService() {
        config = null
    }

    fun close() {
        closeService()
        started = false
    }
}

class OverrideOptions

interface CommandServerHandler {
    fun getSystemProxyStatus(): SystemProxyStatus
    fun setSystemProxyEnabled(isEnabled: Boolean)
    fun serviceStop()
    fun serviceReload()
    fun writeDebugMessage(message: String?)
}

interface PlatformInterface {
    fun openTun(options: TunOptions): Int
    fun autoDetectInterfaceControl(fd: Int)
    fun usePlatformAutoDetectInterfaceControl(): Boolean
    fun useProcFS(): Boolean
    fun findConnectionOwner(
        ipProtocol: Int,
        sourceAddress: String,
        sourcePort: Int,
        destinationAddress: String,
        destinationPort: Int,
    ): ConnectionOwner
    fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener)
    fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener)
    fun getInterfaces(): NetworkInterfaceIterator
    fun underNetworkExtension(): Boolean
    fun includeAllNetworks(): Boolean
    fun clearDNSCache()
    fun readWIFIState(): WIFIState?
    fun localDNSTransport(): LocalDNSTransport?
    fun sendNotification(notification: Notification)
    fun systemCertificates(): StringIterator
}

interface InterfaceUpdateListener {
    fun updateDefaultInterface(interfaceName: String, interfaceIndex: Int, isExpensive: Boolean, isConstrained: Boolean)
}

interface StringIterator {
    fun len(): Int
    fun hasNext(): Boolean
    fun next(): String
}

interface NetworkInterfaceIterator {
    fun hasNext(): Boolean
    fun next(): NetworkInterface
}

interface RoutePrefixIterator {
    fun hasNext(): Boolean
    fun next(): RoutePrefix
}

interface RoutePrefix {
    fun address(): String
    fun prefix(): Int
}

class StringBox(val value: String)

interface TunOptions {
    val mtu: Int
    val autoRoute: Boolean
    val dnsServerAddress: StringBox
    val inet4Address: RoutePrefixIterator
    val inet6Address: RoutePrefixIterator
    val inet4RouteAddress: RoutePrefixIterator
    val inet6RouteAddress: RoutePrefixIterator
    val inet4RouteExcludeAddress: RoutePrefixIterator
    val inet6RouteExcludeAddress: RoutePrefixIterator
    val inet4RouteRange: RoutePrefixIterator
    val inet6RouteRange: RoutePrefixIterator
}

class NetworkInterface {
    var name: String? = null
    var index: Int = 0
    var mtu: Int = 0
    var type: Int = 0
    var flags: Int = 0
    var metered: Boolean = false
    var dnsServer: StringIterator? = null
    var addresses: StringIterator? = null
}

class ConnectionOwner

interface LocalDNSTransport

class SystemProxyStatus

class WIFIState

class Notification
