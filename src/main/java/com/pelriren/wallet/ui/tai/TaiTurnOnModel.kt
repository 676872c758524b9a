package com.pelriren.wallet.ui.tai

import com.pelriren.wallet.withCarriedCause
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Drives the one-tap hosted setup. [begin] knocks the setup service once ([knock]), stores
 * the pairing payload it answers with in [TaiTurnOnStore], and runs the pairing ceremony
 * with it through [CompanionPairingModel.pairMintedAndAwait].
 *
 * A stored payload from an earlier attempt is driven again instead of knocking a second
 * time; it is cleared once the ceremony bonds or gives up.
 *
 * **Consent** ([Phase.Consent]): an attempt only starts once hosted consent is given.
 * [accept] records and persists consent, then begins; [decline] returns to [Phase.Idle].
 * A refusal whose code invalidates stored consent revokes it and asks for consent once
 * more; a second such refusal, or one for the very version this app presents, ends in
 * [Phase.AppTooOld]. Any other refusal fails with the service's own reason.
 *
 * One tap is one attempt: nothing is retried automatically.
 */
class TaiTurnOnModel(
    /** The pairing model that runs the ceremony. */
    val pairing: CompanionPairingModel,
    /** Scope that [begin] launches its attempt in. */
    private val scope: CoroutineScope,
    /** One knock at the setup service; defaults to [TaiProvisioningDoor.knock]. */
    private val knock: suspend () -> TaiProvisioningOutcome = { TaiProvisioningDoor.knock() },
    /** Consent seams for the hosted road, defaulting to [TaiConsent]. */
    private val consentGiven: () -> Boolean = { TaiConsent.isGiven(TaiConsentRoad.Hosted) },
    private val recordConsent: () -> TaiConsentRecord = { TaiConsent.accept(TaiConsentRoad.Hosted) },
    private val persistConsent: suspend (TaiConsentRecord) -> Unit = { TaiConsent.persist(it) },
    private val revokeConsent: () -> Unit = { TaiConsent.revoke(TaiConsentRoad.Hosted) },
    private val persistConsentRevoke: suspend () -> Unit = { TaiConsent.persistRevoke(TaiConsentRoad.Hosted) },
    /** The consent version presented with a knock, if any. */
    private val sentConsentVersion: () -> Int? = { TaiConsent.givenVersion(TaiConsentRoad.Hosted) },
    /** The consent version this app presents. */
    private val appConsentVersion: Int = 1,
) {
    /** Set after the first consent-invalidating refusal; a second one ends in [Phase.AppTooOld]. */
    private var consentRefusedOnce = false

    /** Number of knocks this model has made. */
    var knocks: Int = 0
        private set

    sealed interface Phase {
        data object Idle : Phase
        data object Knocking : Phase

        /** Waiting for the user to accept the terms before an attempt can start. */
        data object Consent : Phase

        /** Terminal: the service needs a consent version this app cannot present. */
        data object AppTooOld : Phase

        /** A payload is in hand and the pairing ceremony is running in [pairing]. */
        data object Pairing : Phase

        /** This attempt failed; [why] tells the user what happened. */
        data class Failed(val why: String) : Phase
    }

    private val _phase = MutableStateFlow<Phase>(Phase.Idle)
    val phase: StateFlow<Phase> = _phase.asStateFlow()

    /**
     * Starts one attempt in [scope]. Returns false when an attempt is already running, a
     * link exists, the app is too old, or consent is still missing.
     */
    fun begin(): Boolean =
        if (!beginSuspending()) {
            false
        } else {
            // The phase was already set synchronously by beginSuspending, so observers see
            // Knocking or Pairing before the launched work runs.
            scope.launch { execute() }
            true
        }

    /** Like [begin], but runs the attempt and returns when it has ended. */
    suspend fun beginAndAwait(): Boolean {
        if (!beginSuspending()) return false
        execute()
        return true
    }

    /** Records consent if it isn't given yet, persists it in the background, then begins. */
    fun accept(): Boolean {
        // Terminal phase: no consent is recorded and nothing begins.
        if (_phase.value == Phase.AppTooOld) return false

        // Consent already given is not recorded a second time.
        if (consentGiven()) return begin()
        val record = recordConsent()
        scope.launch {
            // A failed persist is dropped. Consent is already recorded in memory, so the attempt
            // goes ahead either way.
            runCatching { persistConsent(record) }
                .onFailure { if (it is CancellationException) throw it }
        }
        return begin()
    }

    /** Leaves the consent prompt without recording anything. */
    fun decline() {
        // Only the consent prompt is left. Any other phase stays as it is.
        if (_phase.value == Phase.Consent) _phase.value = Phase.Idle
    }

    /**
     * Called when the ceremony ended with neither a link nor a pending bond while this
     * model is still pairing: the stored payload is dropped and the attempt fails.
     */
    fun ceremonyEndedWithoutABond() {
        // Only acts when no bond exists and this model is still pairing; a late call after the
        // attempt already ended or failed changes nothing.
        if (pairing.link.value != null || pairing.pending.value != null) return
        if (_phase.value != Phase.Pairing) return
        TaiTurnOnStore.clear()
        forgetTheGift()
        // The guard is released here too, so a retry is possible right after this failure.
        working = false
        _phase.value =
            Phase.Failed(
                pairing.errorText.value
                    ?: (
                        "couldn't set up your tai — the setup service didn't answer. " +
                            "Nothing changed on this phone; try again in a moment, or " +
                            "pair your own Mac below."
                    ),
            )
    }

    /** Drops the welcome allowance: in memory right away, on disk in the background. */
    private fun forgetTheGift() {
        // Cleared in memory synchronously, so the allowance is gone at once even if the disk clear
        // later fails.
        TaiWelcomeAllowance.forgetInProcess()
        scope.launch {
            runCatching { TaiWelcomeAllowance.clear() }
                .onFailure { if (it is CancellationException) throw it }
        }
    }

    /**
     * A refusal that invalidates stored consent revokes it, then either asks for consent
     * once more or ends in [Phase.AppTooOld]. Any other refusal fails with the service's
     * own reason.
     */
    private fun onRefused(
        outcome: TaiProvisioningOutcome.Refused,
        sentVersion: Int?,
    ) {
        val code = TaiConsentRefusalCode.of(outcome.code)
        if (code?.invalidatesStoredConsent == true) {
            // Revoked in memory first, so the next consentGiven() is already false. Only the
            // on-disk revoke runs in the background.
            revokeConsent()
            scope.launch {
                runCatching { persistConsentRevoke() }
                    .onFailure { if (it is CancellationException) throw it }
            }
            // The service refused the very version this app presents: there is nothing
            // newer to ask consent for.
            if (code == TaiConsentRefusalCode.VersionTooOld && sentVersion == appConsentVersion) {
                _phase.value = Phase.AppTooOld
                return
            }
            // consentRefusedOnce is never reset in this class, so across this model's lifetime
            // only one consent-invalidating refusal leads back to the prompt.
            if (!consentRefusedOnce) {
                consentRefusedOnce = true
                _phase.value = Phase.Consent
                return
            }
            _phase.value = Phase.AppTooOld
            return
        }
        _phase.value = Phase.Failed(outcome.why)
    }

    /** Resets to [Phase.Idle] and begins a new attempt. */
    fun retry(): Boolean {
        // AppTooOld is terminal, and retry does not leave it.
        if (_phase.value == Phase.AppTooOld) return false
        _phase.value = Phase.Idle
        return begin()
    }

    /** Like [retry], but returns only after the attempt has ended. */
    suspend fun retryAndAwait(): Boolean {
        if (_phase.value == Phase.AppTooOld) return false
        _phase.value = Phase.Idle
        return beginAndAwait()
    }

    private var working = false

    private fun beginSuspending(): Boolean {
        // Re-entry guard: an attempt still running or a link already in place rejects a new one.
        // The guard is set before any launch, so two taps in the same frame start only one
        // attempt.
        if (working || pairing.link.value != null) return false

        if (_phase.value == Phase.AppTooOld) return false
        if (!consentGiven()) {
            _phase.value = Phase.Consent
            return false
        }
        working = true
        // A stored payload resumes the ceremony instead of knocking again.
        _phase.value = if (TaiTurnOnStore.load() != null) Phase.Pairing else Phase.Knocking
        return true
    }

    private suspend fun execute() {
        try {
            // A payload stored by an earlier attempt is driven before any new knock.
            TaiTurnOnStore.load()?.let {
                // The mint stored alongside the payload is handed over with it.
                runCeremony(it, TaiTurnOnStore.loadMint())
            } ?: run {
                // The consent version this knock presents, for judging a refusal.
                val integer = sentConsentVersion()
                // Counted before the knock, so a knock that throws still counts.
                knocks += 1

                when (val outcome = knock()) {
                    is TaiProvisioningOutcome.Bootstrap -> {
                        // Stored before pairing so a restart can resume it.
                        TaiTurnOnStore.save(
                            outcome.payload,
                            outcome.mint,
                        )
                        _phase.value = Phase.Pairing
                        runCeremony(outcome.payload, outcome.mint)
                    }

                    is TaiProvisioningOutcome.Refused -> onRefused(outcome, integer)

                    is TaiProvisioningOutcome.Unreachable -> {
                        val cause = outcome.cause
                        _phase.value =
                            Phase.Failed(
                                if (cause ==
                                    null
                                ) {
                                    "couldn't set up your tai — the setup service didn't " +
                                        "answer. Nothing changed on this phone; try again in a moment, " +
                                        "or pair your own Mac below."
                                } else {
                                    "couldn't set up your tai — the setup service didn't " +
                                        "answer. Nothing changed on this phone; try again in a moment, " +
                                        "or pair your own Mac below. ($cause)"
                                },
                            )
                    }
                }
            }
        } catch (t: Throwable) {
            // Cancellation is rethrown rather than shown as a failure, so cancelling the scope
            // never leaves a Failed phase behind.
            if (t is CancellationException) throw t
            _phase.value =
                Phase.Failed(
                    pairing.errorText.value
                        ?: withCarriedCause(
                            "couldn't set up your tai — the setup service didn't " +
                                "answer. Nothing changed on this phone; try again in a moment, " +
                                "or pair your own Mac below.",
                            t,
                        ),
                )
        } finally {
            // Released on every exit, including failure and cancellation, so a later tap can
            // always start a new attempt.
            working = false
        }
    }

    private suspend fun runCeremony(payload: String, mint: TaiMintedBootstrap?) {
        pairing.pairMintedAndAwait(payload, mint)
        when {
            // A bonded link spends the payload. From here on begin returns false because the link
            // exists.
            pairing.link.value != null -> TaiTurnOnStore.clear()
            // A pending bond keeps the stored payload and the Pairing phase, so the next begin
            // resumes the ceremony instead of knocking.
            pairing.pending.value != null -> _phase.value = Phase.Pairing
            else -> {
                // The ceremony ended without a bond: the stored payload is spent.
                TaiTurnOnStore.clear()
                forgetTheGift()
                // A payload this build can't parse points at an outdated app rather than
                // a failing service.
                _phase.value =
                    if (TaiPairPayload.parse(payload) == null) {
                        Phase.Failed(
                            "the setup service answered, but not with a pairing code " +
                                "this app understands — updating this app usually clears it. " +
                                "Nothing changed on this phone.",
                        )
                    } else {
                        Phase.Failed(
                            pairing.errorText.value
                                ?: (
                                    "couldn't set up your tai — the setup service didn't " +
                                        "answer. Nothing changed on this phone; try again in a moment, " +
                                        "or pair your own Mac below."
                                ),
                        )
                    }
            }
        }
    }
}
