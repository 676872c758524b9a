package com.pelriren.wallet.ui.tai

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.tooling.preview.Preview

// Chat after one scripted turn, then a confirmed dig-deeper on the last turn.
@Preview(name = "Tai · hired answer", showBackground = true)
@Composable
fun TaiChatHiredAnswerPreview() {
    // The script lambda is wrapped in remember so one instance is kept across recompositions of
    // this preview.
    val model = previewChat(
        connected = true,
        amount = 5_000_000L,
        busy = true,
        script = remember<suspend (FakeTaiCompanionClient, TaiChatModel) -> Unit> {
            { fake, chat ->
                fake.turnScript = hiredAnswerTurnScript()
                chat.input = "what is a channel?"
                chat.sendAndAwait()
                // last() throws on an empty list, so this step relies on sendAndAwait having added
                // the scripted turn first.
                chat.digDeeper(chat.turns.value.last())
                // The dig-deeper scripts are set after digDeeper and before the confirm, so they
                // are in place when the confirm step runs.
                fake.digDeeperScript = hiredAnswerDigDeeperScript()
                fake.digDeeperResultScript = hiredAnswerDigDeeperResultScript()
                chat.digDeeperConfirmAndAwait()
            }
        },
    )
    Surface { TaiChatScreen(model, onBack = {}, onOpenSettings = {}) }
}

// Same flow as the hired-answer preview, with the lost-hire scripts.
@Preview(name = "Tai · hire lost (FAIL)", showBackground = true)
@Composable
fun TaiChatHireLostPreview() {
    val model = previewChat(
        connected = true,
        amount = 5_000_000L,
        busy = true,
        script = remember<suspend (FakeTaiCompanionClient, TaiChatModel) -> Unit> {
            { fake, chat ->
                fake.turnScript = hireLostTurnScript()
                chat.input = "what is a channel?"
                chat.sendAndAwait()
                // Same step order as the hired-answer preview; only the three scripts differ.
                chat.digDeeper(chat.turns.value.last())
                fake.digDeeperScript = hireLostDigDeeperScript()
                fake.digDeeperResultScript = hireLostDigDeeperResultScript()
                chat.digDeeperConfirmAndAwait()
            }
        },
    )
    Surface { TaiChatScreen(model, onBack = {}, onOpenSettings = {}) }
}

// Consent prompt for the hosted agent.
@Preview(name = "Tai · consent (Haiku)", showBackground = true)
@Composable
fun TaiConsentHostedPreview() {
    MaterialTheme { TaiConsentPromptCard(variant = TaiConsentVariant.HOSTED_SAFE_QUESTION) }
}

// Consent prompt for the offline MCP door.
@Preview(name = "Tai · consent (MCP offline)", showBackground = true)
@Composable
fun TaiConsentMcpDoorPreview() {
    MaterialTheme {
        TaiConsentPromptCard(
            variant = TaiConsentVariant.MCP_OFFLINE_MACHINE,
            machinePostItsEnabled = true,
        )
    }
}
