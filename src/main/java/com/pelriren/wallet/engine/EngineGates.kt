package com.pelriren.wallet.engine

import com.pelriren.wallet.withCarriedCause
import kotlinx.coroutines.delay

/**
 * Gate decisions shared by every adapter.
 *
 * [readyWallet] waits for the engine to be [EngineState.Ready] and for the
 * wallet to answer. [liveWallet] takes the wallet as soon as it answers,
 * whatever the engine state. Both give up at once on
 * [EngineState.Failed], and with a "still ..." denial when the time runs out.
 */
object EngineGates {

    /** Denial when [readyWallet] runs out of time. */
    const val STILL_CONNECTING =
        "still connecting to lightning — give it a moment and try again"

    /** Denial when [liveWallet] runs out of time. */
    const val STILL_STARTING =
        "still starting up — give it a moment and try again"

    /**
     * Preamble of the denial for an engine that never came up. A cause that
     * already carries it passes through whole.
     */
    const val COULD_NOT_START_PREFIX = "the wallet engine couldn't start: "
    /**
     * The bare form is what couldNotStart tests for, so a cause that already begins with it is not
     * prefixed a second time.
     */
    const val COULD_NOT_START = "the wallet engine couldn't start"

    /** Shape a startup failure's cause into its denial. */
    fun couldNotStart(why: String): String =
        if (why.startsWith(COULD_NOT_START)) why else COULD_NOT_START_PREFIX + why

    /** Turn a thrown startup cause into [EngineState.Failed], keeping the cause. */
    fun startFailed(e: Throwable): EngineState.Failed =
        EngineState.Failed(withCarriedCause(COULD_NOT_START, e))

    /** Poll cadence and default wait budget. */
    const val POLL_MILLIS: Long = 250L
    /**
     * The default budget gives 15 × (1000 / 250) = 60 polls, about 15 s plus the time spent in the
     * callbacks.
     */
    const val DEFAULT_TIMEOUT_SECONDS = 15

    /** The read gate, given the engine's state and a way to ask for the
     *  wallet ([wallet] returns null when none can answer yet). */
    suspend fun <W : Any> readyWallet(
        state: () -> EngineState,
        timeoutSeconds: Int = DEFAULT_TIMEOUT_SECONDS,
        wallet: () -> W?,
    ): W {
        // A timeoutSeconds of zero or less gives no polls, so the call fails at once with
        // STILL_CONNECTING.
        repeat(timeoutSeconds * (1000L / POLL_MILLIS).toInt()) {
            val s = state()
            // Ready with no wallet yet keeps polling, and the wallet is only asked for once the
            // engine is Ready.
            if (s == EngineState.Ready) wallet()?.let { return it }
            // An engine that will never come up gets its denial
            // immediately, with the cause it recorded.
            if (s is EngineState.Failed) {
                throw EngineException.Wallet(couldNotStart(s.why))
            }
            delay(POLL_MILLIS)
        }
        // Reached only after every poll saw neither a usable wallet nor Failed.
        throw EngineException.Wallet(STILL_CONNECTING)
    }

    /** Read that does not wait for Ready: any wallet that answers is taken. */
    suspend fun <W : Any> liveWallet(
        state: () -> EngineState,
        timeoutSeconds: Int = DEFAULT_TIMEOUT_SECONDS,
        wallet: () -> W?,
    ): W {
        repeat(timeoutSeconds * (1000L / POLL_MILLIS).toInt()) {
            // The wallet is asked before the state, so a wallet that answers is returned even when
            // the state reads Failed.
            wallet()?.let { return it }
            val s = state()
            // The engine may have died while we waited: surface its cause.
            if (s is EngineState.Failed) {
                throw EngineException.Wallet(couldNotStart(s.why))
            }
            delay(POLL_MILLIS)
        }
        // Reached only after every poll got no wallet and saw no Failed state.
        throw EngineException.Wallet(STILL_STARTING)
    }
}
