// Stands in for Android's "AndroidKeyStore" JCA provider, which the Robolectric host lacks.
// OwnerLockStore loads KeyStore "AndroidKeyStore", reads its HMAC key by alias and creates it with
// KeyGenerator "HmacSHA256" from that provider; the key then feeds Mac "HmacSHA256" (the JDK's).
// ResearchAccess creates an AES key there the same way to encrypt the research access code.
// Keys are random 256-bit keys kept in memory for the life of the process.
// Registered only by the tests and HostStart, never by the app's code.
package com.valleno.mobileguardian.host

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

object AndroidKeyStoreStandIn {
    internal val keys = ConcurrentHashMap<String, SecretKey>()

    /** Adds the provider once per process; later calls (other Robolectric sandboxes) keep the first. */
    fun register() {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(StandInProvider())
    }
}

class StandInProvider : Provider("AndroidKeyStore", "1.0", "Host stand-in for Android's keystore") {
    init {
        put("KeyStore.AndroidKeyStore", StandInKeyStore::class.java.name)
        put("KeyGenerator.HmacSHA256", StandInHmacGenerator::class.java.name)
        put("KeyGenerator.AES", StandInAesGenerator::class.java.name)
    }
}

class StandInKeyStore : KeyStoreSpi() {
    private val keys get() = AndroidKeyStoreStandIn.keys
    // Like Android's keystore, load(null) opens the store; there is nothing to read.
    override fun engineLoad(stream: InputStream?, password: CharArray?) {
        require(stream == null) { "AndroidKeyStore loads only with null" }
    }
    override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
    override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
    override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
    override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
    override fun engineSize() = keys.size
    override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
    // Not used by the app.
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
    override fun engineGetCertificate(alias: String): Certificate? = null
    override fun engineGetCreationDate(alias: String): Date? = null
    override fun engineIsCertificateEntry(alias: String) = false
    override fun engineGetCertificateAlias(cert: Certificate): String? = null
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) = unsupported()
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = unsupported()
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = unsupported()
    override fun engineStore(stream: OutputStream?, password: CharArray?) = unsupported()
    private fun unsupported(): Nothing = throw UnsupportedOperationException("Not used by Mobile Guardian")
}

/** Makes the key named by KeyGenParameterSpec's alias and keeps it in the store, as Android does. */
class StandInHmacGenerator : StandInKeyGenerator("HmacSHA256")
class StandInAesGenerator : StandInKeyGenerator("AES")

open class StandInKeyGenerator(private val algorithm: String) : KeyGeneratorSpi() {
    private var alias: String? = null
    private var random = SecureRandom()

    override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
        // Read by reflection: each Robolectric sandbox loads its own KeyGenParameterSpec class.
        alias = params.javaClass.getMethod("getKeystoreAlias").invoke(params) as String
        if (random != null) this.random = random
    }
    override fun engineInit(random: SecureRandom) = throw IllegalStateException("AndroidKeyStore needs a KeyGenParameterSpec")
    override fun engineInit(keysize: Int, random: SecureRandom) = throw IllegalStateException("AndroidKeyStore needs a KeyGenParameterSpec")
    override fun engineGenerateKey(): SecretKey {
        val name = checkNotNull(alias) { "KeyGenerator not initialised" }
        val key = SecretKeySpec(ByteArray(32).also(random::nextBytes), algorithm)
        AndroidKeyStoreStandIn.keys[name] = key
        return key
    }
}
