package com.pelriren.wallet.ui.backup

import com.pelriren.wallet.engine.WalletEngine
import com.pelriren.wallet.engine.humanMessage
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * The UI-testable backup ceremony. It fetches the phrase through the [WalletEngine] (falling back
 * to [vaultedWords] when the engine fails) and holds the words in a StateFlow only while the
 * Reveal step is on screen and nothing is casting; they are dropped when either stops holding.
 *
 * Fetch failure only ever shows the engine's `humanMessage`, never the raw error. "You owe a
 * backup" is a flag kept in [BackupVowStore]: set by [vowOwed], cleared only by [confirmBackedUp].
 */
class BackupModel(
    private val engine: WalletEngine,
    private val vow: BackupVowStore = InMemoryBackupVowStore(),
    private val vaultedWords: suspend () -> String? = { null },
) {
    private val _state = MutableStateFlow(BackupState())
    val state: StateFlow<BackupState> = _state.asStateFlow()

    // This starts from the stored flag, so an owed backup shows on a fresh model.
    private val _needsBackup = MutableStateFlow(vow.vowed)
    val needsBackup: StateFlow<Boolean> = _needsBackup.asStateFlow()

    // Bumped on leave, hide and confirm, so a fetch that started earlier does not write its result.
    private val epoch = AtomicInteger()

    /** This backup is owed from now until confirmed. */
    fun vowOwed() {
        vow.vowed = true
        _needsBackup.value = true
    }

    /** The warnings were accepted: fetch the words and move to the Reveal step. */
    suspend fun showWords() {
        try {
            val start = epoch.get()
            val words = fetchWords()
            // The flow holds the words only while cast refusal is off. Casting can start while
            // fetchWords is suspended, so castRefusal is checked again inside the update.
            _state.update { s ->
                if (epoch.get() != start) s
                else s.copy(step = BackupStep.Reveal, words = if (s.castRefusal) emptyList() else words, error = null)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            _state.update { it.copy(error = e.humanMessage) }
        }
    }

    /** The surface lost its protection: the words are dropped from the state. */
    fun screenHidden() {
        epoch.incrementAndGet()
        _state.update { it.copy(words = emptyList()) }
    }

    /** The surface is visible again: re-fetch the words if the Reveal step has none. */
    suspend fun screenVisible() {
        refetchIfRevealOwed()
    }

    /**
     * Screen casting started/stopped. Started drops the words; stopped re-fetches them if the
     * Reveal step is showing without words.
     */
    suspend fun castStateChanged(casting: Boolean) {
        _state.update { s -> s.copy(
            castRefusal = casting,
            words = if (casting) emptyList() else s.words,
        ) }
        if (!casting) refetchIfRevealOwed()
    }

    /** Backup confirmed: the words leave the state objects, the warning arms stand down. */
    fun confirmBackedUp() {
        epoch.incrementAndGet()
        _state.update { it.copy(step = BackupStep.Done, words = emptyList()) }
        vow.vowed = false
        _needsBackup.value = false
    }

    /** Navigation out of the ceremony: reset to the warnings step with no words.
     * The vow is NOT cleared — only [confirmBackedUp] ends the debt. */
    fun leave() {
        epoch.incrementAndGet()
        // This replaces the whole state with defaults, so error and castRefusal reset as well.
        _state.update { BackupState(step = BackupStep.Warnings) }
    }

    private suspend fun refetchIfRevealOwed() {
        val start = epoch.get()
        val s = _state.value
        // Nothing is fetched off the Reveal step, when words are already held, or while casting.
        if (s.step != BackupStep.Reveal || s.words.isNotEmpty() || s.castRefusal) return
        try {
            val words = fetchWords()
            // Casting, a hide, a leave or a confirm may have come during the fetch (the last three
            // bump the epoch), so such a state is left untouched.
            _state.update {
                if (epoch.get() != start || it.castRefusal) it else it.copy(words = words, error = null)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            _state.update { it.copy(error = e.humanMessage) }
        }
    }

    /** Reads the phrase from the engine, or from [vaultedWords] if that fails; rethrows the
     * engine error when no vaulted phrase exists. */
    private suspend fun fetchWords(): List<String> {
        val phrase = try {
            engine.seedPhrase()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A null vaulted phrase rethrows the engine's error, and callers show its
            // humanMessage.
            vaultedWords() ?: throw e
        }
        // For example, "  alpha  beta\ngamma " gives [alpha, beta, gamma]. A blank phrase gives an
        // empty list.
        return phrase.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
    }
}
