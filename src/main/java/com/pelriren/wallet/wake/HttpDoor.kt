package com.pelriren.wallet.wake

/**
 * HTTP calls toward the connector, behind an interface so the callers do not
 * depend on a concrete HTTP client.
 */
internal interface HttpDoor {
    /** POSTs a form to the connector; `null` — no connection. */
    suspend fun post(url: String, form: String): DoorReply?

    /** GETs from the connector; `null` — no connection. */
    suspend fun get(url: String): DoorReply?
}
