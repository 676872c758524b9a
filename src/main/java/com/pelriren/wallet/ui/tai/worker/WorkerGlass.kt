package com.pelriren.wallet.ui.tai.worker

/**
 * Detects machine details in free text that reaches the wallet screen, so a
 * filesystem path or config-file name is not shown.
 */
object WorkerGlass {
    /**
     * Paths count only at the text's start or after whitespace, a bracket or a quote. Drive-letter
     * paths such as C:\ count too.
     */
    private val dress = Regex("(^|[\\s(\\[\"'`])(/(Users|private|home|var|tmp|etc|opt|Volumes|Library|root|mnt|srv)/|~/|[A-Za-z]:\\\\)")
    private val configFile = Regex("\\S+\\.(toml|json|yaml|yml|plist|conf|cfg|ini)(\\b|$)")

    /** True when the text carries machine dress (a filesystem path or a config-file name). */
    fun carriesMachineDress(text: String): Boolean = dress.containsMatchIn(text) || configFile.containsMatchIn(text)
}
