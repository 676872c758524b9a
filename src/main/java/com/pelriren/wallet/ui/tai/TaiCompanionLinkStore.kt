package com.pelriren.wallet.ui.tai

import com.pelriren.wallet.ui.tai.wire.SealRefusal
import com.pelriren.wallet.ui.tai.wire.SealedFileStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The one slot for the companion bond: sealed on disk when a seal is
 * given, mirrored in memory.
 *
 * Three states, never confused:
 *   • a live bond — a v2 record;
 *   • a STALE bond — a v1 record: remembered (endpoint + id) so the
 *     operator can see it and clear it, but never trusted;
 *   • a REFUSAL — the disk bond could not be used, the reason surfaced.
 */
class TaiCompanionLinkStore(private val seal: SealedFileStore? = null) {
    private val _link = MutableStateFlow<TaiCompanionLink?>(null)
    val link: StateFlow<TaiCompanionLink?> = _link.asStateFlow()

    private val _staleBond = MutableStateFlow<TaiStaleBond?>(null)
    val staleBond: StateFlow<TaiStaleBond?> = _staleBond.asStateFlow()

    private val _refusal = MutableStateFlow<TaiBondRefusal?>(null)
    val refusal: StateFlow<TaiBondRefusal?> = _refusal.asStateFlow()

    val isSealed: Boolean get() = seal != null
    fun current(): TaiCompanionLink? = _link.value

    /**
     * True when there is no live bond, no stale bond, no recorded refusal,
     * and no sealed file on disk.
     */
    fun holdsNoBondRecord(): Boolean {
        if (_link.value != null) return false
        if (_staleBond.value != null || _refusal.value != null) return false
        // Without a seal there is no file, so only the in-memory state decides.
        return !(seal?.exists() ?: false)
    }

    /**
     * A freshly forged bond: store it, seal it, publish the outcome.
     * Returns the write refusal, or null when the seal took.
     */
    fun save(link: TaiCompanionLink): TaiBondRefusal? {
        // A fresh bond supersedes any stale v1 record; the refusal is then overwritten by the
        // write outcome, so a successful seal also clears an earlier load, identity or session
        // refusal.
        _staleBond.value = null
        _link.value = link
        val refusal = persist(link)
        _refusal.value = refusal
        return refusal
    }

    /**
     * Seals the encoded bond unless it equals the text last sealed.
     * Without a seal, or for an unchanged text, nothing is written and
     * there is no refusal.
     */
    private fun persist(link: TaiCompanionLink): TaiBondRefusal? {
        val seal = seal ?: return null // no disk seal: memory is all there is
        val sealable = TaiBondCodec.encode(link)
        // An unchanged text after a restore or a prior seal skips the disk write.
        if (sealable == lastSealed) return null
        return try {
            seal.write(sealable.toByteArray())
            lastSealed = sealable
            null
        } catch (refusal: SealRefusal) {
            // Nothing known to be sealed: the next seal of the same text
            // must write again.
            lastSealed = null
            TaiBondRefusal.write(refusal)
        }
    }

    /**
     * Hydrate from a decoded record: v2 accepted as a bond, v1 surfaced
     * as a stale bond (forgettable, never trusted).
     */
    fun restore(link: TaiCompanionLink): TaiBondLoad {
        if (link.isWireV2) {
            _staleBond.value = null
            _refusal.value = null
            _link.value = link
            return TaiBondLoad.Loaded(link)
        }
        val stale = TaiStaleBond(endpoint = link.endpoint, companionId = link.companionId)
        // The v1 path leaves any recorded refusal untouched and keeps lastSealed pinned to the v1
        // text.
        _link.value = null
        _staleBond.value = stale
        return TaiBondLoad.RefusedV1(stale)
    }

    /**
     * Recover the sealed bond at start, or refuse it visibly. A failing
     * seal read or an undecodable record both land the same way: no
     * active bond, and a recorded [TaiBondRefusal].
     */
    fun restore(): TaiBondLoad {
        val seal = seal ?: return TaiBondLoad.Absent
        val bytes = try {
            // A null read means there is no sealed file: nothing in memory is touched.
            seal.read() ?: return TaiBondLoad.Absent
        } catch (refusal: SealRefusal) {
            return refused(TaiBondRefusal.load(refusal))
        }
        val text = bytes.decodeToString()
        val link = TaiBondCodec.decode(text) ?: return refused(TaiBondRefusal.format())
        // The decoded text is what the seal already holds: pin it so the
        // same bond is not sealed again.
        lastSealed = text
        return restore(link)
    }

    private fun refused(reason: TaiBondRefusal): TaiBondLoad {
        _link.value = null
        _staleBond.value = null
        // What the disk holds is unknown or unusable, so the next save must write even if its text
        // matches.
        lastSealed = null
        _refusal.value = reason
        return TaiBondLoad.Refused(reason)
    }

    /**
     * Applies [TaiRelayLaw] to the live bond, then seals and publishes the
     * adopted bond. False when nothing is bonded or nothing was adopted.
     */
    fun adoptDiscoveredRelay(url: String): Boolean {
        val bonded = _link.value ?: return false
        val adopted = TaiRelayLaw.adoptDiscoveredRelay(url, bonded) ?: return false
        _link.value = adopted
        // The write outcome replaces whatever refusal was recorded: a successful seal clears it, a
        // failed one records a write refusal.
        _refusal.value = persist(adopted)
        return true
    }

    /** Drop the live bond and burn its sealed copy. */
    fun unpair() {
        _link.value = null
        // A stale bond, if any, is kept; the burn resets or replaces the refusal.
        burnSealed()
    }

    /** Forget a stale v1 bond the operator has seen; returns what was cleared. */
    fun clearStale(): TaiStaleBond? {
        val stale = _staleBond.value
        _staleBond.value = null
        // Nothing on disk is touched when there was no stale bond to forget.
        if (stale != null) burnSealed()
        return stale
    }

    /**
     * Clear a recorded refusal and burn the sealed file. False when there
     * was nothing to clear or the cleared refusal was a write refusal.
     */
    fun clearRefusal(): Boolean {
        val cleared = _refusal.value ?: return false
        _refusal.value = null
        burnSealed()
        // A write refusal is still cleared and the file still burned; only the return value
        // differs.
        return cleared.kind != TaiBondRefusal.Kind.WRITE
    }

    /** Records an identity-residue [sentence] as the current refusal. */
    fun noteIdentityResidue(sentence: String, cause: Throwable?) {
        _refusal.value = TaiBondRefusal.identity(sentence, cause)
    }

    /** Records a lost session for the current bond as the current refusal. */
    fun noteSessionResidue() {
        _refusal.value = TaiBondRefusal.session()
    }

    /**
     * Burns the seal file; if it still exists afterwards, a burn refusal
     * is recorded. Without a disk seal there is nothing to burn and the
     * refusal is cleared.
     */
    private fun burnSealed() {
        lastSealed = null // the sealed state is about to change out from under the pointer
        val seal = seal ?: run {
            _refusal.value = null
            return
        }
        seal.burn()
        // Any burn outcome replaces the recorded refusal, so a failed burn during clearRefusal or
        // unpair leaves a burn refusal behind even though the earlier one was cleared.
        _refusal.value = if (seal.exists()) TaiBondRefusal.burn() else null
    }

    companion object {
        const val FILE_NAME = "bond-v1.sealed"
        const val ROLE = "bond"
    }

    // The exact text last sealed or restored: the seal is rewritten only
    // when the encoded bond text differs from it. Memory only.
    private var lastSealed: String? = null
}
