package com.pelriren.wallet.ui.tai.wallet

import com.pelriren.wallet.ui.auth.DeviceAuth
import com.pelriren.wallet.ui.auth.platformDetailForGlass
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * The consent switch, as a model over [WalletLaneStore]: the toggle's
 * on-screen state, a flag while an enable attempt is in flight, and the
 * text shown when a change is denied or fails. Turning ON passes the
 * device-auth gate first; every store write goes through [commit].
 */
class WalletLaneModel(
  private val store: WalletLaneStore,
  private val scope: CoroutineScope,
  private val deviceAuth: DeviceAuth? = null,
  private val copy: LaneConsentCopy = LaneConsentCopy.WALLET_LANE,
) {
  // Mirrors the store's stored value; [commit] also sets it after a
  // write, or restores the previous value when the write fails.
  private val _enabled = MutableStateFlow(false)
  val enabled: StateFlow<Boolean> = _enabled.asStateFlow()

  // True while an enable attempt (auth prompt and write) is running,
  // so a second attempt doesn't start another one.
  private val _confirming = MutableStateFlow(false)
  val confirming: StateFlow<Boolean> = _confirming.asStateFlow()

  private val _deniedText = MutableStateFlow<String?>(null)
  /**
   * Null means no message. Every new on or off attempt clears it first.
   */
  val deniedText: StateFlow<String?> = _deniedText.asStateFlow()

  init {
    // Any store emission, including one from another writer, overwrites the toggle, so the
    // optimistic OFF and a failed-write rollback both settle to the stored value.
    scope.launch { store.enabled.collect { _enabled.value = it } }
  }

  /**
   * The switch was flipped. `false` clears the denial text, turns the
   * toggle off at once and writes in the background. `true` does
   * nothing while already enabled or confirming; otherwise it runs the
   * device-auth gate and then writes `enabled = true`.
   */
  fun requested(on: Boolean) {
    if (!on) {
      _deniedText.value = null
      // Captured before the optimistic write so a failed save can put back what was showing.
      val standing = _enabled.value
      _enabled.value = false // optimistic; [commit] restores `standing` if the write fails
      scope.launch { commit(false, standing) }
      return
    }
    if (!_enabled.value && !_confirming.value) {
      // Set synchronously, before launching, so a second tap that arrives before the coroutine
      // starts is already blocked.
      _confirming.value = true
      _deniedText.value = null
      scope.launch { finishEnable() }
    }
  }

  /** Enables the lane and waits for the result: true if it was already
   *  on or the enable write landed; false if an enable attempt is
   *  already running, auth was refused, or the write failed. */
  suspend fun enableAndAwait(): Boolean {
    if (_enabled.value) return true
    // Doesn't wait for the running attempt; the caller gets false even if that attempt later
    // succeeds.
    if (_confirming.value) return false
    _confirming.value = true
    _deniedText.value = null
    return finishEnable()
  }

  /**
   * Runs the auth gate (skipped when [deviceAuth] is null) and commits
   * ON on success. A refusal shows the denial copy plus the platform's
   * detail, if any, and returns false. Always clears [_confirming].
   */
  private suspend fun finishEnable(): Boolean {
    try {
      deviceAuth?.let { auth ->
        when (val verdict = auth.verify(copy.authReason)) {
          is DeviceAuth.Verdict.Verified, is DeviceAuth.Verdict.NoLock -> Unit
          is DeviceAuth.Verdict.Refused -> {
            _deniedText.value = copy.authDeniedText + (verdict.platformDetailForGlass()?.let { "\n$it" } ?: "")
            return false
          }
        }
      }
      // ON is not optimistic: the toggle keeps its current value until the write lands, and that
      // value is what a failure restores.
      return commit(true, _enabled.value)
    } finally {
      _confirming.value = false
    }
  }

  /** Writes `enabled = [on]` to the store, then sets the toggle to it.
   *  Cancellation propagates; any other failure shows the save-failed
   *  text, puts the toggle back to [standing] and returns false. */
  private suspend fun commit(on: Boolean, standing: Boolean): Boolean =
    try {
      store.set(on)
      _enabled.value = on
      true
    } catch (e: CancellationException) {
      // Rethrown so a cancelled scope isn't shown to the user as a failed save.
      throw e
    } catch (_: Exception) {
      _deniedText.value =
        "this phone couldn't save that change — the switch is showing what's actually stored. Nothing moved; try again."
      _enabled.value = standing
      false
    }
}
