package com.pelriren.wallet.wake

/** Platform of a dispatch token; [wire] is its value on the wire. */
enum class TokenPlatform(val wire: String) {
    /**
     * Renaming a constant leaves [wire], the value on the wire, unchanged.
     */
    WebPush("webpush"),
    Fcm("fcm"),
}
