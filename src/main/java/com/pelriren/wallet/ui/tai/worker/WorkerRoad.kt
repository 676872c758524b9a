package com.pelriren.wallet.ui.tai.worker

import com.pelriren.wallet.ui.tai.SealedOutcome
import com.pelriren.wallet.ui.tai.TaiCompanionClient
import com.pelriren.wallet.ui.tai.TaiCompanionLink
import com.pelriren.wallet.ui.tai.TaiRoad

/** The worker's road to the companion. [over] wraps the sealed-frame client. */
fun interface WorkerRoad {
    /**
     * Only ask is abstract, so a lambda road gets the default askOp, which always refuses.
     */
    suspend fun ask(
        path: String,
        body: String,
        link: TaiCompanionLink,
        timeoutSecs: Long,
    ): SealedOutcome

    /** Ask the host to run one named sealed op. Roads without sealed ops refuse. */
    suspend fun askOp(
        op: String,
        link: TaiCompanionLink,
        timeoutSecs: Long,
    ): SealedOutcome = SealedOutcome.Refused(
        TaiRoad.Lan, "this road carries no sealed ops",
    )

    companion object {
        // Forwards both calls to the client, so roads built here do carry sealed ops.
        fun over(client: TaiCompanionClient): WorkerRoad = object : WorkerRoad {
            override suspend fun ask(
                path: String, body: String, link: TaiCompanionLink, timeoutSecs: Long,
            ): SealedOutcome = client.askSealed(path, body, link, timeoutSecs)

            override suspend fun askOp(
                op: String, link: TaiCompanionLink, timeoutSecs: Long,
            ): SealedOutcome = client.askSealedOp(op, link, timeoutSecs)
        }
    }
}
