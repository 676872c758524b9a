/*
 * Enumerates the shell's two tabs; declaration order sets their ordinals, Wallet 0 and Tai 1.
 */
package com.pelriren.wallet

enum class ShellTab {
    Wallet,
    Tai,
}
