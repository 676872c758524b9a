package com.pelriren.wallet.ui.tai.wire

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Write [body] into [file] atomically: write `<file>.tmp` in the same directory, flush and
 * `fd.sync()`, then one `renameTo()` over the target. An interrupted write leaves the prior value
 * untouched.
 */
@Throws(SealRefusal.Io::class)
fun atomicReplace(file: File, role: String, body: (FileOutputStream) -> Unit) {
    val dir = file.parentFile ?: throw SealRefusal.Io(role, IOException("no parent directory"))
    if (!dir.isDirectory && !dir.mkdirs()) {
        throw SealRefusal.Io(role, IOException("could not create ${dir.name}"))
    }
    // The temporary file sits in the same directory so that renameTo stays within one filesystem.
    val tmp = File(dir, file.name + ".tmp")
    try {
        FileOutputStream(tmp).use { fos ->
            body(fos)
            fos.flush()
            // Contents reach the disk before the rename can make them visible.
            fos.fd.sync()
        }
        if (!tmp.renameTo(file)) throw IOException("the sealed $role could not be replaced")
    } catch (e: IOException) {
        // Only the temporary file is removed, and the target keeps its prior value.
        tmp.delete()
        throw SealRefusal.Io(role, e)
    }
}

/** A [SealKeyProvider] backed by the phone's keystore. */
fun keystoreSealKey(context: Context): SealKeyProvider = KeystoreStaticKeyVault(context)

/**
 * The refusal sentence for an erase of the sealed wire files, or `null` when the transcript is
 * gone and either the session or its key is gone.
 */
fun sealedWireEraseRefusal(
    transcriptGone: Boolean,
    sessionGone: Boolean,
    keyGone: Boolean,
): String? {
    // Transcript is checked first, so its sentence wins even when the session also remains.
    if (!transcriptGone) {
        return SEALED_WIRE_ERASE_REFUSED_TRANSCRIPT
    }
    // Refusal needs both the session and its key present. Either being gone is enough.
    if (!sessionGone && !keyGone) {
        return SEALED_WIRE_ERASE_REFUSED_SESSION
    }
    return null
}

const val SEALED_WIRE_ERASE_REFUSED_TRANSCRIPT =
    "this phone wouldn't let go of the old wallet's messages — the erase stopped there, and they are still readable. Try again."

const val SEALED_WIRE_ERASE_REFUSED_SESSION =
    "this phone wouldn't let go of the old wallet's connection to its Mac — the erase stopped there, and the keys for it are still readable on this phone. Try again."
