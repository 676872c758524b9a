/*
 * Defines the four fee-tier choices, each paired with a fixed label string.
 */
package com.pelriren.wallet.ui.send

/** Confirm's fee-tier selector. */
enum class FeeTier(val label: String) {
    RELAXED("No rush"),
    NORMAL("Normal"),
    PRIORITY("Priority"),
    CUSTOM("Custom"),
}
