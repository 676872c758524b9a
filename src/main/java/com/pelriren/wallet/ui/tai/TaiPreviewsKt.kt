@file:JvmName("TaiPreviewsKt")

package com.pelriren.wallet.ui.tai

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import com.pelriren.wallet.ui.tai.wallet.InMemoryHireLaneStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking

private fun previewChat(
  paired: Boolean = true,
  hireArmed: Boolean = false,
  envelopeRemainingMsat: Long? = null,
  marketAlive: Boolean = false,
  script: suspend FakeTaiCompanionClient.(TaiChatModel) -> Unit = {}
): TaiChatModel = runBlocking {
  val client = FakeTaiCompanionClient()
  // With paired false the store stays empty, so the model starts unpaired.
  val store = TaiCompanionLinkStore().apply { if (paired) { save(previewLink()) } }
  // Unconfined runs launched work on the calling thread until its first suspension, so the
  // script's effects land before runBlocking returns; SupervisorJob keeps one failing child from
  // cancelling the rest.
  val scope = CoroutineScope(SupervisorJob() + Dispatchers.Unconfined)
  // The clock is fixed at the link's pairing time, which keeps preview output stable.
  val model = TaiChatModel(
    client = client,
    scope = scope,
    linkStore = store,
    nowEpochSeconds = { 1_700_000_000L },
    hireLaneStore = InMemoryHireLaneStore(initialArmed = hireArmed),
    envelopeGate = InMemoryEnvelopeGate(initialRemainingMsat = envelopeRemainingMsat),
    digDeeperStore = InMemoryDigDeeperStore(initialAlive = marketAlive),
  )
  client.script(model)
  // Cancelling stops any coroutine the script or model left running; the returned model keeps the
  // state reached by then.
  scope.cancel()
  model
}

private fun previewLink(labelContract: Int = 1): TaiCompanionLink = TaiCompanionLink(
  baseUrl = "http://192.168.1.7:9723",
  roundId = "c87981c8d35abbbc",
  pairingId = "preview-device",
  offerCatalogue = listOf("anthropic:claude-opus-5", "local:stub-echo:v1"),
  labelContract = labelContract,
  pairedAtEpochSeconds = 1_700_000_000L,
  hostX25519StaticPublic = "04".repeat(32),
  hostStaticPublic = "05".repeat(32),
)

@Composable
public fun TaiGatePreview() {
  MaterialTheme {
    TaiGate(onRetry = {})
  }
}

private fun previewTurnOn(outcome: TaiProvisioningOutcome?): TaiTurnOnModel {
  val scope = CoroutineScope(SupervisorJob() + Dispatchers.Unconfined)
  return TaiTurnOnModel(
    pairing =
      CompanionPairingModel(
        client = FakeTaiCompanionClient(),
        scope = scope,
        linkStore = TaiCompanionLinkStore(),
      ),
    scope = scope,
    // Without an outcome, provisioning never finishes and the screen stays in progress.
    provision = { outcome ?: awaitCancellation() },
    currentEpochSeconds = { true },
    readConsent = { TaiConsentRecord(TaiConsentRoad.Hosted, 1, 0L) },
    onProvisioned = {},
  )
}

@Composable
public fun TaiTurnOnProgressPreview() {
  val model = previewTurnOn(null)
  MaterialTheme { Surface { TaiTurnOnScreen(turnOn = model, onBack = {}, {}, {}, {}) } }
}
