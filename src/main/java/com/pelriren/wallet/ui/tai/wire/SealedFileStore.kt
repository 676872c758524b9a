package com.pelriren.wallet.ui.tai.wire

import java.io.File
import java.io.IOException

/** One file holding one role's state, sealed with [SealedBlob] under that role's key. */
class SealedFileStore(
    private val file: File,
    val role: String,
    private val keys: SealKeyProvider,
) {
    fun exists(): Boolean = file.isFile

    /** The plaintext, `null` when there is no file, or a [SealRefusal]. */
    @Throws(SealRefusal::class)
    fun read(): ByteArray? {
        val bytes = try {
            // A missing file or a directory reads as absent rather than as a refusal.
            if (!file.isFile) return null
            file.readBytes()
        } catch (e: IOException) {
            throw SealRefusal.Io(role, e)
        }
        if (bytes.isEmpty() || bytes[0] != SealedBlob.MAGIC.toByte()) {
            if (SealedBlob.looksUnsealed(bytes)) throw SealRefusal.Unsealed(role)
            throw SealRefusal.Torn(role, IOException("not a sealed file"))
        }
        // The role is checked before the key is requested, so a mismatch is refused without
        // touching the keystore.
        val stamped = SealedBlob.peekRole(bytes)
        if (stamped != null && stamped != role) throw SealRefusal.WrongRole(role, stamped)
        // No index is passed, so only blobs sealed without an index open here.
        return SealedBlob.open(role, bytes, keys.sealKey(role))
    }

    /** Seal [plaintext], replace the file atomically. */
    @Throws(SealRefusal::class)
    fun write(plaintext: ByteArray) {
        val blob = try {
            SealedBlob.seal(role, plaintext, keys.sealKey(role))
        } catch (e: SealRefusal) {
            throw e
        } catch (e: Exception) {
            throw SealRefusal.Keystore(
                role,
                "this phone's secure keystore refused the key that seals its wire state: $e",
                e,
            )
        }
        atomicReplace(file, role) { fos -> fos.write(blob) }
    }

    /** Delete the file. Returns whether it was deleted. */
    fun burn(): Boolean = file.delete()
}
