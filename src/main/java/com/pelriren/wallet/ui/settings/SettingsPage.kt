package com.pelriren.wallet.ui.settings

/** The settings pages. [LegalHub] leads to the Terms / Privacy / Risks
 *  pages. */
enum class SettingsPage { Main, Erase, Reveal, LegalHub, Terms, Privacy, Risks }
