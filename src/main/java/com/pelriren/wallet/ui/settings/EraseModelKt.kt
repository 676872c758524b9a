@file:JvmName("EraseModelKt")

package com.pelriren.wallet.ui.settings

const val ERASE_TITLE = "Replacing removes the wallet on this phone."
const val ERASE_BUTTON_LABEL = "Erase and start over"

/** The stakes line — never claims a recovery phrase can be deleted by an app. */
const val ERASE_STAKES =
    "Its money stays on its recovery words — not on this phone. If those words are written " +
        "down, you can bring it back anytime. If they are NOT written down, its funds are gone forever."

const val ERASE_VOW = "The current wallet's recovery words are written down (or I accept losing it)."

/** The refusal shown when the commit is pressed before the confirm step is satisfied. */
const val ERASE_REFUSAL =
    "Nothing was erased — confirm the words are written down and type \"erase\" first."

/** Banner shown while the build can only stop the wallet, not remove its files. */
const val ERASE_TEARDOWN_OWED =
    "Honest limit today: this build can stop the wallet but cannot yet remove its files or " +
        "its words from this phone — the full erase lands with the wiring. Nothing on this " +
        "screen deletes your recovery words."

/**
 * Text for the confirm that uses the typed word alone; the next constant covers typed word plus
 * phone lock.
 */
const val ERASE_TYPED_EXPLAINER =
    "On iPhone this button first asks the phone's own lock. This build can't show that prompt " +
        "yet, so the deliberate act it asks for instead is typing the word erase below."

const val ERASE_TYPED_AND_PROMPT_EXPLAINER =
    "Erasing asks twice, on purpose: type the word erase below, and then your phone's own lock confirms it's you."

/** The word the user must type. */
const val ERASE_TYPED_WORD = "erase"

/**
 * Same wording as the stoppedOnly = false branch of sentence(); change both together.
 */
const val DONE_ERASED =
    "The wallet on this phone was erased. Its money stays on its recovery words — restore it anytime by entering them."

/**
 * Same wording as the stoppedOnly = true branch of sentence(); change both together.
 */
const val DONE_STOPPED_ONLY =
    "The wallet was stopped — not erased. Its files and words are still on this phone, and " +
        "the next launch will open it again."

/** Terminal success sentence, switched on teardown ownership. */
fun ErasePhase.Done.sentence(): String = if (stoppedOnly) {
    "The wallet was stopped — not erased. Its files and words are still on this phone, and " +
        "the next launch will open it again."
} else {
    "The wallet on this phone was erased. Its money stays on its recovery words — restore it anytime by entering them."
}
