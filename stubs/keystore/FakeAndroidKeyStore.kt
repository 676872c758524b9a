package com.pelriren.stubs

import android.security.keystore.KeyGenParameterSpec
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

/**
 * STAND-IN (test and start only, never the app): Android's key store, which Robolectric lacks.
 * Robolectric has no "AndroidKeyStore" (KeyStore.getInstance throws KeyStoreException
 * "AndroidKeyStore not found"). This is the smallest stand-in: a JCA provider of that name with
 * an in-memory KeyStore and an AES KeyGenerator that takes a KeyGenParameterSpec and files the
 * key under its alias. The keys are plain AES keys, so the platform's Cipher
 * ("AES/GCM/NoPadding") uses them as it would use the real ones.
 * Call [install] before the code under test touches the key store (a @Before, or a test
 * Application's onCreate).
 */
object FakeAndroidKeyStore {
    const val NAME = "AndroidKeyStore"
    internal val keys = ConcurrentHashMap<String, Pair<Key, Date>>()

    private val provider = object : Provider(NAME, "1.0", "in-memory AndroidKeyStore for JVM tests") {
        init {
            put("KeyStore.$NAME", FakeKeyStoreSpi::class.java.name)
            put("KeyGenerator.AES", FakeAesKeyGenerator::class.java.name)
        }
    }

    @JvmStatic
    fun install() {
        if (Security.getProvider(NAME) == null) Security.addProvider(provider)
    }

    @JvmStatic
    fun reset() = keys.clear()
}

class FakeKeyStoreSpi : KeyStoreSpi() {
    private val keys get() = FakeAndroidKeyStore.keys
    override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]?.first
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
    override fun engineGetCertificate(alias: String): Certificate? = null
    override fun engineGetCreationDate(alias: String): Date? = keys[alias]?.second
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
        keys[alias] = key to Date()
    }
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
        throw UnsupportedOperationException()
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
    override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
    override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
    override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
    override fun engineSize() = keys.size
    override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
    override fun engineIsCertificateEntry(alias: String) = false
    override fun engineGetCertificateAlias(cert: Certificate): String? = null
    // AndroidKeyStore hands out entries without a password
    override fun engineGetEntry(alias: String, protParam: java.security.KeyStore.ProtectionParameter?): java.security.KeyStore.Entry? =
        (keys[alias]?.first as? SecretKey)?.let { java.security.KeyStore.SecretKeyEntry(it) }
    override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
    override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
}

class FakeAesKeyGenerator : KeyGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null
    private var random: SecureRandom = SecureRandom()

    override fun engineInit(random: SecureRandom?) =
        throw IllegalStateException("AndroidKeyStore KeyGenerator needs a KeyGenParameterSpec")

    override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
        spec = params as? KeyGenParameterSpec
            ?: throw java.security.InvalidAlgorithmParameterException("KeyGenParameterSpec required")
        if (random != null) this.random = random
    }

    override fun engineInit(keysize: Int, random: SecureRandom?) =
        throw IllegalStateException("AndroidKeyStore KeyGenerator needs a KeyGenParameterSpec")

    override fun engineGenerateKey(): SecretKey {
        val s = spec ?: throw IllegalStateException("not initialized")
        val bits = if (s.keySize > 0) s.keySize else 256
        val key = SecretKeySpec(ByteArray(bits / 8).also { random.nextBytes(it) }, "AES")
        FakeAndroidKeyStore.keys[s.keystoreAlias] = key to Date()
        return key
    }
}
