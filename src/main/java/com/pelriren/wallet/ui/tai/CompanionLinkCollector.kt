package com.pelriren.wallet.ui.tai

import kotlinx.coroutines.flow.FlowCollector

/** The collector for the companion-link flow, to adopt an inbound shared conversation. */
internal class CompanionLinkCollector(private val model: TaiChatModel) : FlowCollector<TaiCompanionLink?> {
    /**
     * Adopts an inbound [TaiCompanionLink] — waits on the transcript-restore job so an
     * in-flight transcript load can't clobber the adoption, then defers to
     * [TaiChatModel.adoptConversation]. No-op for a null [link] or a link without a
     * conversation id.
     */
    override suspend fun emit(link: TaiCompanionLink?) {
        val id = link?.conversationId ?: return
        // Wait out an in-flight transcript restore so adoption lands after it.
        model.transcriptRestore?.join()
        // With no restore job the join is skipped. While emit waits, the next link is not
        // collected.
        model.adoptConversation(id)
    }
}
