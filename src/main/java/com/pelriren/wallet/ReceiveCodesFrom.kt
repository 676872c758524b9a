package com.pelriren.wallet

import com.pelriren.wallet.persist.ReceiveCodes

/** Combines the offer and the chain address into one set of receive codes. */
internal suspend fun AppModel.receiveCodesFrom(offer: String?, chainAddress: String?): ReceiveCodes { return ReceiveCodes(offer, chainAddress) }
