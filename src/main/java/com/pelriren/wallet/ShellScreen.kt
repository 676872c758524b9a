package com.pelriren.wallet

import com.pelriren.wallet.ui.backup.BackupModel
import com.pelriren.wallet.ui.contacts.ContactsModel
import com.pelriren.wallet.ui.detail.PaymentDetailModel
import com.pelriren.wallet.ui.seedwelcome.GuestImportModel
import com.pelriren.wallet.ui.seedwelcome.SweepConfirmModel
import com.pelriren.wallet.ui.send.ConfirmModel
import com.pelriren.wallet.ui.send.SendPlan
import com.pelriren.wallet.ui.settings.EraseModel

/**
 * Sealed, so a `when` over screens must handle every variant; adding one forces every such `when`
 * to be updated.
 */
sealed interface ShellScreen {
    data object Home : ShellScreen
    data object Send : ShellScreen
    data object Receive : ShellScreen
    /**
     * Plain classes compare by identity, so two frames holding equal data are different screens.
     */
    class Confirm(val plan: SendPlan, val model: ConfirmModel) : ShellScreen {
        /**
         * toString prints only the plan or the screen name, never the attached models, so logging
         * a screen leaks no model state.
         */
        override fun toString(): String = "Confirm(plan=$plan)"
    }
    /**
     * `from` is any ShellScreen, so going back restores whichever screen opened the detail.
     */
    class Detail(val from: ShellScreen, val model: PaymentDetailModel) : ShellScreen {
        override fun toString(): String = "Detail"
    }
    class Settings(val erase: EraseModel, val reveal: BackupModel) : ShellScreen {
        override fun toString(): String = "Settings"
    }
    // `from` tracks which Settings frame to render underneath (same idea as Detail's `from`) so
    // going back lands on exactly the same underlying screen.
    class Contacts(val from: Settings, val model: ContactsModel) : ShellScreen {
        override fun toString(): String = "Contacts"
    }

    /**
     * The sweep-in screen, opened from [Settings]; `from` is the Settings frame to return to.
     */
    class SweepIn(val from: Settings, val guest: GuestImportModel) : ShellScreen {
        override fun toString(): String = "SweepIn"
    }

    /**
     * The confirmation step that follows [SweepIn]; `from` is the Settings frame to return to.
     */
    class SweepInConfirm(
        val from: Settings,
        val guest: GuestImportModel,
        val confirm: SweepConfirmModel,
    ) : ShellScreen {
        override fun toString(): String = "SweepInConfirm"
    }
}
