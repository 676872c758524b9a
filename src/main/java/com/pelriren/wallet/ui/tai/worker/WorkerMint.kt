package com.pelriren.wallet.ui.tai.worker

import com.pelriren.wallet.engine.WalletEngine
import java.util.concurrent.CancellationException

/**
 * The worker's mint-on-demand seams, each bound once from the engine. [over] is the
 * per-payout hop (mint, then read the invoice's payment hash); the floor and node-id
 * resolvers read the engine defensively and answer null on error.
 */
object WorkerMint {
  /** One customer payout rendered as a wallet-minted invoice and the hash that handle carries. */
  data class Minted(val invoice: String, val paymentHash: String?)

  /**
   * The per-payout hop: mint an invoice for the amount and note, then decode it for the
   * `payment_hash` the handle carries. A failed or blank decode leaves the hash null;
   * a failed mint propagates.
   */
  fun over(engine: WalletEngine): suspend (Long, String) -> Minted = { msat, note ->
    val received = engine.receiveBolt11(msat, note)
    val hash = try {
      engine.decodeBolt11(received.invoice).paymentHash.ifBlank { null }
    } catch (e: CancellationException) {
      // Rethrown before the broad catch so coroutine cancellation is never swallowed.
      throw e
    } catch (_: Exception) {
      // A failed decode still returns the minted invoice, just without its hash.
      null
    }
    Minted(received.invoice, hash)
  }

  /**
   * Read the rail's minimum receive floor and the live inbound capacity at call time.
   * Capacity is rounded down to whole sats; a negative floor counts as unread. Null on
   * any engine error.
   */
  fun receiveFloorOver(engine: WalletEngine): suspend () -> Long? = {
    try {
      // A negative floor becomes null, which makes the whole read null.
      val floorSat = engine.laneTerms().minReceiveSats.takeIf { it >= 0L }
      // Missing balances count as zero inbound; msat to sat rounds down, so 1_999 msat is 1 sat.
      val inboundSat = (engine.balances()?.inboundCapacityMsat ?: 0L) / 1000L
      payoutFloorToDeclare(floorSat, inboundSat)
    } catch (e: CancellationException) {
      throw e
    } catch (_: Exception) {
      null
    }
  }

  /**
   * The pure floor decision. Declare the rail's floor only when it is positive and the
   * live inbound falls short of it (`0 < floorSat` and `inboundSats < floorSat`);
   * otherwise declare `0`. A null `floorSat` (unread) stays null.
   */
  fun payoutFloorToDeclare(floorSat: Long?, inboundSats: Long): Long? {
    val floor = floorSat ?: return null
    // Floor 10_000 with inbound 4_000 declares 10_000; inbound 12_000 or a zero floor declares 0.
    return if (floor <= 0L || inboundSats >= floor) 0L else floor
  }

  /** The live node id, null on error. */
  fun nodeIdOver(engine: WalletEngine): suspend () -> String? = {
    try {
      engine.nodeId()
    } catch (e: CancellationException) {
      throw e
    } catch (_: Exception) {
      null
    }
  }

  /** The wallet-derived worker identity, as the identity door's keypair; null while the engine has none. */
  fun keypairOver(engine: WalletEngine): suspend () -> WorkerIdentityWire.Keypair? = {
    engine.taiWorkerKeypair()?.let { WorkerIdentityWire.Keypair(it.secretHex, it.pubkeyHex) }
  }
}
