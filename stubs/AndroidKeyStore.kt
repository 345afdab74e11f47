/*
 * Stand-in for the device's AndroidKeyStore provider, which Robolectric lacks: in-memory secret keys
 * from an AES KeyGenerator, each kept under its KeyGenParameterSpec alias.
 */
package kr.renvozo.order.stubs

import android.security.keystore.KeyGenParameterSpec
import java.security.*
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStore : Provider("AndroidKeyStore", "1.0", "device key store stand-in") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", Generator::class.java.name)
    }

    class Store : KeyStoreSpi() {
        private fun no(): Nothing = throw UnsupportedOperationException()
        override fun engineLoad(stream: java.io.InputStream?, password: CharArray?) {}
        override fun engineGetEntry(alias: String, p: KeyStore.ProtectionParameter?) = keys[alias]?.let { KeyStore.SecretKeyEntry(it) }
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineContainsAlias(alias: String) = alias in keys
        override fun engineIsKeyEntry(alias: String) = alias in keys
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases() = Collections.enumeration(keys.keys.toList())
        override fun engineSize() = keys.size
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineGetCreationDate(alias: String): java.util.Date? = null
        /**
         * Importing a key always throws here, while the device store accepts secret key entries.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) = no()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = no()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = no()
        override fun engineStore(stream: java.io.OutputStream?, password: CharArray?) = no()
    }

    class Generator : KeyGeneratorSpi() {
        private var alias = ""
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) { alias = (params as KeyGenParameterSpec).keystoreAlias }
        override fun engineInit(random: SecureRandom?) = throw InvalidAlgorithmParameterException()
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw InvalidAlgorithmParameterException()
        /**
         * Always 32 random bytes whatever size the spec asks for, and getEncoded gives them out,
         * unlike a device key, whose material stays in the store.
         */
        override fun engineGenerateKey(): SecretKey =
            SecretKeySpec(ByteArray(32).also { SecureRandom().nextBytes(it) }, "AES").also { keys[alias] = it }
    }

    companion object {
        private val keys = Collections.synchronizedMap(mutableMapOf<String, SecretKey>())

        fun install() { if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStore()) }
    }
}
