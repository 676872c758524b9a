package com.pelriren.wallet.ui.settings

/**
 * A legal document shown in-app, with its label in the legal hub and its screen title.
 */
enum class LegalDoc(val hubLabel: String, val title: String) {
    /**
     * The hub label and screen title are kept separate because they differ for Privacy and Risks.
     */
    Terms(hubLabel = "Terms of Use", title = "Terms of Use"),
    Privacy(hubLabel = "Privacy Policy", title = "Privacy"),
    Risks(hubLabel = "Risk Disclosure", title = "Risks"),
    ;

    /** The document body, taken from [LegalTexts]. */
    val text: String
        get() = when (this) {
            Terms -> LegalTexts.TERMS
            Privacy -> LegalTexts.PRIVACY
            Risks -> LegalTexts.RISKS
        }
}
