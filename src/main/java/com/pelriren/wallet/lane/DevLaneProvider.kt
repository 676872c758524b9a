package com.pelriren.wallet.lane

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import com.pelriren.wallet.DevLane
import com.pelriren.wallet.ProductionLane

/**
 * The ONE reference to the dev-tools lane's concrete type. This build always
 * resolves to [ProductionLane], whatever the preference says.
 */
object DevLaneProvider {
    /**
     * Returns the one ProductionLane object on every call, whatever prefs holds.
     */
    fun resolve(
        @Suppress("UNUSED_PARAMETER") prefs: DataStore<Preferences>,
    ): DevLane = ProductionLane
}
