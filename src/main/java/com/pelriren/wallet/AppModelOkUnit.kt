/*
 * Always returns a new successful custody outcome carrying Unit.
 */
package com.pelriren.wallet

import com.pelriren.wallet.ui.tai.wire.CustodyOutcome

internal suspend fun AppModel.appModelOkUnit(): CustodyOutcome.Ok<Unit> { return CustodyOutcome.Ok(Unit) }
