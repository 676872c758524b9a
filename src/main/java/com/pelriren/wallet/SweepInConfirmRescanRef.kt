/*
 * Callable wrapper: invoking it suspends on the held GuestImportModel's rescanForSweep and returns
 * its SweepRescan.
 */
package com.pelriren.wallet

import com.pelriren.wallet.ui.seedwelcome.GuestImportModel
import com.pelriren.wallet.ui.seedwelcome.SweepRescan

internal class SweepInConfirmRescanRef(private val receiver: GuestImportModel) {
    suspend operator fun invoke(): SweepRescan = receiver.rescanForSweep()
}
