package com.pelriren.wallet.ui.tai

import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.pelriren.stubs.StandInCompanion
import com.pelriren.wallet.engine.EngineState
import com.pelriren.wallet.waitWithMain
import org.robolectric.shadows.ShadowBiometricPrompt

/** The app started on its Tai tab, tai turned on and paired with [companion] from the Companion page, as its user pairs. */
fun TaiTabApp.pairWith(companion: StandInCompanion, compose: ComposeTestRule) {
    companion.autoApprove = true
    pasteOffer(companion, compose)
    tap("It matches")
    shows(CompanionPairingModel.PAIRED_BANNER_TEXT, 20_000)
}

/** The app started on its Tai tab, tai turned on, [companion]'s offer pasted on the Companion page and Pair confirmed with the phone's lock. */
fun TaiTabApp.pasteOffer(companion: StandInCompanion, compose: ComposeTestRule) {
    start()
    tap("Turn on tai")
    tap(TaiConsentStrings.DECLINE)
    tap("Companion")
    compose.waitWithMain { model.engineState.value == EngineState.Ready }
    model.taiPairing.setPasted(companion.offerPairing())
    tap("Pair")
    try {
        compose.waitWithMain { ShadowBiometricPrompt.getCurrentPrompt() != null }
    } catch (e: ComposeTimeoutException) {
        throw AssertionError("no lock prompt on\n" + compose.onRoot().printToString(Int.MAX_VALUE), e)
    }
    unlock()
}

/** Scrolls to the node [matcher] finds (once it shows) and taps it. */
fun ComposeTestRule.press(matcher: SemanticsMatcher) {
    try {
        waitWithMain { onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: ComposeTimeoutException) {
        throw AssertionError("no ${matcher.description} on\n" + onRoot().printToString(Int.MAX_VALUE), e)
    }
    shown(matcher).performClick()
    waitForIdle()
}

fun ComposeTestRule.pressDesc(description: String) = press(hasContentDescription(description))
fun ComposeTestRule.pressTag(tag: String) = press(hasTestTag(tag))

/** Waits, the main looper running, until a node with [text] (or containing it, [substring]) shows. */
fun ComposeTestRule.seen(text: String, substring: Boolean = false) =
    waitWithMain { onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

/** Puts [text] in the text field [matcher] finds (the only one on screen by default). */
fun ComposeTestRule.type(text: String, matcher: SemanticsMatcher = hasSetTextAction()) =
    shown(matcher and hasSetTextAction()).performTextReplacement(text)

/** The node [matcher] finds, scrolled into view where it sits in a scrolling column. */
private fun ComposeTestRule.shown(matcher: SemanticsMatcher) = onNode(matcher).apply {
    if (onAllNodes(matcher and hasAnyAncestor(hasScrollAction())).fetchSemanticsNodes().isNotEmpty()) performScrollTo()
}
