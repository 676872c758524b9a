package com.pelriren.wallet.ui.settings

import com.pelriren.wallet.persist.Prefs
import com.pelriren.wallet.ui.auth.DeviceAuth
import java.util.Currency
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

const val SEED_REVEAL_LOCKED =
    "Seeing your words again asks this phone's own lock first — fingerprint, face, or its passcode."

const val SEED_REVEAL_OWED =
    "Seeing your words again needs this phone's own lock — fingerprint, face, or its passcode — " +
        "and this build can't ask for it yet. Your words stay hidden until it can."

/** The settings page's write-failure text, public and named so the page
 *  and its tests share the exact wording. */
const val SETTINGS_WRITE_FAILED =
    "this phone couldn't save that setting — it may reset at the next launch"

/** The fixed fiat menu. */
val FIAT_CHOICES = listOf("USD", "EUR", "GBP", "TRY", "JPY", "CHF", "CAD", "AUD")

/**
 * The currency code the locale reports, or "USD" when the locale has no
 * currency or `Currency.getInstance` rejects it.
 */
fun automaticCurrencyCode(locale: Locale = Locale.getDefault()): String {
    // A locale with no currency gives null, and an unsupported country code throws; both end up
    // null here.
    val coded = try {
        Currency.getInstance(locale)?.currencyCode
    } catch (_: IllegalArgumentException) {
        // Thrown when the locale's country code is not a supported one.
        null
    }
    // The fallback is in FIAT_CHOICES, but a locale's own code may not be.
    return coded ?: "USD"
}

/**
 * The settings kept on this phone through [Prefs]: BTC unit, display
 * currency, grouped addresses, auth-to-send, app lock and the JIT fee cap,
 * plus the gate in front of showing the recovery phrase again.
 */
class SettingsModel(
    private val prefs: Prefs,
    scope: CoroutineScope,
    private val deviceAuth: DeviceAuth? = null,
) {
    /** `true` iff a [DeviceAuth] is wired here — and ONLY then. */
    val revealGateLive: Boolean = deviceAuth != null

    /** The network-privacy family, kept in its own model. */
    val networkPrivacy = NetworkPrivacyModel(prefs, scope)

    /**
     * These defaults are on screen until the load completes, with loaded still false.
     */
    private val _state = MutableStateFlow(SettingsState())
    val state: StateFlow<SettingsState> = _state.asStateFlow()

    // Writes are queued on one channel and run in order, only after the
    // initial load has finished.
    private val writes = Channel<suspend () -> Unit>(capacity = Channel.UNLIMITED)

    /** Fields the user has written. A read that arrives LATE must not clobber what they wrote. */
    private val touched = ConcurrentHashMap.newKeySet<String>()

    /**
     * Writes run only inside this coroutine, so if the scope is cancelled, queued writes never
     * reach Prefs.
     */
    init {
        // Load the snapshot once, then run the queued writes.
        scope.launch {
            try {
                // Any failure here except cancellation falls to the catch below.
                val loaded = prefs.snapshot()
                // Fields the user already changed keep their in-memory value.
                _state.update { s ->
                    s.copy(
                        loaded = true,
                        btcUnit = if (F_BTC_UNIT in touched) s.btcUnit else loaded.btcUnit,
                        fiatCurrency =
                            if (F_FIAT in touched) {
                                s.fiatCurrency
                            } else {
                                loaded.fiatCurrency
                            },
                        groupedAddresses =
                            if (F_GROUPED in touched) {
                                s.groupedAddresses
                            } else {
                                loaded.groupedAddresses
                            },
                        requireAuthToSend =
                            if (F_AUTH_SEND in touched) {
                                s.requireAuthToSend
                            } else {
                                loaded.requireAuthToSend
                            },
                        appLockEnabled =
                            if (F_APP_LOCK in touched) {
                                s.appLockEnabled
                            } else {
                                loaded.appLockEnabled
                            },
                        maxJitFeeSats =
                            if (F_FEE_CAP in touched) {
                                s.maxJitFeeSats
                            } else {
                                loaded.maxJitFeeSats
                            },
                        // A standing warning for the loaded cap replaces the
                        // note; without one the current note stays.
                        feeCapNote =
                            if (F_FEE_CAP in touched) {
                                s.feeCapNote
                            } else {
                                // When the loaded cap has no standing warning, the note already on
                                // screen is kept.
                                SpendingCap.standingWarning(loaded.maxJitFeeSats) ?: s.feeCapNote
                            },
                        feeCapNoteIsWarning =
                            if (F_FEE_CAP in touched) {
                                s.feeCapNoteIsWarning
                            } else {
                                // The warning flag stays true if it was already set, even when the
                                // loaded cap has no warning of its own.
                                SpendingCap.standingWarning(loaded.maxJitFeeSats) != null ||
                                    s.feeCapNoteIsWarning
                            },
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                // The defaults stay on screen; only the loaded flag changes.
                _state.update { it.copy(loaded = true) }
            }

            // Writes sent before the load finished wait here and then run in send order. A failing
            // write does not stop the ones after it.
            for (write in writes) {
                try {
                    write()
                } catch (e: CancellationException) {
                    throw e
                } catch (t: Throwable) {
                    // The in-memory value stays; the user is told it may not persist.
                    _state.update {
                        it.copy(error = "this phone couldn't save that setting — it may reset at the next launch")
                    }
                }
            }
        }
    }

    private fun put(
        field: String,
        apply: (SettingsState) -> SettingsState,
        persist: suspend () -> Unit,
    ) {
        // The field is marked before the state changes, so a snapshot load that lands in between
        // keeps the user's value instead of overwriting it with the stored one.
        touched += field
        // The screen updates first; the write is queued behind it.
        _state.update { apply(it) }
        // On an UNLIMITED channel trySend fails only once the channel is closed, so the write is
        // dropped and only the error note reaches the user.
        if (writes.trySend(persist).isFailure) {
            _state.update {
                it.copy(
                    error =
                        "this phone couldn't save that setting" +
                            " — it may reset at the next launch",
                )
            }
        }
    }

    fun setBtcUnit(value: Boolean) = put(F_BTC_UNIT, { it.copy(btcUnit = value) }) { prefs.setBtcUnit(value) }

    fun setFiatCurrency(value: String) = put(F_FIAT, { it.copy(fiatCurrency = value) }) { prefs.setFiatCurrency(value) }

    fun setGroupedAddresses(value: Boolean) = put(F_GROUPED, { it.copy(groupedAddresses = value) }) { prefs.setGroupedAddresses(value) }

    fun setRequireAuthToSend(value: Boolean) =
        put(F_AUTH_SEND, {
            it.copy(requireAuthToSend = value)
        }) { prefs.setRequireAuthToSend(value) }

    fun setAppLockEnabled(value: Boolean) = put(F_APP_LOCK, { it.copy(appLockEnabled = value) }) { prefs.setAppLockEnabled(value) }

    /**
     * Opt-in spending bound, parsed from [raw] by [SpendingCap].
     *
     * [SpendingCap.Outcome.NoCap] and [SpendingCap.Outcome.Cap] are stored; a
     * [SpendingCap.Outcome.Rejected] value is NOT stored and only updates the
     * note shown beside the field.
     */
    fun commitFeeCap(raw: String): SpendingCap.Outcome {
        val outcome = SpendingCap.read(raw)
        val note = SpendingCap.confirmation(outcome)
        val warning = SpendingCap.isWarning(outcome)
        when (outcome) {
            is SpendingCap.Outcome.NoCap ->
                put(F_FEE_CAP, { it.copy(maxJitFeeSats = 0, feeCapNote = note, feeCapNoteIsWarning = warning) }) {
                    prefs.setMaxJitFeeSats(null)
                }
            is SpendingCap.Outcome.Cap ->
                put(F_FEE_CAP, { it.copy(maxJitFeeSats = outcome.sats, feeCapNote = note, feeCapNoteIsWarning = warning) }) {
                    prefs.setMaxJitFeeSats(outcome.sats)
                }
            is SpendingCap.Outcome.Rejected ->
                _state.update { it.copy(feeCapNote = note, feeCapNoteIsWarning = warning) }
        }
        // The outcome is returned so the caller can tell a Rejected value, which was not stored,
        // from a stored one.
        return outcome
    }

    /**
     * Seeing your words again. Never opens by itself: the copy only says
     * whether this phone's lock can be asked; the check is [verifySeedReveal].
     */
    fun requestSeedReveal(): SeedRevealGate =
        SeedRevealGate.Refused(
            if (deviceAuth == null) {
                "Seeing your words again needs this phone's own lock" +
                    " — fingerprint, face, or its passcode" +
                    " — and this build can't ask for it yet." +
                    " Your words stay hidden until it can."
            } else {
                "Seeing your words again asks this phone's own lock first" +
                    " — fingerprint, face, or its passcode."
            },
        )

    /** Asks [DeviceAuth]; opens only when it answers Verified. */
    suspend fun verifySeedReveal(): SeedRevealGate {
        // Without a DeviceAuth this always refuses without prompting, using the same copy as
        // requestSeedReveal.
        val auth =
            deviceAuth ?: return SeedRevealGate.Refused(
                "Seeing your words again needs this phone's own lock" +
                    " — fingerprint, face, or its passcode" +
                    " — and this build can't ask for it yet." +
                    " Your words stay hidden until it can.",
            )
        // Refusal copy comes from the verdict itself.
        return when (val verdict = auth.verify("Your recovery phrase controls your money.")) {
            is DeviceAuth.Verdict.Verified -> SeedRevealGate.Open
            is DeviceAuth.Verdict.NoLock -> SeedRevealGate.Refused(verdict.why)
            is DeviceAuth.Verdict.Refused -> SeedRevealGate.Refused(verdict.why)
        }
    }

    /**
     * These strings only key the touched set, so each one must be distinct.
     */
    private companion object {
        const val F_BTC_UNIT = "btcUnit"
        const val F_FIAT = "fiatCurrency"
        const val F_GROUPED = "groupedAddresses"
        const val F_AUTH_SEND = "requireAuthToSend"
        const val F_APP_LOCK = "appLockEnabled"
        const val F_FEE_CAP = "maxJitFeeSats"
    }
}
