package com.pelriren.wallet.ui.tai

// The body of a streamed turn: a scripted stream if one is set, otherwise the listed events.
internal fun FakeTaiCompanionClient.streamTurnBody(
    script: (suspend (FakeTaiCompanionClient.TurnCall, (TaiStreamEvent) -> Unit) -> Unit)?,
    call: FakeTaiCompanionClient.TurnCall,
    events: List<TaiStreamEvent>?,
): suspend ((TaiStreamEvent) -> Unit) -> Unit = body@{ onEvent ->
    if (script != null) {
        // When a script is set, the listed events and streamEndError are both ignored.
        script(call, onEvent)
    } else {
        // A Final ends the stream.
        for (event in events!!) {
            onEvent(event)
            // Events listed after the first Final are never delivered.
            if (event is TaiStreamEvent.Final) return@body
        }
        // The stream closed with no terminal frame — a fault.
        streamEndError?.let { throw it }
    }
}
