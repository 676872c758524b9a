package com.pelriren.wallet.ui.tai

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Default for [TaiCompanionClient.lastRoad] on seams that never report a road. */
internal val NO_ROAD: StateFlow<TaiRoad?> = MutableStateFlow<TaiRoad?>(null).asStateFlow()
