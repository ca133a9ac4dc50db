package lat.level.vpn.device

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec

/**
 * Приватный ключ устройства (EC secp256r1) живёт в AndroidKeyStore и используется только
 * для подписи. Где возможно, ключ создаётся в StrongBox.
 *
 * Ключ создаётся без требования аутентификации пользователя.
 *
 * Ключ привязан к userId: у каждого аккаунта свой alias.
 */
class DeviceKeyStore {

    fun hasKey(userId: Long): Boolean {
        val ks = keyStore()
        return ks.containsAlias(alias(userId))
    }

    fun delete(userId: Long) {
        val ks = keyStore()
        if (ks.containsAlias(alias(userId))) ks.deleteEntry(alias(userId))
    }

    /** Создаёт (заменяя старый) ключ и возвращает его публичную часть в X.509-кодировке. */
    fun create(userId: Long): ByteArray {
        // Clears the old entry first, so the new pair replaces it under the same alias and any
        // previously registered public key stops matching.
        delete(userId)
        val pair = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                generate(userId, strongBox = true)
            } catch (e: Exception) {
                // Ключ в StrongBox создать не удалось — откат на обычный ключ Keystore.
                delete(userId)
                generate(userId, strongBox = false)
            }
        } else {
            generate(userId, strongBox = false)
        }
        return pair.public.encoded
    }

    /** Подписывает [message] приватным ключом устройства (SHA256withECDSA). */
    fun sign(userId: Long, message: ByteArray): ByteArray {
        val ks = keyStore()
        // Keystore keys take no password, hence null. A missing alias or a non-private entry both
        // end in DeviceKeyMissingException.
        val key = ks.getKey(alias(userId), null) as? PrivateKey ?: throw DeviceKeyMissingException()
        val sig = Signature.getInstance("SHA256withECDSA")
        sig.initSign(key)
        sig.update(message)
        return sig.sign()
    }

    private fun generate(userId: Long, strongBox: Boolean): KeyPair {
        val builder = KeyGenParameterSpec.Builder(alias(userId), KeyProperties.PURPOSE_SIGN)
            .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
        // setIsStrongBoxBacked exists only from API 28, so the version is checked here as well as
        // in create.
        if (strongBox && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            builder.setIsStrongBoxBacked(true)
        }
        val gen = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, ANDROID_KEYSTORE)
        gen.initialize(builder.build())
        return gen.generateKeyPair()
    }

    /**
     * AndroidKeyStore must be loaded before use and takes no stream, so null is passed.
     */
    private fun keyStore(): KeyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }

    /**
     * delete, create and sign must all use this per-user form.
     */
    private fun alias(userId: Long) = "device_key_$userId"

    private companion object {
        const val ANDROID_KEYSTORE = "AndroidKeyStore"
    }
}
