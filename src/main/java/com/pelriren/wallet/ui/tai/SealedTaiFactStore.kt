package com.pelriren.wallet.ui.tai

import com.pelriren.wallet.ui.tai.wire.SealKeyProvider
import com.pelriren.wallet.ui.tai.wire.SealRefusal
import com.pelriren.wallet.ui.tai.wire.SealedFileStore
import java.io.File
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * The durable store for tai's memory facts, sealed under its own role
 * ([ROLE], "tai-memory-facts"). Loads, saves and burns are serialized by a
 * mutex and run on the [io] dispatcher.
 */
class SealedTaiFactStore(
    private val file: File,
    keys: SealKeyProvider,
    /** Burns the key this store's blob is sealed under; true on success. */
    private val burnKey: suspend () -> Boolean = { false },
    private val io: CoroutineDispatcher = Dispatchers.IO,
    private val nowEpochSeconds: () -> Long = { System.currentTimeMillis() / 1000 },
) : TaiFactStore {
    private val mutex = Mutex()
    internal val sealed = SealedFileStore(file, ROLE, keys)

    override suspend fun load(): TaiFactLoad = mutex.withLock {
        withContext(io) {
            val plaintext = try {
                sealed.read()
            } catch (refusal: SealRefusal) {
                val mapped = TaiFactRefusal.of(refusal)
                // Only file faults are moved aside; other refusals leave the blob untouched.
                return@withContext if (mapped.isFileFault) setAside(mapped)
                else TaiFactLoad.Refused(mapped)
            }
            // No stored blob counts as an empty memory, not a refusal.
            if (plaintext == null) return@withContext TaiFactLoad.Loaded(emptyList())
            // Contents that cannot be decoded are set aside as a format refusal.
            val facts = TaiFactCodec.decode(String(plaintext, Charsets.UTF_8))
                ?: return@withContext setAside(TaiFactRefusal.format())
            TaiFactLoad.Loaded(facts)
        }
    }

    override suspend fun save(facts: List<TaiFact>): TaiFactRefusal? = mutex.withLock {
        withContext(io) {
            // Oversized facts are refused before anything is written, so the old blob survives.
            val encoded = TaiFactCodec.checkedEncode(facts)
                ?: return@withContext TaiFactRefusal.tooLarge()
            try {
                sealed.write(encoded.toByteArray(Charsets.UTF_8))
                null
            } catch (refusal: SealRefusal) {
                TaiFactRefusal.of(refusal)
            }
        }
    }

    override suspend fun burnAll(): Boolean = mutex.withLock {
        withContext(io) {
            val blobGone = try {
                // Deletes every file in the directory whose name starts with
                // the blob's name, then the blob itself; the wipe counts only
                // if none of them still exists.
                var gone = true
                // A null parent or a failed listing skips the loop, so the result then rests only
                // on the blob's own delete.
                file.parentFile
                    ?.listFiles { candidate: File -> candidate.name.startsWith(file.name) }
                    ?.forEach { leftover ->
                        leftover.delete()
                        if (leftover.exists()) gone = false
                    }
                file.delete()
                gone && !file.exists()
            } catch (e: SecurityException) {
                false
            }
            // The key is burned regardless of whether the files went.
            val keyGone = burnKey()
            // Success means either the files or the key went; both are always attempted.
            blobGone || keyGone
        }
    }

    /**
     * Renames the blob aside under a name carrying the current time and
     * returns [refusal]; if the blob exists but cannot be renamed, returns an
     * IO refusal instead.
     */
    private fun setAside(refusal: TaiFactRefusal): TaiFactLoad {
        // The aside name starts with the blob's name, e.g. "memory-main.bin.torn-<seconds>", so
        // the prefix match in burnAll also deletes these copies.
        val aside = File(file.parentFile, "${file.name}.torn-${nowEpochSeconds()}")
        // If no blob exists, nothing needs moving and the original refusal stands; a failed rename
        // reports IO instead, since the bad blob is still in place.
        return if (!file.exists() || file.renameTo(aside)) {
            TaiFactLoad.Refused(refusal)
        } else {
            TaiFactLoad.Refused(
                TaiFactRefusal(
                    kind = TaiFactRefusal.Kind.IO,
                    sentence = "this phone's storage refused what tai remembered: it could not be " +
                        "set aside. Nothing was changed.",
                ),
            )
        }
    }

    companion object {
        /** The role this store's blob is sealed under. */
        const val ROLE = "tai-memory-facts"

        /**
         * For example, "main" gives "memory-main.bin".
         */
        fun fileName(network: String) = "memory-$network.bin"
    }
}
