package com.pelriren.wallet.wake

/**
 * Access to the installed wake distributors: listing them and registering or
 * unregistering a token with one of them.
 */
interface DistributorBridge {
    fun installed(): List<WakeDistributor>

    /** Returns whether the request could be sent to the given package. */
    fun register(packageName: String, token: String): Boolean
    /**
     * Same contract as register: true means the request reached the package.
     */
    fun unregister(packageName: String, token: String): Boolean
}
