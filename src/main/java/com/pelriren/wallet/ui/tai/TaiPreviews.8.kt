package com.pelriren.wallet.ui.tai

import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.tooling.preview.Preview

/** Memory with known facts, after the chat has been asked to remember one. */
@Preview(name = "tai memory", showBackground = true, heightDp = 700)
@Composable
fun TaiMemoryPreview() {
    val chat = previewChat { _, model ->
        model.input = "Remember that I like fees explained in sats."
        model.sendAndAwait()
    }
    // Epoch seconds (milliseconds divided by 1000), so the preview facts are built relative to the
    // current time.
    val now = System.currentTimeMillis() / 1000
    val memory = previewMemory(chat, InMemoryTaiFactStore(previewFacts(now)))
    // Previews run without an activity, so a registry owner is supplied for any activity result
    // launcher the screen registers.
    CompositionLocalProvider(LocalActivityResultRegistryOwner provides PreviewActivityResultHost) {
        MaterialTheme {
            Surface {
                TaiMemoryScreen(memory, {}, {})
            }
        }
    }
}

/**
 * Memory whose fact store refused to load, so the reason is shown in place of the facts.
 */
@Preview(name = "memory refused", showBackground = true, heightDp = 700)
@Composable
fun TaiMemoryRefusedPreview() {
    val chat = previewChat()
    // The store reports a torn refusal instead of loading any facts.
    val refusing = InMemoryTaiFactStore()
    // Set before the store reaches previewMemory, so the refusal is already in place whenever
    // memory loads from it.
    refusing.loadRefusal = TaiFactRefusal(
        TaiFactRefusal.Kind.TORN,
        "what tai remembered is on this phone but the seal on it didn't match, so it can't be opened. " +
            "It was set aside, not deleted — tai's memory starts fresh from here.",
    )
    val memory = previewMemory(chat, refusing)

    CompositionLocalProvider(LocalActivityResultRegistryOwner provides PreviewActivityResultHost) {
        MaterialTheme {
            Surface {
                TaiMemoryScreen(memory, {}, {})
            }
        }
    }
}
