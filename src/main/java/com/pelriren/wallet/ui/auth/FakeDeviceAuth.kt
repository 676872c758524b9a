package com.pelriren.wallet.ui.auth

/**
 * A scripted [DeviceAuth]: verdicts are answered in the order they were scripted, and [asked]
 * records each reason passed to verify.
 *
 * When the script runs out the answer is [fallback], a Refused by default.
 */
class FakeDeviceAuth(vararg script: DeviceAuth.Verdict) : DeviceAuth {

    private val queue = ArrayDeque(script.toList())

    /** The reason strings asked, in order. */
    private val askedList = ArrayList<String>()
    val asked: List<String> get() = askedList

    /** What a verify with nothing scripted returns. */
    var fallback: DeviceAuth.Verdict =
        DeviceAuth.Verdict.Refused("couldn't verify it's you — the fake device-auth had no verdict scripted")

    override suspend fun verify(reason: String): DeviceAuth.Verdict {
        askedList.add(reason)
        return queue.removeFirstOrNull() ?: fallback
    }
}
