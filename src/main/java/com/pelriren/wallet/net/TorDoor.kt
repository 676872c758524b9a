package com.pelriren.wallet.net

import com.pelriren.wallet.engine.humanMessage
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * **The Tor door** — whether this launch routes through on-device Tor, and the one line that
 * reports it. One object owns the decision and the live outcome; a Tor that comes up is handed to
 * [AppProxy.useTor].
 */
object TorDoor {

    /** The door's handle onto the FFI, behind a seam; [Bindings] is the real binding. */
    internal fun interface Ffi {

        /** start Tor with its state kept in [stateDir]; returns the local proxy port */
        fun startTor(stateDir: String): Int
    }

    /** the production seam — the `pelriren_ffi` bindings */
    internal object Bindings : Ffi {
        override fun startTor(stateDir: String): Int =
            uniffi.pelriren_ffi.startTor(stateDir).toInt()
    }

    /**
     * Volatile so that a swapped seam is seen by whichever thread runs the next start.
     */
    @Volatile
    internal var ffi: Ffi = Bindings

    /** where bootstrap runs */
    @Volatile
    internal var io: CoroutineDispatcher = Dispatchers.IO

    /**
     * Serialises starts: a second caller waits out a running bootstrap and then finds Up, so Tor
     * is never started twice.
     */
    private val gate = Mutex()
    private val _outcome = MutableStateFlow<TorOutcome>(TorOutcome.Off)

    /** the live outcome of this launch's start */
    val outcome: StateFlow<TorOutcome> = _outcome.asStateFlow()

    /**
     * Bring Tor up if [enabled], at most once: a door that is already Up returns that outcome as is.
     *
     * A disabled launch records [TorOutcome.Off]. A failed start records [TorOutcome.Refused] and
     * leaves the app-wide proxy as it was.
     */
    suspend fun startIfEnabled(enabled: Boolean, stateDir: File): TorOutcome = gate.withLock {
        val open = _outcome.value
        // Only Up is final; after Off or Refused, a later call tries again.
        if (open is TorOutcome.Up) return@withLock open

        // Disabling replaces an earlier Refused with Off, so a stale error is not reported.
        if (!enabled) {
            _outcome.value = TorOutcome.Off
            return@withLock TorOutcome.Off
        }

        // The blocking FFI start runs on io, and the lock stays held while it runs.
        val settled = withContext(io) {
            try {
                stateDir.mkdirs()
                // the proxy is switched on before the outcome says Up
                TorOutcome.Up(ffi.startTor(stateDir.absolutePath)).also { AppProxy.useTor(it.port) }
            } catch (c: CancellationException) {
                // a cancelled bootstrap must not masquerade as a failed start
                throw c
            } catch (t: Throwable) {
                TorOutcome.Refused(t.humanMessage, t)
            }
        }
        _outcome.value = settled
        settled
    }

    /**
     * The directory Tor keeps between launches: beside the wallet data directory (in its parent),
     * or in that directory itself when it has no parent.
     */
    fun stateDirBeside(walletDataDir: String): File {
        val dataDir = File(walletDataDir)
        // E.g. "/a/wallet" gives "/a/tor"; a bare "wallet" has no parent and gives "wallet/tor".
        return (dataDir.parentFile ?: dataDir).resolve(STATE_DIR_NAME)
    }

    /** the in-app diagnostic line for the Tor setting [enabled] and its [outcome] */
    fun diagnosticLine(enabled: Boolean, outcome: TorOutcome = this.outcome.value): String {
        if (!enabled) {
            // switched off, but a Tor already up this launch is still reported
            val carried = (outcome as? TorOutcome.Up)?.let { " (${record(it)} $UNTIL_NEXT_LAUNCH)" } ?: ""
            // E.g. Up(9050) reads "tor: off (up:9050 until next launch)".
            return "tor: off$carried"
        }
        // Off has no record, so it reads "tor: on (next launch)".
        return "tor: on (${record(outcome) ?: NEXT_LAUNCH})"
    }

    /** a short record of [outcome]; null when Tor is off */
    fun record(outcome: TorOutcome = this.outcome.value): String? =
        when (outcome) {
            is TorOutcome.Up -> "up:${outcome.port}"
            is TorOutcome.Refused -> "err:${outcome.sentence}"
            TorOutcome.Off -> null
        }

    // drop the door back to its starting state
    internal fun resetForTest() {
        // AppProxy is cleared as well, since an Up start switched it on.
        _outcome.value = TorOutcome.Off
        ffi = Bindings
        io = Dispatchers.IO
        AppProxy.clearForTest()
    }

    const val STATE_DIR_NAME = "tor"

    const val NEXT_LAUNCH = "next launch"
    const val UNTIL_NEXT_LAUNCH = "until next launch"
}
