package com.pelriren.wallet.persist

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.stringPreferencesKey

import com.pelriren.wallet.ui.tai.wire.SealKeyProvider
import com.pelriren.wallet.ui.tai.wire.SealRefusal
import com.pelriren.wallet.ui.tai.wire.SealedFileStore

import java.io.File
import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * Durable [ReceiveCodesStore] — the wallet's receive codes survive a restart.
 *
 * The codes are kept in their own sealed file ([SealedFileStore]); a failed read is reported on
 * [loadRefusal] instead of being silently dropped.
 *
 * One-time migration. An install that already holds receive codes keeps them: on first load, if
 * the sealed file is absent, the legacy DataStore copy is read, the sealed file is written, and
 * only then is the legacy copy removed. A failed sealed write leaves the old copy untouched.
 */
class SealedReceiveCodesStore(
    /** The sealed file itself. */
    private val file: File,
    keys: SealKeyProvider,
    /** The network namespace of the legacy DataStore keys. */
    network: String,
    /** The legacy DataStore, read to migrate an existing install forward and cleared afterwards; null when there is none. */
    private val legacy: DataStore<Preferences>? = null,
    private val io: CoroutineDispatcher = Dispatchers.IO,
) : ReceiveCodesStore {

    /**
     * Keys are per network, e.g. network "main" gives "receiveOffer-main" and
     * "receiveAddress-main".
     */
    private val residualOffer = stringPreferencesKey("receiveOffer-$network")
    private val residualAddress = stringPreferencesKey("receiveAddress-$network")
    private val sealed = SealedFileStore(file, ROLE, keys)
    private val mutex = Mutex()
    private var loaded = false
    private val state = MutableStateFlow<ReceiveCodes?>(null)
    private val _loadRefusal = MutableStateFlow<String?>(null)

    /** Non-null while the saved codes could not be opened or migrated; a message for the user. */
    val loadRefusal: StateFlow<String?> = _loadRefusal.asStateFlow()

    override val codes: Flow<ReceiveCodes?> = flow {
        ensureLoaded()
        emitAll(state)
    }

    /**
     * The mutex makes the first collector load once while others wait. If loading throws, loaded
     * stays false and the next collector retries.
     */
    private suspend fun ensureLoaded() = mutex.withLock {
        if (loaded) return@withLock
        withContext(io) { loadLocked() }
        loaded = true
    }

    private suspend fun loadLocked() {
        // A refusal from an earlier load is cleared so only this attempt's outcome is reported.
        _loadRefusal.value = null
        val stored = try {
            sealed.read()
        } catch (_: SealRefusal) {
            _loadRefusal.value =
                "this phone's saved receiving codes could not be opened, so the QR waits for the " +
                    "wallet to wake \u2014 nothing was changed; no money is in this file"
            state.value = null
            return
        }
        if (stored != null) {
            // The sealed copy is current; any leftover legacy copy is removed.
            state.value = try {
                decode(stored)
            } catch (_: IllegalArgumentException) {
                _loadRefusal.value =
                    "this phone's saved receiving codes could not be opened, so the QR waits for " +
                        "the wallet to wake \u2014 nothing was changed; no money is in this file"
                null
            }
            // The result is ignored: if the legacy copy cannot be removed now, the sealed file
            // still exists next launch, so this branch is taken again and retries the removal.
            removeResidual()
            return
        }

        // No sealed copy yet: migrate the legacy copy once. It is removed only after the sealed
        // write succeeded.
        val migrated = readResidual()
        if (migrated == null) {
            state.value = null
            return
        }
        try {
            sealed.write(encode(migrated))
        } catch (_: SealRefusal) {
            _loadRefusal.value =
                "this phone's saved receiving codes could not be moved into their sealed file, " +
                    "so the old copy was left untouched and the QR waits for the wallet to wake " +
                    "\u2014 no money is in this file"
            state.value = null
            return
        }
        removeResidual()
        state.value = migrated
    }

    override suspend fun save(codes: ReceiveCodes) = mutex.withLock {
        withContext(io) {
            sealed.write(encode(codes))
            // Before the sealed write, deleting the legacy copy would make a crash lose both. After
            // it, this cleanup keeps the next-launch migration from replaying stale codes.
            removeResidual()
        }
        // After a save the sealed file holds these codes, so a later collector must not load again
        // and replay a migration.
        loaded = true
        _loadRefusal.value = null
        state.value = codes
    }

    override suspend fun erase(): Unit = mutex.withLock {
        // Publish the empty state first; the sealed file, its temporary and the legacy copy are
        // then removed.
        state.value = null
        _loadRefusal.value = null
        // Marked loaded so a collector starting during or after the erase does not migrate the
        // legacy copy back in.
        loaded = true
        withContext(io) {
            sealed.burn()
            // Also remove the write's temporary file.
            file.parentFile?.let { File(it, file.name + ".tmp").delete() }
            // The legacy copy is cleared only once the sealed file is confirmed gone.
            if (file.exists()) {
                throw IOException(
                    "this phone wouldn't let go of the saved receiving codes \u2014 nothing was erased; try again",
                )
            }
            if (legacy != null) {
                // Unlike removeResidual, an I/O failure here is not caught and reaches the caller.
                legacy.edit {
                    it.remove(residualOffer)
                    it.remove(residualAddress)
                }
            }
        }
    }

    private suspend fun readResidual(): ReceiveCodes? {
        val dataStore = legacy ?: return null
        // An I/O failure reading the legacy store counts as an empty store, so there is nothing to
        // migrate and no refusal is raised; any other error propagates out of the load.
        val data = dataStore.data
            .catch { error ->
                if (error is IOException) emit(emptyPreferences()) else throw error
            }
            .first()
        val offer = data[residualOffer]
        val address = data[residualAddress]
        // Only when both keys are absent is there nothing to migrate; a single code is carried
        // forward alone.
        if (offer == null && address == null) return null
        return ReceiveCodes(offer = offer, chainAddress = address)
    }

    /** Reports whether the legacy copy is gone; an I/O failure is not fatal. */
    private suspend fun removeResidual(): Boolean {
        val dataStore = legacy ?: return true
        return try {
            dataStore.edit {
                it.remove(residualOffer)
                it.remove(residualAddress)
            }
            true
        } catch (_: IOException) {
            false
        }
    }

    /**
     * Absent codes are left out, e.g. an offer only encodes as {"schema":1,"offer":"…"}.
     */
    private fun encode(codes: ReceiveCodes): ByteArray {
        val json = buildJsonObject {
            put("schema", SCHEMA)
            codes.offer?.let { put("offer", it) }
            codes.chainAddress?.let { put("chainAddress", it) }
        }
        return json.toString().encodeToByteArray()
    }

    /** A sealed-but-wrong record is a structured refusal, not a way to invent a receive code. */
    private fun decode(bytes: ByteArray): ReceiveCodes? {
        val root = try {
            Json.parseToJsonElement(bytes.decodeToString()).jsonObject
        } catch (e: Exception) {
            throw IllegalArgumentException("not a receive-codes record", e)
        }
        // The schema must be a JSON number: a quoted "1" is rejected as "no schema", while a
        // number other than 1 fails the check below.
        val schema = (root["schema"] as? JsonPrimitive)?.takeUnless { it.isString }?.intOrNull
            ?: throw IllegalArgumentException("no schema")
        require(schema == SCHEMA) { "schema $schema" }
        val offer = (root["offer"] as? JsonPrimitive)?.takeIf { it.isString }?.content
        val chainAddress = (root["chainAddress"] as? JsonPrimitive)?.takeIf { it.isString }?.content
        // A record holding neither code decodes to null, the same as having no saved codes, rather
        // than to an empty ReceiveCodes.
        return if (offer == null && chainAddress == null) null
        else ReceiveCodes(offer = offer, chainAddress = chainAddress)
    }

    companion object {
        /** The role name the sealed file is bound to. */
        const val ROLE = "receive-codes"
        private const val SCHEMA = 1
    }
}
