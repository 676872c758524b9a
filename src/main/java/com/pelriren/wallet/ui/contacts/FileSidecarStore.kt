/*
 * Keeps payment notes, counterparty names and the code each payment was pinned to in one sealed
 * JSON document, loaded lazily into an in-memory cache on first use. Every read and write takes
 * the same coroutine Mutex and runs on the io dispatcher. A change loads the cache, edits its maps
 * in place and rewrites the whole document, dropping the cache if the save fails. On the first
 * load with no sealed file, a plaintext legacy file is parsed, sealed and then deleted. Top-level
 * keys this code doesn't know are kept and written back. erase bumps an epoch so that changes
 * queued before it are discarded, and forNetwork hands out one instance per sealed-file path.
 */
package com.pelriren.wallet.ui.contacts

import com.pelriren.money.sanitizedNote
import com.pelriren.wallet.persist.legacySidecarFile
import com.pelriren.wallet.persist.sealedSidecarFile
import com.pelriren.wallet.ui.tai.wire.SealKeyProvider
import com.pelriren.wallet.ui.tai.wire.SealRefusal
import com.pelriren.wallet.ui.tai.wire.SealedFileStore
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * The schema number saveLocked writes and the only one parse accepts.
 */
const val SIDECAR_SCHEMA_VERSION = 1

/**
 * The cache and mutex belong to each instance, so two instances on the same file would each hold
 * their own copy; forNetwork shares one instance per path.
 */
class FileSidecarStore(
    private val file: File,
    keys: SealKeyProvider,
    /** The retired plaintext file, adopted once and then removed. */
    private val legacy: File? = null,
    private val io: CoroutineDispatcher = Dispatchers.IO,
) : SidecarStore {

    /**
     * Counts erasures. mutate reads it before waiting for the lock, which is why it is volatile.
     */
    @Volatile private var epoch = 0
    /**
     * Null means not loaded yet, or invalidated by erase or a failed save. It is only touched with
     * the mutex held.
     */
    private var loaded: Loaded? = null
    private val sealed = SealedFileStore(file, ROLE, keys)
    private val mutex = Mutex()

    /**
     * unknown keeps top-level entries outside KNOWN_KEYS, so saving round-trips fields written by
     * other code.
     */
    internal class Loaded(
        val notes: LinkedHashMap<String, String>,
        val names: LinkedHashMap<String, String>,
        val counterparties: LinkedHashMap<String, String>,
        val unknown: LinkedHashMap<String, JsonElement> = LinkedHashMap(),
    )

    override suspend fun localNote(paymentKey: String): String? =
        read { it.notes[paymentKey] }

    override suspend fun counterpartyId(paymentKey: String): String? =
        read { it.counterparties[paymentKey] }

    override suspend fun displayName(counterpartyId: String): String? =
        read { it.names[counterpartyId] }

    /**
     * The maps are copied, so later mutations don't change a snapshot a caller already holds.
     */
    override suspend fun snapshot(): SidecarSnapshot = read {
        SidecarSnapshot(it.notes.toMap(), it.names.toMap(), it.counterparties.toMap())
    }

    override suspend fun rememberLocalNote(paymentKey: String, note: String) {
        // Sanitizing happens before the lock is taken. A note that sanitizes to empty removes the
        // entry instead of storing "".
        val clean = sanitizedNote(note)
        mutate {
            if (clean.isEmpty()) it.notes.remove(paymentKey) else it.notes[paymentKey] = clean
        }
    }

    override suspend fun rememberCounterparty(paymentKey: String, counterpartyId: String) {
        // A blank code returns before any load or write. Past this point, first pin wins.
        if (counterpartyId.isBlank()) return
        mutate { sidecar ->
            if (sidecar.counterparties[paymentKey] == null) {
                sidecar.counterparties[paymentKey] = counterpartyId
            }
        }
    }

    override suspend fun rememberDisplayName(counterpartyId: String, name: String) {
        // The result is bounded by DISPLAY_NAME_MAX. An empty result clears the name.
        val clean = sanitizedDisplayName(name)
        mutate {
            if (clean.isEmpty()) it.names.remove(counterpartyId) else it.names[counterpartyId] = clean
        }
    }

    /** Erases the sealed file and its temp name, the retired plaintext file and its temp name, and this
     *  handle's cache; refuses if either file is still there afterwards. */
    suspend fun erase() = mutex.withLock {
        withContext(io) {
            // Raising the epoch under the lock makes every mutate that captured the old value
            // return without writing.
            epoch++
            loaded = null
            sealed.burn()
            file.parentFile?.resolve("${file.name}.tmp")?.delete()
            legacy?.delete()
            legacy?.parentFile?.resolve("${legacy.name}.tmp")?.delete()
            // The results of delete are ignored. Success is judged only by whether the two main
            // files still exist, and the temp names are not checked.
            if (file.exists() || legacy?.exists() == true) {
                throw SidecarRefused(
                    "this phone wouldn't let go of the old wallet's payment-notes file — " +
                        "nothing was erased; try again",
                )
            }
        }
    }

    /**
     * The block runs with the lock held and cannot suspend, so it sees one consistent state.
     */
    private suspend fun <T> read(block: (Loaded) -> T): T = mutex.withLock {
        withContext(io) { block(loadLocked()) }
    }

    private suspend fun mutate(block: (Loaded) -> Unit) {
        // The epoch is captured before waiting for the lock. For example, it captures 0, an erase
        // gets the lock first and makes it 1, and this change is dropped silently with no
        // exception.
        val started = epoch
        mutex.withLock {
            if (started != epoch) return
            withContext(io) {
                val sidecar = loadLocked()
                // The block edits the cached maps in place, so a failed save would leave the cache
                // ahead of the disk.
                block(sidecar)
                try {
                    saveLocked(sidecar)
                } catch (t: Throwable) {
                    // Dropping the cache throws away the unsaved edit, so the next call reloads
                    // what is really on disk.
                    loaded = null
                    throw t
                }
            }
        }
    }

    private fun loadLocked(): Loaded {
        // Once loaded, the disk is not read again by this instance until the cache is cleared.
        loaded?.let { return it }
        val bytes = try {
            sealed.read()
        } catch (e: SealRefusal.Keystore) {
            throw SidecarRefused(
                "this phone's secure keystore wouldn't open the key that guards its payment notes, so " +
                    "they were left untouched — names and notes are unavailable until it answers; " +
                    "your money is not in this file and is not affected",
            )
        } catch (e: SealRefusal) {
            throw SidecarRefused(
                "this phone's payment-notes file could not be read, so it was left untouched — names " +
                    "and notes are unavailable until it is fixed; your money is not in this file and " +
                    "is not affected",
            )
        }
        if (bytes != null) {
            // A sealed file already exists, so a leftover legacy file is deleted unread and its
            // content is not merged.
            retireLegacy()
            return parse(bytes.toString(Charsets.UTF_8)).also { loaded = it }
        }
        // No sealed file yet: adopt the retired plaintext file once, then retire it.
        return (migrateLegacy() ?: Loaded(linkedMapOf(), linkedMapOf(), linkedMapOf())).also { loaded = it }
    }

    private fun migrateLegacy(): Loaded? {
        // Returns null when there is no legacy path or it isn't a regular file, so the caller
        // starts empty.
        if (legacy == null || !legacy.isFile) return null
        val text = try {
            legacy.readText(Charsets.UTF_8)
        } catch (_: IOException) {
            throw SidecarRefused(
                "this phone's payment-notes file could not be read, so it was left untouched — names " +
                    "and notes are unavailable until it is fixed; your money is not in this file and " +
                    "is not affected",
            )
        }
        // If parsing throws, the legacy file stays exactly as found.
        val state = parse(text)
        try {
            saveLocked(state)
        } catch (e: SidecarRefused) {
            throw SidecarRefused(
                "this phone's payment notes could not be moved into their sealed file, so the old file " +
                    "was left exactly as it was — names and notes are unavailable until the move " +
                    "succeeds; your money is not in this file and is not affected",
            )
        }
        // The legacy file is deleted only after the sealed write and the directory sync have
        // returned.
        legacy.delete()
        legacy.parentFile?.resolve("${legacy.name}.tmp")?.delete()
        return state
    }

    private fun retireLegacy() {
        // The result of delete is ignored, so the deletion is retried on each cache-miss load that
        // finds a sealed file.
        if (legacy != null && legacy.exists()) legacy.delete()
    }

    private fun parse(text: String): Loaded {
        val root = try {
            // Bad JSON, or a root that isn't an object, becomes the unreadable refusal.
            Json.parseToJsonElement(text).jsonObject
        } catch (e: Exception) {
            throw SidecarRefused(
                "this phone's payment-notes file could not be read, so it was left untouched — names and " +
                    "notes are unavailable until it is fixed; your money is not in this file and is not " +
                    "affected",
            )
        }
        // The schema must be an unquoted JSON number that parses as an Int. {"schema":1} passes,
        // while {"schema":"1"}, 1.5, true or null are refused.
        val schema = (root["schema"] as? JsonPrimitive)
            ?.takeIf { !it.isString }
            ?.intOrNull
            ?: throw SidecarRefused(
                "this phone's payment-notes file could not be read, so it was left untouched — names and " +
                    "notes are unavailable until it is fixed; your money is not in this file and is not " +
                    "affected",
            )
        // A newer schema gets its own sentence. The file is neither rewritten nor cached.
        if (schema > 1) {
            throw SidecarRefused(
                "this phone's payment notes were written by a newer pelriren than this one — update the " +
                    "app to read them; nothing was changed or lost",
            )
        }
        if (schema < 1) {
            throw SidecarRefused(
                "this phone's payment-notes file could not be read, so it was left untouched — names and " +
                    "notes are unavailable until it is fixed; your money is not in this file and is not " +
                    "affected",
            )
        }
        // Stored values are sanitized again on load, and entries that come out empty are dropped.
        // Counterparty codes pass through unchanged, except that empty strings are dropped.
        val notes = stringMap(root, "notes") { sanitizedNote(it) }
        val names = stringMap(root, "names") { sanitizedDisplayName(it) }
        val counterparties = stringMap(root, "counterparties")
        val unknown = linkedMapOf<String, JsonElement>()
        for ((key, value) in root) {
            if (key !in KNOWN_KEYS) unknown[key] = value
        }
        return Loaded(notes, names, counterparties, unknown)
    }

    private fun stringMap(
        root: JsonObject,
        key: String,
        sanitize: (String) -> String = { it },
    ): LinkedHashMap<String, String> {
        // A missing section becomes an empty map. A section that is present but isn't an object
        // refuses the whole file.
        val obj = root[key] ?: return linkedMapOf()
        if (obj !is JsonObject) {
            throw SidecarRefused(
                "this phone's payment-notes file could not be read, so it was left untouched — names and " +
                    "notes are unavailable until it is fixed; your money is not in this file and is not " +
                    "affected",
            )
        }
        val out = linkedMapOf<String, String>()
        for ((name, value) in obj) {
            // Every value must be a JSON string. A single number or null refuses the whole file
            // rather than skipping that entry.
            val text = (value as? JsonPrimitive)
                ?.takeIf { it.isString }
                ?.contentOrNull
                ?: throw SidecarRefused(
                    "this phone's payment-notes file could not be read, so it was left untouched — names and " +
                        "notes are unavailable until it is fixed; your money is not in this file and is not " +
                        "affected",
                )
            val cleaned = sanitize(text)
            if (cleaned.isNotEmpty()) out[name] = cleaned
        }
        return out
    }

    private fun saveLocked(state: Loaded) {
        val document = buildJsonObject {
            // The schema and all three sections are always written, even when empty. Unknown keys
            // follow, and they cannot collide because parse excluded KNOWN_KEYS.
            put("schema", 1)
            put("notes", state.notes.jsonStringMap())
            put("names", state.names.jsonStringMap())
            put("counterparties", state.counterparties.jsonStringMap())
            for ((key, value) in state.unknown) put(key, value)
        }
        try {
            // The entire document is rewritten on every change, however small.
            sealed.write(document.toString().toByteArray(Charsets.UTF_8))
        } catch (e: SealRefusal.Keystore) {
            throw SidecarRefused(
                "this phone's secure keystore wouldn't open the key that guards its payment notes, so " +
                    "they were left untouched — names and notes are unavailable until it answers; " +
                    "your money is not in this file and is not affected",
            )
        } catch (e: SealRefusal) {
            throw SidecarRefused(
                "this phone could not save that to its payment-notes file, so nothing was kept — " +
                    "check the phone's free space and try again; no payment was affected",
            )
        }
        // Flushing the parent directory pushes the file's directory entry to storage, not just its
        // bytes.
        syncDirectory(file.parentFile)
    }

    private fun syncDirectory(dir: File?) {
        if (dir == null) return
        try {
            // Opening a directory for reading isn't supported everywhere. Such failures, like I/O
            // errors, are ignored and the save still counts.
            java.nio.channels.FileChannel.open(
                dir.toPath(),
                java.nio.file.StandardOpenOption.READ,
            ).use { it.force(true) }
        } catch (_: IOException) {
            // Best-effort only: failures are ignored.
        } catch (_: UnsupportedOperationException) {
            // Best-effort only: failures are ignored.
        }
    }

    private fun Map<String, String>.jsonStringMap(): JsonObject =
        buildJsonObject { for ((key, value) in this@jsonStringMap) put(key, JsonPrimitive(value)) }

    companion object {
        /** Seal role of the sidecar file. */
        const val ROLE = "payment-sidecar"

        private val KNOWN_KEYS = setOf("schema", "notes", "names", "counterparties")
        private val instances = HashMap<String, FileSidecarStore>()

        @Synchronized
        fun forNetwork(
            filesDir: File,
            network: String,
            keys: SealKeyProvider,
        ): FileSidecarStore {
            val file = sealedSidecarFile(filesDir, network)
            // When an instance already exists, the keys passed on later calls are ignored.
            return instances.getOrPut(file.absolutePath) {
                FileSidecarStore(
                    file = file,
                    keys = keys,
                    legacy = legacySidecarFile(filesDir, network),
                )
            }
        }

        /** Drop the cached instance for this network, so a later open re-reads the file instead of
         *  reusing the cached state. */
        @Synchronized
        fun forget(filesDir: File, network: String) {
            // This only forgets the instance. Anyone still holding the old instance keeps using it
            // and its cache.
            instances.remove(sealedSidecarFile(filesDir, network).absolutePath)
        }

        /**
         * Going through forNetwork makes erase run under the cached instance's own mutex, so that
         * instance's cache and epoch are reset too.
         */
        suspend fun eraseForNetwork(filesDir: File, network: String, keys: SealKeyProvider) =
            forNetwork(filesDir, network, keys).erase()
    }
}
