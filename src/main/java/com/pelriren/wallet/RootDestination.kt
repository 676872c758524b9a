package com.pelriren.wallet

/**
 * The coarsest split the Activity renders.
 */
sealed interface RootDestination {
    /**
     * Singletons without state; each destination is one shared instance.
     */
    data object Backup : RootDestination
    data object Onboarding : RootDestination
    data object Shell : RootDestination
    /**
     * First launch: the welcome screen.
     */
    data object SeedWelcome : RootDestination
}
