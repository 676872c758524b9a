package com.pelriren.wallet.wake

import com.pelriren.wallet.engine.WalletEngine
import com.pelriren.wallet.engine.humanMessage
import java.util.concurrent.CancellationException

/**
 * Wake calls that need the network, async: registration, retiring, and the signed reads of
 * the alias and bounce doors. Every call is signed through the engine's `doorSignature`
 * right before its knock.
 *
 * Keeps no state of its own.
 */
class WakeRegistrar internal constructor(
    private val engine: WalletEngine,
    private val doors: LaneDoors,
    private val http: HttpDoor,
    private val now: () -> Long = { System.currentTimeMillis() / 1_000 },
    private val log: (String) -> Unit = {},
) {

    /**
     * Sign a register for [nodeId] at [token], then knock on the register door.
     *
     * Returns true only when the lane answered 200. A signing or network failure is logged
     * and reads as false.
     */
    suspend fun register(nodeId: String, token: String, platform: TokenPlatform): Boolean {
        // One timestamp serves both the signature and the form; reading the clock twice could make
        // them disagree.
        val ts = now()
        val sig = sign("register", token, ts) ?: return false
        val reply = knock {
            http.post(doors.register, registerForm(nodeId, token, platform, ts, sig))
        } ?: return false
        // Only exactly 200 counts; any other status, including other 2xx codes, reads as false.
        val ok = reply.status == 200
        log(
            if (ok) "wake address delivered to the lane (${platform.wire})"
            else "the lane refused this phone's wake address: ${reply.status} ${reply.body.trim()}",
        )
        return ok
    }

    /** Retire this address at the lane. True only when the lane answered 200. */
    suspend fun unregister(nodeId: String): Boolean {
        val ts = now()
        val sig = sign("unregister", "", ts) ?: return false
        val reply = knock { http.post(doors.unregister, unregisterForm(nodeId, ts, sig)) } ?: return false
        val ok = reply.status == 200
        log(
            if (ok) "wake address retired at the lane (${reply.body.trim()})"
            else "retiring the wake address FAILED: ${reply.status} ${reply.body.trim()}",
        )
        return ok
    }

    /**
     * Ask the alias door for the alias the lane holds for this node.
     *
     * Returns null when signing or the knock fails, when the door refuses, or when the
     * answer is not a scid.
     */
    suspend fun fetchAlias(nodeId: String): Long? {
        val ts = now()
        val sig = sign("alias", "", ts) ?: return null
        val reply = knock {
            http.get(doors.alias + "?" + signedQuery(nodeId, ts, sig))
        } ?: return null
        if (reply.status != 200) {
            log("the alias door refused: ${reply.status} ${reply.body.trim()}")
            return null
        }
        // An unsigned answer that does not fit in a Long is treated as no answer.
        val alias = reply.body.trim().toULongOrNull()?.takeIf { it <= Long.MAX_VALUE.toULong() }?.toLong()
        if (alias == null) log("the alias door answered something that isn't a scid")
        return alias
    }

    /**
     * Read the bounce receipt the lane holds for this node.
     *
     * Every failure is a log line and `null`, never a throw.
     */
    suspend fun readBounces(nodeId: String): BounceReceipt? {
        val ts = now()
        val sig = sign("bounces", "", ts) ?: return null
        val reply = knock {
            http.get(doors.bounces + "?" + signedQuery(nodeId, ts, sig))
        } ?: return null
        if (reply.status != 200) {
            log("the bounce door refused: ${reply.status} ${reply.body.trim()}")
            return null
        }
        val receipt = parseBounceReceipt(reply.body)
        if (receipt == null) {
            log("the bounce door answered something that isn't a receipt — ignored")
        }
        return receipt
    }

    /**
     * Acknowledge the handled receipts up to [lastUnix] at the bounce door, in one signed
     * call. A signing or network failure comes back as a refusal with status 0.
     */
    suspend fun ackBounces(nodeId: String, lastUnix: Long): AckVerdict {
        // As in register, one timestamp goes into both the signature and the query.
        val ts = now()
        // The same lastUnix feeds both the signed extra and the query, so the two must come from
        // this one value.
        val extra = bounceAckExtra(lastUnix)
        val sig = sign("bounces", extra, ts)
            ?: return AckVerdict.Refused(0, "could not sign")
        val reply = knock {
            http.get(doors.bounces + "?" + bounceAckQuery(nodeId, lastUnix, ts, sig))
        } ?: return AckVerdict.Refused(0, "unreachable")
        val verdict = ackVerdict(reply.status, reply.body)
        if (verdict is AckVerdict.Refused) {
            log("the bounce ack was refused: ${verdict.status} ${verdict.body}")
        }
        return verdict
    }

    // ---- signing and knocking: failures are logged and read as null; cancellation passes --

    private suspend fun sign(door: String, extra: String, ts: Long): String? = try {
        engine.doorSignature(door, extra, ts)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        log("could not sign for the $door door: ${e.humanMessage}")
        null
    }

    private suspend fun knock(call: suspend () -> DoorReply?): DoorReply? = try {
        call()
    } catch (e: CancellationException) {
        // As in sign: cancellation must pass through before the broad catch turns failures into
        // null.
        throw e
    } catch (e: Exception) {
        log("the lane could not be reached: ${e.humanMessage}")
        null
    }
}
