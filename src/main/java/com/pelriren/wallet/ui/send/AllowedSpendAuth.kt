package com.pelriren.wallet.ui.send

import com.pelriren.wallet.ui.auth.SpendAuth

/** Always answers [SpendAuth.Allowed]. */
suspend fun allowedSpendAuth(): SpendAuth.Allowed = SpendAuth.Allowed
