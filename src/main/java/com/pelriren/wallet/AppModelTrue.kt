/*
 * Always returns true, ignoring the model it extends.
 */
package com.pelriren.wallet

internal suspend fun AppModel.appModelTrue(): Boolean { return true }
