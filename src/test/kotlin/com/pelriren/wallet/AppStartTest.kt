package com.pelriren.wallet

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FirstLaunchTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(AppRule()).around(compose)

    @Test
    fun firstLaunchShowsOnboarding() {
        compose.onNodeWithText("Create a new wallet").assertExists()
        compose.onNodeWithText("Restore a wallet").assertExists()
    }
}
