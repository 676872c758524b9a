package com.pelriren.wallet.ui.tai.wallet

import kotlinx.coroutines.flow.Flow

/**
 * Phone-local enabled flag for the wallet-context consent lane.
 * [WalletLaneModel] is the caller that writes it.
 */
interface WalletLaneStore {
  /** The stored value as a live stream. */
  val enabled: Flow<Boolean>

  /**
   * Persists the consent flag. [WalletLaneModel] reports a failed write
   * and puts the switch back to its previous value.
   */
  suspend fun set(on: Boolean)
}
