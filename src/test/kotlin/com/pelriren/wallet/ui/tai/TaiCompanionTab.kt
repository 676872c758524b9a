package com.pelriren.wallet.ui.tai

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.pelriren.stubs.StandInCompanion
import com.pelriren.wallet.waitWithMain

/** The app started on its Tai tab, tai turned on and paired with [companion] from the Companion page, as its user pairs. */
fun TaiTabApp.pairWith(companion: StandInCompanion) {
    companion.autoApprove = true
    start()
    tap("Turn on tai")
    tap(TaiConsentStrings.DECLINE)
    tap("Companion")
    model.taiPairing.setPasted(companion.offerPairing())
    tap("Pair")
    unlock()
    tap("It matches")
    shows(CompanionPairingModel.PAIRED_BANNER_TEXT, 20_000)
}

/** Scrolls to the node [matcher] finds (once it shows) and taps it. */
fun ComposeTestRule.press(matcher: SemanticsMatcher) {
    waitWithMain { onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
    onNode(matcher).performScrollTo().performClick()
    waitForIdle()
}

fun ComposeTestRule.pressDesc(description: String) = press(hasContentDescription(description))
fun ComposeTestRule.pressTag(tag: String) = press(hasTestTag(tag))

/** Waits, the main looper running, until a node with [text] (or containing it, [substring]) shows. */
fun ComposeTestRule.seen(text: String, substring: Boolean = false) =
    waitWithMain { onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

/** Puts [text] in the text field [matcher] finds (the only one on screen by default). */
fun ComposeTestRule.type(text: String, matcher: SemanticsMatcher = hasSetTextAction()) =
    onNode(matcher and hasSetTextAction()).performScrollTo().performTextReplacement(text)
