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
    internal val `lambda$_728753839`: @Composable RowScope.() -> Unit = {
        Text("Done")
    }

    /**
     * The labels here and at 34 and 59 all read R.string.receive_share, so changing that resource
     * changes every one of them.
     */
    internal val `lambda$979446719`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.receive_share))
    }

    internal val `lambda$954253364`: @Composable RowScope.() -> Unit = {
        Text("Try again")
    }

    internal val `lambda$_1586112835`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.receive_share))
    }

    /**
     * Three separate lambdas render this literal, so editing one leaves the other two unchanged.
     */
    internal val `lambda$_224282818`: @Composable RowScope.() -> Unit = {
        Text("Back to your receiving code")
    }

    internal val `lambda$_1688859865`: @Composable RowScope.() -> Unit = {
        Text("Back to your receiving code")
    }

    internal val `lambda$_538760529`: @Composable RowScope.() -> Unit = {
        Text("Receive on-chain instead\u2026")
    }

    internal val `lambda$_2111257854`: @Composable RowScope.() -> Unit = {
        Text("Back to your receiving code")
    }

    // Placeholder for the amount field
    internal val `lambda$_33231681`: @Composable () -> Unit = {
        Text("amount in sats")
    }

    internal val `lambda$80345365`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.receive_share))
    }
}
