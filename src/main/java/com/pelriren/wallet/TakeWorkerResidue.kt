package com.pelriren.wallet

/**
 * Takes the residue recorded in the worker stores, removing it, and returns it.
 */
internal suspend fun AppModel.takeWorkerResidue(): List<String> = workerStores.removeAll()
