package com.pelriren.wallet.ui.receive

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pelriren.wallet.R

/**
 * Shared button labels and placeholder content used by the receive screen.
 */
object ComposableSingletonsReceiveScreen {

    /**
     * The RowScope receiver means these labels only run inside row content, such as a button's
     * content slot.
     */
    internal val celebrationDoneLabel: @Composable RowScope.() -> Unit = {
        Text("Done")
    }

    /**
     * This label, requestShareLabel and onchainShareLabel all read R.string.receive_share, so
     * changing that resource changes every one of them.
     */
    internal val codeShareLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.receive_share))
    }

    internal val tryAgainLabel: @Composable RowScope.() -> Unit = {
        Text("Try again")
    }

    internal val requestShareLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.receive_share))
    }

    /**
     * Three separate lambdas render this literal, so editing one leaves the other two unchanged.
     */
    internal val onchainBackToCodeLabel: @Composable RowScope.() -> Unit = {
        Text("Back to your receiving code")
    }

    internal val requestBackToCodeLabel: @Composable RowScope.() -> Unit = {
        Text("Back to your receiving code")
    }

    internal val onchainInsteadLabel: @Composable RowScope.() -> Unit = {
        Text("Receive on-chain instead\u2026")
    }

    internal val noOpenerBackToCodeLabel: @Composable RowScope.() -> Unit = {
        Text("Back to your receiving code")
    }

    // Placeholder for the amount field
    internal val amountPrompt: @Composable () -> Unit = {
        Text("amount in sats")
    }

    internal val onchainShareLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.receive_share))
    }
}
