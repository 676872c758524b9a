package com.pelriren.wallet.ui.tai

/**
 * How one raw HTTP attempt over one road came back — before the sealing law has judged it. The status
 * and body are carried for the law; silence is a distinct outcome of its own.
 */
sealed interface RoadAnswer {

    /** The road answered: an HTTP status and its exact body text, verbatim off the wire. */
    data class Bytes(val status: Int, val body: String) : RoadAnswer

    /** The road fell silent within its budget. */
    data object Silence : RoadAnswer
}
