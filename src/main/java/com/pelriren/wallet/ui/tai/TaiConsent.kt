package com.pelriren.wallet.ui.tai

import androidx.compose.runtime.mutableStateOf

/**
 * The in-memory consent standing that every consent-gated path reads.
 *
 * `cached` is a Compose snapshot state holding one [TaiConsentRecord] per
 * granted road, so UI that reads [isGiven] recomposes when a road is granted
 * or revoked. [isGiven] takes no context; it only reads this map.
 *
 * [givenVersion] is the version that was accepted; a [TaiConsentRecord] whose
 * `version` is not [VERSION] does not count as given.
 *
 * [accept] / [recordFor] / [revoke] / [forgetInProcess] work on the in-process
 * standing only; [persist] / [persistRevoke] / [forget] write through to
 * whichever [TaiConsentStore] was installed with [adopt].
 */
object TaiConsent {
    /**
     * The current consent version. It is stamped on every record, and only
     * records at this version count for [isGiven] and [givenVersion].
     */
    const val VERSION: Int = 1

    /**
     * Every write assigns a new map built with + or -, never mutating in place; the new value is
     * what notifies snapshot readers and recomposes them.
     */
    private val cached = mutableStateOf<Map<TaiConsentRoad, TaiConsentRecord>>(emptyMap())

    /**
     * Volatile so a store installed by adopt on one thread is seen by persist calls on another.
     */
    @Volatile private var store: TaiConsentStore = InMemoryTaiConsentStore()

    /**
     * Install [store] and load whichever roads it persisted into the standing
     * map, replacing what was there.
     */
    suspend fun adopt(store: TaiConsentStore) {
        this.store = store
        // The map is filled completely and assigned once, so readers never see a half-loaded
        // standing. Roads the store has no record for end up absent.
        val restored = mutableMapOf<TaiConsentRoad, TaiConsentRecord>()
        for (road in TaiConsentRoad.entries) {
            // Records at an older version are loaded as they are; isGiven and givenVersion ignore
            // them.
            store.read(road)?.let { restored[road] = it }
        }
        cached.value = restored
    }

    /**
     * Whether the user has given consent to this road: true exactly when a
     * record for it is in the standing map at [VERSION].
     */
    fun isGiven(road: TaiConsentRoad): Boolean = cached.value[road]?.version == VERSION

    /**
     * The version the user accepted for [road], or `null` when no record at
     * [VERSION] is held for it.
     */
    fun givenVersion(road: TaiConsentRoad): Int? = cached.value[road]?.takeIf { it.version == VERSION }?.version

    /** The stored record for [road], or `null` when never granted. */
    fun recordFor(road: TaiConsentRoad): TaiConsentRecord? = cached.value[road]

    /**
     * Record the user's acceptance of [road] at [VERSION] in the in-process
     * standing state, replacing any earlier record for that road and leaving
     * the other roads alone. The durable write is the separate [persist].
     */
    fun accept(road: TaiConsentRoad, nowSecs: Long = System.currentTimeMillis() / 1000): TaiConsentRecord {
        val record = TaiConsentRecord(road, VERSION, nowSecs)
        cached.value = cached.value + (road to record)
        return record
    }

    /** Write [record] through to the durable store. Suspends; callers launch it. */
    suspend fun persist(record: TaiConsentRecord) {
        store.write(record.road, record)
    }

    /**
     * Revoke one road: clear its standing. The other road is untouched.
     */
    fun revoke(road: TaiConsentRoad) {
        cached.value = cached.value - road
    }

    /** Write the revoked [road] through to the durable store. Suspends. */
    suspend fun persistRevoke(road: TaiConsentRoad) {
        store.write(road, null)
    }

    /** Revoke every road and clear the store; a failed write for one road does not stop the rest. */
    suspend fun forget() {
        // Memory is cleared before any write, so the standing is revoked even when every durable
        // write fails.
        cached.value = emptyMap()
        for (road in TaiConsentRoad.entries) {
            runCatching { store.write(road, null) }
        }
    }

    /**
     * Revoke every road in memory only; the durable store is left as it is.
     */
    fun forgetInProcess() {
        cached.value = emptyMap()
    }

    // ----- Test-only affordances (compiled into the app; only tests call them). -----

    /** TEST ONLY: grant [road] without a UI round-trip. */
    fun grantForTests(road: TaiConsentRoad, nowSecs: Long = 0L) {
        cached.value = cached.value + (road to TaiConsentRecord(road, VERSION, nowSecs))
    }

    /** TEST ONLY: return the object to its pristine state, empty standing and a
     * fresh in-memory store, so tests do not leak into each other. */
    fun resetForTests() {
        cached.value = emptyMap()
        // Replaced as well, so a durable store installed by adopt in one test does not carry into
        // the next.
        store = InMemoryTaiConsentStore()
    }
}
