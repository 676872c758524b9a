package com.pelriren.wallet.ui.tai.worker

import com.pelriren.wallet.ui.tai.wallet.WalletLaneModel

/**
 * The assembled worker-lane surface: the listener [control], the
 * offer [worker], the [envelope] model, the worker [identity] store,
 * and the optional [hire] lane model.
 */
class WorkerSurface(
    val control: WorkerControlModel,
    val worker: WorkerModel,
    val envelope: EnvelopeModel,
    val identity: WorkerIdentityStore,
    /** Null where no hire lane model was wired. */
    val hire: WalletLaneModel? = null
)
