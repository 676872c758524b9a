package com.pelriren.wallet.ui.tai

import android.content.Context
import android.content.pm.PackageManager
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
 * The holder of the Android Keystore AES-256 key that seals `tai`'s on-device memory.
 *
 * One symmetric key under a per-network alias, minted StrongBox-backed when the phone offers
 * StrongBox, with a fallback otherwise. Any key failure is named and refused.
 */
class KeystoreTaiMemoryKey(
    context: Context,
    network: String,
) : SealKeyProvider {
    private val app = context.applicationContext
    private val alias = taiMemoryAlias(network)

    /**
     * Synchronized so that two first callers cannot both find no key and each mint one under the
     * same alias.
     */
    @Synchronized
    override fun sealKey(role: String): SecretKey {
        val existing = try {
            existingKey()
        } catch (error: Exception) {
            // A keystore that cannot be opened or read is refused here rather than treated as
            // having no key.
            throw SealRefusal.Keystore(
                role = role,
                sentence = "$SEAL_KEY_REFUSED: $error",
                cause = error,
            )
        }
        // Minting happens only when the alias holds no secret key, so memory sealed earlier stays
        // readable with the same key. An entry that is not a SecretKey counts as absent and gets
        // minted over.
        if (existing != null) return existing
        val strongBoxAvailable =
            app.packageManager.hasSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE)
        // mintWithFallback is given the StrongBox flag and calls the lambda with the choice for
        // each attempt. The key is the first item of the Ok value.
        when (val outcome = mintWithFallback(strongBoxAvailable) { strongBox ->
            keyGenerator(strongBox).generateKey()
        }) {
            is CustodyOutcome.Ok -> return outcome.value.first
            is CustodyOutcome.Refused -> throw SealRefusal.Keystore(
                role = role,
                sentence = "$SEAL_KEY_REFUSED: ${outcome.cause}",
                cause = outcome.cause,
            )
        }
    }

    /**
     * Delete the seal key under this alias. Returns false when the keystore itself could not
     * be opened or refused the work; true otherwise.
     */
    @Synchronized
    fun erase(): Boolean = try {
        // An Android Keystore instance must be loaded, with null parameters, before any entry
        // call.
        val store = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        try {
            store.deleteEntry(alias)
        } catch (error: Exception) {
            // A refused delete is answered by overwriting the alias with fresh key material.
            keyGenerator(strongBox = false).generateKey()
        }
        // If the alias is still present, overwrite it with fresh key material.
        if (store.containsAlias(alias)) {
            keyGenerator(strongBox = false).generateKey()
        }
        // Once the old material is gone this is true, even if the alias now holds a fresh,
        // unrelated key.
        true
    } catch (error: Exception) {
        // Failing to open the store or to mint the overwrite is reported as false, never thrown.
        false
    }

    private fun existingKey(): SecretKey? {
        val store = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        return store.getKey(alias, null) as? SecretKey
    }

    private fun keyGenerator(strongBox: Boolean): KeyGenerator {
        // generateKey stores the key under this alias, replacing whatever was there. The key is
        // AES-256 for GCM with no padding, and it stays usable while the device is locked.
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
        val spec = KeyGenParameterSpec.Builder(
            alias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .setUnlockedDeviceRequired(false)
        // This is set only on request, because asking for StrongBox on a phone without it makes
        // generateKey fail.
        if (strongBox) spec.setIsStrongBoxBacked(true)
        generator.init(spec.build())
        return generator
    }

    companion object {
        /** The named refusal a failing hardware key raises. */
        const val SEAL_KEY_REFUSED = "this phone's secure store refused the key that seals what tai remembers"

        private const val ANDROID_KEYSTORE = "AndroidKeyStore"
    }
}
