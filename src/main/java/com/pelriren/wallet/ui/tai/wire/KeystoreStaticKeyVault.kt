/*
 * Keeps one AndroidKeyStore AES-GCM key under ALIAS and one file under filesDir/wire holding an
 * X25519 static secret wrapped by that key, so the sealing key and the static secret both depend
 * on that single keystore entry. mint creates the keystore key, draws a fresh secret, wraps it
 * with its public key and the `bound` value, and then writes the blob to disk. facts and
 * staticSecret both mint first when the file is absent. rotate is forget followed by mint. The
 * suspending methods run on `io`, while sealKey blocks its caller.
 */
package com.pelriren.wallet.ui.tai.wire

import android.content.Context
import android.content.pm.PackageManager
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.KeyStore
import java.security.SecureRandom
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A [StaticKeyVault], talking to the Keystore.
 *
 * [sealKey] and [facts] reach for the SAME `pelriren-wire-static-v1` AES-GCM key,
 * minting it when absent, so the engine's transcript-sealing key and the static
 * slot's key are one key by construction.
 *
 * [mintWithFallback] carries the StrongBox-then-Keystore fallback.
 */
class KeystoreStaticKeyVault(
    context: Context,
    private val io: CoroutineDispatcher = Dispatchers.IO,
    private val random: SecureRandom = SecureRandom(),
) : StaticKeyVault, SealKeyProvider {
    /**
     * Holding the application context keeps a passed Activity from being retained by this
     * long-lived object.
     */
    private val app: Context = context.applicationContext
    private val file: File = File(File(app.filesDir, "wire"), FILE_NAME)

    /**
     * Returns the stored key when present; when both key and blob are absent it runs a full mint,
     * which also writes a new static-secret file, then reads the key back from the store.
     */
    override fun sealKey(role: String): SecretKey {
        val existing =
            try {
                existingKey()
            } catch (e: Exception) {
                throw SealRefusal.Keystore(
                    role,
                    "$SEAL_KEY_REFUSED: $e",
                    e,
                )
            }
        if (existing != null) return existing
        // A blob resting with no key is unrecoverable — minting here would strand it.
        if (file.exists()) throw SealRefusal.Keystore(role, KEY_GONE)
        // Custody owns the mint. Its outcome is the authority: the carried sentence
        // rides out verbatim rather than collapsing to a generic line.
        val minted = mint()
        if (minted is CustodyOutcome.Refused) {
            throw SealRefusal.Keystore(role, minted.sentence, minted.cause)
        }
        // The key is re-read rather than taken from the mint, and the SealRefusal branch keeps the
        // KEY_GONE refusal intact instead of rewrapping it in the generic catch.
        return try {
            existingKey() ?: throw SealRefusal.Keystore(role, KEY_GONE)
        } catch (refusal: SealRefusal) {
            throw refusal
        } catch (e: Exception) {
            throw SealRefusal.Keystore(role, "$SEAL_KEY_REFUSED: $e", e)
        }
    }

    /**
     * Never consults the keystore: peek reads the facts from the blob alone, so this can answer Ok
     * even while staticSecret would return KEY_GONE.
     */
    override suspend fun facts(): CustodyOutcome<StaticKeyFacts> =
        withContext(io) {
            if (!file.exists()) return@withContext mint()
            val blob =
                try {
                    file.readBytes()
                } catch (e: IOException) {
                    return@withContext CustodyOutcome.Refused(
                        "this phone's wire identity could not be read from its secure keystore",
                        e,
                    )
                }
            // A null from peek means the blob did not parse, reported as a refusal with no cause
            // attached.
            val facts = CustodyWrap.peek(blob)
            if (facts != null) {
                CustodyOutcome.Ok(facts)
            } else {
                CustodyOutcome.Refused("this phone's wire identity could not be read from its secure keystore")
            }
        }

    override suspend fun staticSecret(): CustodyOutcome<ByteArray> =
        withContext(io) {
            if (!file.exists()) {
                // The mint's facts are discarded; the freshly written file is then read and
                // unwrapped like any existing one.
                when (val minted = mint()) {
                    is CustodyOutcome.Ok -> Unit
                    is CustodyOutcome.Refused ->
                        return@withContext CustodyOutcome.Refused(minted.sentence, minted.cause)
                }
            }
            val blob =
                try {
                    file.readBytes()
                } catch (e: IOException) {
                    return@withContext CustodyOutcome.Refused(
                        "this phone's wire identity could not be read from its secure keystore",
                        e,
                    )
                }
            // A reachable store with a missing key is a refusal, never silence.
            val key =
                try {
                    // Blob present but key absent cannot be opened, so this is KEY_GONE, the same
                    // verdict sealKey gives.
                    existingKey()
                        ?: return@withContext CustodyOutcome.Refused(KEY_GONE)
                } catch (e: Exception) {
                    return@withContext CustodyOutcome.Refused(
                        "this phone's wire identity could not be read from its secure keystore",
                        e,
                    )
                }
            when (val opened = CustodyWrap.unwrap(blob, key)) {
                is CustodyWrap.Unwrapped.Ok -> CustodyOutcome.Ok(opened.secret)
                is CustodyWrap.Unwrapped.Refused -> CustodyOutcome.Refused(opened.sentence, opened.cause)
            }
        }

    override suspend fun rotate(): CustodyOutcome<StaticKeyFacts> =
        withContext(io) {
            // A refused forget stops here without minting, since the old key may still be in
            // place.
            when (val gone = forget()) {
                is CustodyOutcome.Ok -> Unit
                is CustodyOutcome.Refused ->
                    return@withContext CustodyOutcome.Refused(gone.sentence, gone.cause)
            }
            mint()
        }

    override suspend fun forget(): CustodyOutcome<Unit> =
        withContext(io) {
            // The delete result is unchecked; the blob goes before the key, so even a keystore
            // refusal below leaves no blob on disk.
            file.delete()
            try {
                val ks = KeyStore.getInstance(ANDROID_KEYSTORE).also { it.load(null) }
                if (ks.containsAlias(ALIAS)) ks.deleteEntry(ALIAS)
                // Re-checks the alias after deleteEntry so a key that survived the call is
                // reported as FORGET_REFUSED, not Ok.
                if (ks.containsAlias(ALIAS)) {
                    CustodyOutcome.Refused(FORGET_REFUSED)
                } else {
                    CustodyOutcome.Ok(Unit)
                }
            } catch (e: Exception) {
                // The Keystore refused to destroy the key. The old bond may still be
                // usable — say so, never claim the identity is gone.
                CustodyOutcome.Refused(FORGET_REFUSED, e)
            }
        }

    /**
     * mintWithFallback receives the StrongBox feature flag and a generator lambda taking that
     * flag; its Ok value destructures into the key and `bound`.
     */
    private fun mint(): CustodyOutcome<StaticKeyFacts> {
        val strongBox = app.packageManager.hasSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE)
        val minted =
            when (val outcome = mintWithFallback(strongBox, { sb -> keyGenerator(sb).generateKey() })) {
                is CustodyOutcome.Refused ->
                    return CustodyOutcome.Refused(outcome.sentence, outcome.cause)

                is CustodyOutcome.Ok -> outcome.value
            }
        val (key, bound) = minted
        val secret = X25519.freshSecret(random)
        return try {
            val public = X25519.publicKey(secret)
            val wrapped = CustodyWrap.wrap(secret, public, bound, key)
            // Writing to a sibling .tmp, syncing its descriptor, then renaming means `file` is
            // either absent or a complete blob, never a partial write.
            file.parentFile?.mkdirs()
            val tmp = File(file.parentFile, "${file.name}.tmp")
            FileOutputStream(tmp).use {
                it.write(wrapped)
                it.flush()
                it.fd.sync()
            }
            if (tmp.renameTo(file)) {
                CustodyOutcome.Ok(StaticKeyFacts(public, bound))
            } else {
                // A failed rename becomes an exception so the catch below reports MINT_REFUSED.
                throw IOException("rename failed")
            }
        } catch (e: Exception) {
            CustodyOutcome.Refused(MINT_REFUSED, e)
        } finally {
            // The raw secret is zeroed on every path, success or failure, once wrapping is done.
            secret.fill(0)
        }
    }

    /**
     * AES-256 in GCM mode with no padding, usable for both encrypt and decrypt.
     */
    private fun keyGenerator(strongBox: Boolean): KeyGenerator =
        KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE).apply {
            init(
                KeyGenParameterSpec.Builder(
                    ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
                ).apply {
                    setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    setKeySize(256)
                    // The key stays usable while the device is locked.
                    setUnlockedDeviceRequired(false)
                    // The flag is applied to the spec as given, so the same builder serves a
                    // StrongBox-backed attempt and a plain Keystore attempt.
                    setIsStrongBoxBacked(strongBox)
                }.build(),
            )
        }

    /**
     * load(null) opens AndroidKeyStore without a password; the result is null when the alias is
     * absent or its entry is not a SecretKey.
     */
    private fun existingKey(): SecretKey? {
        val ks = KeyStore.getInstance(ANDROID_KEYSTORE).also { it.load(null) }
        return ks.getKey(ALIAS, null) as? SecretKey
    }

    /**
     * These sentences travel verbatim inside refusals, so their wording is what the caller
     * ultimately shows.
     */
    companion object {
        const val FILE_NAME = "static-v1.bin"
        const val ALIAS = "pelriren-wire-static-v1"
        const val ANDROID_KEYSTORE = "AndroidKeyStore"
        const val MINT_REFUSED =
            "this phone couldn't lock away its wire identity — nothing was paired, try again"
        const val KEY_GONE =
            "this phone's wire identity key is gone from its secure keystore — pair again"
        const val SEAL_KEY_REFUSED =
            "this phone's secure keystore refused the key that seals its wire state"
        const val FORGET_REFUSED =
            "this phone refused to destroy its wire identity key — the old bond may still be usable here"
    }
}
