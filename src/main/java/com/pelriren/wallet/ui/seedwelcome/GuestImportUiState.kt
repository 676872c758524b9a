package com.pelriren.wallet.ui.seedwelcome

import com.pelriren.wallet.engine.SeedHistoryItem
import com.pelriren.wallet.engine.SeedPath
import com.pelriren.wallet.engine.SeedReading

/**
 * Everything the import screen renders at one moment. Sweepable and locked sats are held apart, so
 * immature coins can be shown to the user without ever counting toward what a sweep would take.
 */
data class GuestImportUiState(
    val phase: GuestImportPhase,
    /** The text the user entered. */
    val input: String,
    /** The possible readings of [input]. */
    val readings: List<SeedReading>,
    /** The reading being acted on — the single answer, else the one the user picked. */
    val chosen: SeedReading?,
    /** A read is in flight. */
    val readInFlight: Boolean,
    /** The passphrase field's current value. */
    val passphrase: String,
    /** Whether the passphrase field has anything in it. */
    val hasPassphrase: Boolean,
    val session: Long?,
    val paths: List<SeedPath>,
    val history: List<SeedHistoryItem>,
    /** What a sweep would actually take — sweepable sats only. */
    val shownSweepableSats: Long,
    /** Immature coins — shown, never swept. */
    val shownLockedSats: Long,
    val anythingFound: Boolean,
    /** Whether a sweep may be offered. */
    val canSweep: Boolean,
    /** The network name. */
    val network: String,
)
