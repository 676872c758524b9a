package com.pelriren.wallet.ui.tai.worker

import com.pelriren.wallet.ui.tai.wire.SealKeyProvider
import com.pelriren.wallet.ui.tai.wire.SealedFileStore
import java.io.File
import java.time.ZoneId
import java.util.concurrent.CancellationException

/**
 * The worker lane's four stores: the payouts journal, the payout
 * binding pin, the worker identity and the envelope cache. Each store
 * keeps its own sidecar, either in memory or in its own sealed file.
 */
class WorkerStores(
    val payout: WorkerPayoutStore,
    val bindingPin: PayoutBindingPin,
    val identity: WorkerIdentityStore,
    val envelope: EnvelopeStore
) {
    /**
     * Best-effort removal of every record for this worker lane. Returns
     * the roles whose removal failed or threw.
     */
    fun removeAll(): List<String> {
        // One slot per role; four at most when every removal fails.
        val failed = ArrayList<String>(4)
        // Each removal runs on its own, so one failure never stops the stores after it from being
        // tried.
        fun burn(role: String, operation: () -> Boolean) {
            val removed = try {
                @Suppress("TooGenericExceptionCaught") // cancellation is rethrown, any other failure counts as not removed
                operation()
            } catch (e: CancellationException) {
                // Cancellation propagates at once, and the stores after this one are not
                // attempted.
                throw e
            } catch (_: Exception) {
                false
            }
            // A false return and a thrown exception are both reported as the role name.
            if (!removed) failed += role
        }

        burn(ROLE_PAYOUTS) { payout.removeAll() }
        burn(ROLE_BINDING_PIN) { bindingPin.removeAll() }
        burn(ROLE_IDENTITY) { identity.removeAll() }
        burn(ROLE_ENVELOPE) { envelope.removeAll() }
        return failed
    }

    companion object {
        /**
         * Role names also name the sealed files and are handed to SealedFileStore, so renaming one
         * points at a different file and leaves the old one on disk.
         */
        const val ROLE_PAYOUTS = "tai-worker-payouts"
        const val ROLE_BINDING_PIN = "tai-payout-binding-pin"
        const val ROLE_IDENTITY = "tai-worker-identity"
        const val ROLE_ENVELOPE = "tai-envelope"

        /** The erase note for when the worker stores could not be removed. */
        const val ERASE_RESIDUE_TEXT =
            "tai's sealed files wouldn't delete, so this phone can't say the " +
            "old wallet's spending records are gone. Nothing else was left " +
            "half-done — run Erase again."

        /** Builds the `EnvelopeStore` on top of the payout store's
         * baseline; both the in-memory and sealed variants use it. */
        private fun envelopeStore(
            sidecar: WorkerSidecar,
            payout: WorkerPayoutStore,
            now: () -> Long,
            zone: () -> ZoneId
        ): EnvelopeStore = EnvelopeStore(
            sidecar,
            now,
            zone,
            { payout.seenBaseline() },
            { payout.recordBaselineFloor(it) }
        )

        /** Memory-only stores. */
        fun inMemory(
            now: () -> Long = { System.currentTimeMillis() / 1000 },
            zone: () -> ZoneId = { ZoneId.systemDefault() }
        ): WorkerStores {
            // The payout store is shared: the envelope store reads its seen baseline and records
            // its baseline floor through this same instance.
            val payout = WorkerPayoutStore(InMemoryWorkerSidecar())
            return WorkerStores(
                payout,
                PayoutBindingPin(InMemoryWorkerSidecar()),
                WorkerIdentityStore(InMemoryWorkerSidecar(), now),
                envelopeStore(InMemoryWorkerSidecar(), payout, now, zone)
            )
        }

        /** One sealed sidecar per role, in the file "<role>-<network>.sealed". */
        private fun sealedSidecar(
            dir: File,
            network: String,
            keys: SealKeyProvider,
            role: String
        ): SealedWorkerSidecar =
            SealedWorkerSidecar(
                SealedFileStore(File(dir, "$role-$network.sealed"), role, keys)
            )

        /** Sealed stores: the four worker files under [dir], each
         * behind its own `SealedFileStore`. */
        fun sealed(
            dir: File,
            keys: SealKeyProvider,
            network: String
        ): WorkerStores {
            // Shared with the envelope store below, as in inMemory. Files are named like
            // "tai-worker-payouts-<network>.sealed". The identity store here gets no clock
            // argument.
            val payout = WorkerPayoutStore(sealedSidecar(dir, network, keys, ROLE_PAYOUTS))
            return WorkerStores(
                payout,
                PayoutBindingPin(sealedSidecar(dir, network, keys, ROLE_BINDING_PIN)),
                WorkerIdentityStore(sealedSidecar(dir, network, keys, ROLE_IDENTITY)),
                envelopeStore(
                    sealedSidecar(dir, network, keys, ROLE_ENVELOPE),
                    payout,
                    { System.currentTimeMillis() / 1_000 },
                    { ZoneId.systemDefault() }
                )
            )
        }
    }
}
