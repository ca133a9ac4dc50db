/*
 * Stand-in for the device's AndroidKeyStore JCA provider, which Robolectric lacks: keys live in
 * memory under their alias. Key pairs are made by the JVM's own EC generator from the
 * KeyGenParameterSpec's alias and curve; a StrongBox request fails as on a device without
 * StrongBox. Installed by the start and the tests before the app runs.
 */
package lat.level.vpn.stubs

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.StrongBoxUnavailableException
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration

class AndroidKeyStoreStub : Provider("AndroidKeyStore", "1.0", "in-memory stand-in for AndroidKeyStore") {
    private val pairs = Collections.synchronizedMap(mutableMapOf<String, KeyPair>())

    /**
     * Registers only the KeyStore and EC KeyPairGenerator services, whereas Android's
     * AndroidKeyStore provider also offers RSA key pairs and AES and HMAC key generators.
     */
    init {
        putService(object : Service(this, "KeyStore", "AndroidKeyStore", KeyStoreSpi::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = Store()
        })
        putService(object : Service(this, "KeyPairGenerator", "EC", KeyPairGeneratorSpi::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = Generator()
        })
    }

    private inner class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineContainsAlias(alias: String): Boolean = alias in pairs
        override fun engineDeleteEntry(alias: String) {
            pairs.remove(alias)
        }
        override fun engineGetKey(alias: String, password: CharArray?): Key? = pairs[alias]?.private
        override fun engineIsKeyEntry(alias: String): Boolean = alias in pairs
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(pairs.keys.toList())
        override fun engineSize(): Int = pairs.size
        /**
         * Gives null, whereas AndroidKeyStore gives a self-signed certificate that holds a
         * generated pair's public key.
         */
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        /**
         * Throws, unlike AndroidKeyStore, which imports a key supplied this way.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("pairs are made by the KeyPairGenerator")
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("pairs are made by the KeyPairGenerator")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
    }

    private inner class Generator : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
        }

        override fun initialize(keysize: Int, random: SecureRandom?) =
            throw UnsupportedOperationException("AndroidKeyStore needs a KeyGenParameterSpec")

        override fun generateKeyPair(): KeyPair {
            val spec = checkNotNull(spec) { "not initialised" }
            if (spec.isStrongBoxBacked) throw StrongBoxUnavailableException("no StrongBox on this device")
            val jvmProvider = Security.getProviders("KeyPairGenerator.EC").first { it !== this@AndroidKeyStoreStub }
            // Only the alias and curve of the spec are used, so its purposes, digests and
            // authentication requirements are not enforced, unlike on Android.
            val pair = KeyPairGenerator.getInstance("EC", jvmProvider).apply { initialize(spec.algorithmParameterSpec) }.generateKeyPair()
            pairs[spec.keystoreAlias] = pair
            return pair
        }
    }

    companion object {
        /** Puts a fresh, empty stand-in in place of any AndroidKeyStore provider. */
        fun install() {
            Security.removeProvider("AndroidKeyStore")
            Security.addProvider(AndroidKeyStoreStub())
        }
    }
}
