/*
 * Keeps the server's app info in a StateFlow that starts from a JSON copy cached in SecureStore.
 * Each successful refresh replaces the value and rewrites that cache. updateRequired checks the
 * given version against the server's minimum using compareVersions, which compares dotted parts as
 * numbers.
 */
package lat.level.vpn.appinfo

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import lat.level.vpn.api.ApiClient
import lat.level.vpn.api.AppInfo
import lat.level.vpn.api.VpnApi
import lat.level.vpn.storage.SecureStore

// Сведения о приложении с сервера (в т.ч. минимальная версия клиента),
// кешируются в SecureStore.
class AppInfoRepository(
    private val api: VpnApi,
    private val client: ApiClient,
    private val store: SecureStore
) {
    /**
     * loadCached runs during construction, so collectors see the cached value, or null, before any
     * refresh.
     */
    private val _info = MutableStateFlow(loadCached())
    val info: StateFlow<AppInfo?> = _info

    // Последнее известное значение или значения по умолчанию.
    val current: AppInfo get() = _info.value ?: DEFAULT

    suspend fun refresh(): AppInfo? {
        // A null response leaves both the flow and the cache unchanged.
        val fresh = api.appInfo() ?: return null
        _info.value = fresh
        // Кешируем последний успешный ответ.
        store.putString(KEY, client.json.encodeToString(AppInfo.serializer(), fresh))
        return fresh
    }

    // true, если версия приложения ниже минимальной, заданной сервером.
    // Версия «1.2» == «1.2.0», компоненты сравниваем как целые (10 > 9).
    fun updateRequired(versionName: String): Boolean {
        // With no info, or no minimum from the server, no update is ever required.
        val min = _info.value?.minAppVersion ?: return false
        return compareVersions(versionName, min) < 0
    }

    private fun loadCached(): AppInfo? =
        store.getString(KEY)?.let {
            try {
                client.json.decodeFromString(AppInfo.serializer(), it)
            } catch (e: IllegalArgumentException) {
                null
            }
        }

    companion object {
        private const val KEY = "app_info"

        fun compareVersions(a: String, b: String): Int {
            // Non-numeric parts count as 0, e.g. "1.2-beta" splits to ["1","2-beta"] and becomes
            // [1,0].
            val pa = a.split('.').map { it.toIntOrNull() ?: 0 }
            val pb = b.split('.').map { it.toIntOrNull() ?: 0 }
            for (i in 0 until maxOf(pa.size, pb.size)) {
                val c = (pa.getOrElse(i) { 0 }).compareTo(pb.getOrElse(i) { 0 })
                // The first differing part decides, e.g. "2.0" against "1.9.9" returns 1 at index
                // 0.
                if (c != 0) return c
            }
            return 0
        }

        private val DEFAULT = AppInfo()
    }
}
