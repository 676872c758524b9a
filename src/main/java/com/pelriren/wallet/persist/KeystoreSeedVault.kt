/*
 * Keeps one network's recovery words and optional passphrase in a private file, sealed with
 * AES-GCM under an AndroidKeyStore key that key() creates on first use. store serializes the
 * words, encrypts them, and writes a header plus ciphertext to a synced temp file, which is then
 * renamed over the vault file. load reverses that path. store and load each wrap any failure in a
 * single IOException. erase removes both the file and the key entry, then passes the two outcomes
 * to seedEraseRefusal to decide whether to throw.
 */
package com.pelriren.wallet.persist

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import com.pelriren.wallet.seedVaultAlias
import com.pelriren.wallet.seedVaultFileName
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

/**
 * Vault for the recovery words (and optional passphrase), encrypted with AES-256-GCM under an
 * AndroidKeyStore key and written atomically (temp + fsync + rename). Per-network file and key alias,
 * so vaults of different networks never collide.
 */
class KeystoreSeedVault(context: Context, network: String, private val io: CoroutineDispatcher = Dispatchers.IO) : SeedVault {
    private val file = File(context.applicationContext.filesDir, seedVaultFileName(network))
    private val alias = seedVaultAlias(network)

    override suspend fun store(words: String, passphrase: String?): Unit = withContext(io) {
        try {
            // Initializing for encryption without parameters lets the cipher choose the IV, which
            // is read back from cipher.iv when the file is written.
            val cipher = Cipher.getInstance(TRANSFORM)
            cipher.init(Cipher.ENCRYPT_MODE, key())
            val buf = ByteArrayOutputStream()
            DataOutputStream(buf).apply {
                // writeUTF puts a two-byte length before each string, so text longer than 65535
                // encoded bytes throws and becomes STORE_REFUSED. The boolean tells load whether a
                // passphrase follows.
                writeUTF(words); writeBoolean(passphrase != null); if (passphrase != null) writeUTF(passphrase)
                flush()
            }
            val plain = buf.toByteArray()
            val sealed = cipher.doFinal(plain)
            plain.fill(0)
            val tmp = File(file.parentFile, file.name + ".tmp")
            // The file layout is one MAGIC byte, one IV-length byte, the IV, then the GCM output
            // with its tag appended. sync pushes the bytes to disk before the rename can expose
            // them.
            FileOutputStream(tmp).use { out ->
                DataOutputStream(out).apply { writeByte(MAGIC); writeByte(cipher.iv.size); write(cipher.iv); write(sealed); flush() }
                out.fd.sync()
            }
            // The old vault file is replaced only after the new bytes are complete and synced.
            if (!tmp.renameTo(file)) throw IOException("rename failed")
        } catch (e: Exception) {
            throw IOException(STORE_REFUSED, e)
        }
    }

    override fun vaulted(): Boolean = file.exists()

    override suspend fun load(): VaultedSeed? = withContext(io) {
        if (!file.exists()) {
            null
        } else {
            try {
                val raw = file.readBytes()
                val din = DataInputStream(ByteArrayInputStream(raw))
                // These checks mirror store's layout. A 12-byte IV passes the 12..16 range, while
                // a truncated or foreign file fails here or in readFully and becomes LOAD_REFUSED.
                check(din.readByte().toInt() == MAGIC) { "unknown vault format" }
                val ivLen = din.readByte().toInt(); check(ivLen in 12..16) { "bad iv" }
                val iv = ByteArray(ivLen).also { din.readFully(it) }
                val ciphertext = din.readBytes()
                val cipher = Cipher.getInstance(TRANSFORM)
                // If the key differs from the one used by store, for example one that key()
                // regenerated after the entry vanished, doFinal fails authentication.
                cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, iv))
                val plain = cipher.doFinal(ciphertext)
                val cin = DataInputStream(ByteArrayInputStream(plain))
                val words = cin.readUTF(); val passphrase = if (cin.readBoolean()) cin.readUTF() else null
                plain.fill(0)
                VaultedSeed(words, passphrase)
            } catch (e: Exception) {
                throw IOException(LOAD_REFUSED, e)
            }
        }
    }

    override suspend fun erase(): Unit = withContext(io) {
        // delete returns false for a file that is already missing, so absence also counts as gone.
        val fileGone = file.delete() || !file.exists()
        val keyGone = try {
            val ks = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
            // If the entry can't be deleted, overwrite it with a fresh key instead.
            try { ks.deleteEntry(alias) } catch (e: Exception) { keyGenerator().generateKey() }
            // If the alias survives deletion, generating a key under the same alias replaces the
            // old key, so the old ciphertext can no longer be opened.
            if (ks.containsAlias(alias)) keyGenerator().generateKey()
            true
        } catch (e: Exception) {
            // Any keystore failure reports the key as not gone. seedEraseRefusal then returns
            // either a message to throw or null.
            false
        }
        val refusal = seedEraseRefusal(fileGone, keyGone)
        if (refusal != null) throw IOException(refusal)
    }

    private fun keyGenerator(): KeyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE).apply {
        init(KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256).build())
    }
    private fun key(): SecretKey {
        val ks = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        // A missing entry, or one that is not a SecretKey, leads to a new 256-bit key being
        // generated under the alias.
        return (ks.getKey(alias, null) as? SecretKey) ?: keyGenerator().generateKey()
    }

    private companion object {
        const val ANDROID_KEYSTORE = "AndroidKeyStore"
        const val TRANSFORM = "AES/GCM/NoPadding"
        const val STORE_REFUSED = "this phone couldn't lock away the recovery words — nothing was created, try again"
        const val LOAD_REFUSED = "the recovery words couldn't be read from this phone's secure keystore"
        const val MAGIC = 1
    }
}
