package lat.level.vpn.device

import android.os.Build
import android.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import lat.level.vpn.api.VpnApi
import lat.level.vpn.auth.NotLoggedInException
import lat.level.vpn.auth.TokenStore
import lat.level.vpn.storage.SecureStore

/**
 * Поддерживает `deviceId` активного пользователя: регистрирует устройство (ключ в
 * AndroidKeyStore + публичный ключ на сервер) и хранит полученный deviceId. deviceId и
 * ключ хранятся отдельно для каждого userId.
 */
class DeviceRepository(
    private val api: VpnApi,
    private val store: SecureStore,
    private val keys: DeviceKeyStore,
    private val tokens: TokenStore,
) {
    /**
     * Serializes registration and removal so concurrent callers never create two keys or ids. sign
     * takes no lock.
     */
    private val mutex = Mutex()

    /** deviceId текущего пользователя; если deviceId или ключа нет — регистрирует устройство. */
    suspend fun ensureRegistered(): String = mutex.withLock {
        val userId = requireUserId()
        val existing = store.getString(deviceKey(userId))
        // An id without its key cannot sign, so both must exist to skip registration.
        if (existing != null && keys.hasKey(userId)) return@withLock existing
        register(userId)
    }

    /** Перерегистрирует устройство, если сохранённый deviceId равен [rejectedId] или ключа нет. */
    suspend fun reRegister(rejectedId: String): String = mutex.withLock {
        val userId = requireUserId()
        val existing = store.getString(deviceKey(userId))
        // A stored id other than rejectedId means another caller already re-registered while
        // holding the mutex, so that id is reused instead of registering twice.
        if (existing != null && existing != rejectedId && keys.hasKey(userId)) {
            return@withLock existing
        }
        register(userId)
    }

    /** Подпись [message] приватным ключом устройства. */
    suspend fun sign(message: ByteArray): ByteArray {
        val userId = requireUserId()
        return withContext(Dispatchers.IO) { keys.sign(userId, message) }
    }

    /** Удаляет локальные данные устройства аккаунта [userId] (deviceId + ключ). */
    suspend fun forget(userId: Long) = mutex.withLock {
        store.remove(deviceKey(userId))
        withContext(Dispatchers.IO) { keys.delete(userId) }
    }

    private suspend fun register(userId: Long): String {
        // The old id is dropped before the key is replaced. If create or the server call fails, no
        // stale id is left beside a new key, and the next call registers again.
        store.remove(deviceKey(userId))
        val publicKeySpki = withContext(Dispatchers.IO) { keys.create(userId) }
        val id = api.registerDevice(
            Build.MODEL,
            Base64.encodeToString(publicKeySpki, Base64.NO_WRAP),
        )
        store.putString(deviceKey(userId), id)
        return id
    }

    private fun requireUserId(): Long = tokens.userId ?: throw NotLoggedInException()

    private fun deviceKey(userId: Long) = "device_id_$userId"
}
