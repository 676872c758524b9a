package com.pelriren.wallet.persist

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import com.pelriren.wallet.ui.tai.wire.CustodyOutcome
import com.pelriren.wallet.ui.tai.wire.SealKeyProvider
import com.pelriren.wallet.ui.tai.wire.SealRefusal
import com.pelriren.wallet.ui.tai.wire.mintWithFallback
import java.security.KeyStore
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

/**
 * [SealKeyProvider]'s production half: the AndroidKeyStore key that seals this network's caches.
 * Minting, including the StrongBox fallback, is decided by [mintWithFallback]; this class fetches
 * an existing key or mints one through it.
 */
internal class KeystoreSealedCacheKey(
    context: Context,
    network: String,
) : SealKeyProvider {
    private val app = context.applicationContext
    /**
     * One alias per network, so each network's caches have their own key and erase destroys only
     * this one.
     */
    private val alias = sealedCacheAlias(network)

    /**
     * Serialises lookup and mint, so two callers cannot both find no key and each generate one
     * under the same alias.
     */
    @Synchronized
    override fun sealKey(role: String): SecretKey {
        val existing = try {
            existingKey()
        } catch (e: Exception) {
            // Any failure to open or read the keystore becomes a refusal tagged with the caller's
            // role.
            throw SealRefusal.Keystore(role, "$SEAL_KEY_REFUSED: $e", e)
        }
        if (existing != null) return existing
        // StrongBox is offered only when the device declares it. Any retry without it is decided
        // by mintWithFallback.
        return when (val minted = mintWithFallback(app.packageManager.hasSystemFeature("android.hardware.strongbox_keystore")) { strongBox ->
                keyGenerator(strongBox).generateKey()
            }) {
            is CustodyOutcome.Ok -> minted.value.first
            is CustodyOutcome.Refused -> throw SealRefusal.Keystore(role, "$SEAL_KEY_REFUSED: ${minted.cause}", minted.cause)
        }
    }

    /**
     * "Erasing" a sealed cache is destroying its key: a sealed envelope is only as good as
     * the key that opens it. Returns whether the destruction is *proven* on the way out.
     */
    @Synchronized
    fun erase(): Boolean = try {
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        try {
            keyStore.deleteEntry(alias)
        } catch (_: Exception) {
            // A key that cannot be deleted is overwritten in place.
            keyGenerator(strongBox = false).generateKey()
        }
        // An alias that survives deletion still decrypts: overwrite it with a fresh key rather
        // than leave the old one live.
        if (keyStore.containsAlias(alias)) keyGenerator(strongBox = false).generateKey()
        // True means nothing threw: the alias was deleted or now holds a freshly generated key.
        true
    } catch (_: Exception) {
        // Any failure, including while overwriting, reports the destruction as unproven.
        false
    }

    private fun keyGenerator(strongBox: Boolean): KeyGenerator =
        KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE).apply {
            init(
                KeyGenParameterSpec
                    .Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256) // AES-256
                    .setUnlockedDeviceRequired(false) // usable while the phone is locked
                    .setIsStrongBoxBacked(strongBox)
                    .build(),
            )
        }

    /**
     * Null when the alias has no entry or holds something other than a secret key. load(null) must
     * run before any query.
     */
    private fun existingKey(): SecretKey? {
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        return keyStore.getKey(alias, null) as? SecretKey
    }

    companion object {
        const val ANDROID_KEYSTORE = "AndroidKeyStore"

        /** The failure's whole sentence. */
        const val SEAL_KEY_REFUSED =
            "this phone's secure keystore refused the key that seals its caches"
    }
}
