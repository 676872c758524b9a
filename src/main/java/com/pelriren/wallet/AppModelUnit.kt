package com.pelriren.wallet

/** Does nothing. */
internal suspend fun AppModel.appModelUnit() {}
