/*
 * Shows a screen that wipes the wallet: warning text, a field for the typed confirmation, and a
 * red button that calls model.erase() only when the field holds exactly ERASE and no erase has
 * started yet. Two remembered states drive it. confirmText follows the field, and busy is set
 * before the erase coroutine launches. Nothing here clears busy, so the button starts the wipe at
 * most once while this composition lives.
 */
package com.pelriren.wallet.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Erases the wallet through [EraseModel.erase] once the user has typed ERASE and pressed
 * the button.
 */
@Composable
private fun EraseWalletScreen(
    model: EraseModel,
) {
    // Compared case-sensitively and untrimmed, so "erase" or "ERASE " with a trailing space will
    // not start the wipe.
    var confirmText by remember { mutableStateOf("") }
    // Turns true on the first accepted tap, so further taps are ignored while erase() is still
    // running.
    var busy by remember { mutableStateOf(false) }

    Column {
        Overline("erase this wallet")
        Spacer(Modifier.height(14.dp))
        Text(
            "This deletes this wallet's keys and everything keyed to them, and closes every " +
                "lane the stores still describe. There is no way to restore a wallet's funds " +
                "after that: lightning funds are lost, and an on-chain balance is only " +
                "reachable if you wrote down your recovery phrase. Back up first with " +
                "Settings → Backup recovery phrase.",
            style = TextBody, color = Color.Jet,
        )
        Spacer(Modifier.height(14.dp))
        Text(
            "To go on, type ERASE and press the button. Re-entering a wallet is not offered " +
                "yet — it creates a fresh wallet with a new phrase you will write down.",
            style = TextBody, color = Color.Ash,
        )
        Spacer(Modifier.height(14.dp))
        // Each keystroke replaces confirmText with the field's whole new value, which recomposes
        // the screen.
        TextField(
            value = confirmText,
            onValueChange = { confirmText = it },
            singleLine = true,
            placeholder = { Text("ERASE", color = Color.Ash) },
            textStyle = TextMonoBody.copy(color = Color.Jet),
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(14.dp))
        Button(
            onClick = {
                // Only an exact ERASE starts the wipe, and only once.
                if (confirmText == "ERASE" && !busy) {
                    busy = true
                    // erase() runs in a new coroutine on the main dispatcher, so the click handler
                    // returns at once while erase() suspends.
                    CoroutineScope(Dispatchers.Main).launch {
                        model.erase()
                    }
                }
            },
            colors = ButtonDefaults.buttonColors(
                containerColor = Color.Alert,
                contentColor = Color.Bone,
            ),
            shape = RoundedCornerShape(4.dp),
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Erase this wallet.") }
    }
}
