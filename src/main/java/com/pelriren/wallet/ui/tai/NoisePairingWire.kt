package com.pelriren.wallet.ui.tai

import com.pelriren.money.isolatedChatSpan
import com.pelriren.money.sanitizedChatLine
import com.pelriren.wallet.ui.tai.wire.CustodyOutcome
import com.pelriren.wallet.ui.tai.wire.InMemoryOpSeqStore
import com.pelriren.wallet.ui.tai.wire.InMemorySessionBookStore
import com.pelriren.wallet.ui.tai.wire.Noise
import com.pelriren.wallet.ui.tai.wire.NoiseHandshake
import com.pelriren.wallet.ui.tai.wire.NoiseResult
import com.pelriren.wallet.ui.tai.wire.NoiseTransport
import com.pelriren.wallet.ui.tai.wire.OpSeqCounter
import com.pelriren.wallet.ui.tai.wire.Session
import com.pelriren.wallet.ui.tai.wire.SessionError
import com.pelriren.wallet.ui.tai.wire.SessionRole
import com.pelriren.wallet.ui.tai.wire.SessionTransport
import com.pelriren.wallet.ui.tai.wire.SessionWire
import com.pelriren.wallet.ui.tai.wire.StaticKeyVault
import com.pelriren.wallet.ui.tai.wire.X25519
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.CancellationException

/**
 * The encrypted pairing conversation, phone side:
 *
 *  1. **Build the Noise pairing initiator** over the static from [StaticKeyVault]
 *     and the QR secret, then write message 1 and `POST /v2/handshake`.
 *  2. Companion message 2 back → read message 2; **message 3** (the identity
 *     payload) writes, then `POST /v2/handshake` yields the confirm reply
 *     carrying the test-send window. The pending pairing carries the
 *     [Noise.sas] of the handshake hash for the user to compare.
 *  3. [verdict] seals the verdict plaintext and `POST /v2/session`; [revoke]
 *     asks the sealed session. A refusal at either leg carries the companion's why.
 *
 * Custody: the static secret and the pairing secret are wiped in `finally` once
 * the handshake is built, success or throw. The handshake, its transport and the
 * derived session transport are wiped at every exit after construction.
 */
class NoisePairingWire(
    private val transport: TaiPairTransport,
    private val staticKeys: StaticKeyVault,
    private val deviceIdFactory: () -> String = { UUID.randomUUID().toString() },
    private val nowEpochSeconds: () -> Long = { System.currentTimeMillis() / 1000 },
    private val random: SecureRandom = SecureRandom(),
    private val sealed: SealedSession = SealedSession(staticKeys, InMemorySessionBookStore(), OpSeqCounter(InMemoryOpSeqStore()), nowEpochSeconds, random),
) : TaiPairingWire {

    /**
     * The handshake object's secret residue captured at the last pairing
     * handshake's exit, just before it was wiped. Empty until a handshake has run.
     */
    internal var lastHandshakeResidue: List<ByteArray> = emptyList()
        private set

    // Every failure comes back as a Refused value carrying a sentence for the user. Only
    // cancellation and exceptions outside the caught types escape.
    override suspend fun handshake(payload: TaiPairPayload, deviceName: String, payoutNodeId: String?): TaiPairOutcome {
        // These stay null until built, so the finally block wipes only what actually exists.
        var hs: NoiseHandshake? = null
        var noiseTransport: NoiseTransport? = null
        var sessionTransport: SessionTransport? = null
        try {
            // Only version 2 codes are accepted. Any other version is refused before the endpoint
            // or the secret is looked at.
            if (payload.v != 2) {
                return TaiPairOutcome.Refused(
                    "that pairing code is from an older pelriren-companion — update pelriren-companion on the Mac and offer again.",
                )
            }
            // The endpoint gate refuses before a secret is parsed and before any
            // handshake byte is posted, naming the offending value.
            val basePairPost = TaiEndpointLaw.pairingUrl(payload, "/v2/handshake")
                ?: return TaiPairOutcome.Refused(TaiEndpointLaw.refusalFor(payload.endpoint))
            // The secret must unhex to exactly 32 bytes. Bad hex or any other length is refused.
            val secret = SessionWire.unhex(payload.secret)
                ?.takeIf { it.size == 32 }
                ?: return TaiPairOutcome.Refused(
                    "that pairing code doesn't carry a usable secret — run `pelriren-companion " +
                        "--offer-pairing` on the Mac for a fresh one.",
                )
            val staticOutcome = staticKeys.staticSecret()
            val staticSecret = when (staticOutcome) {
                is CustodyOutcome.Refused -> {
                    // No handshake ever holds the fresh secret, so it wipes here;
                    // retrying the pairing is the remedy.
                    secret.fill(0)
                    return TaiPairOutcome.Refused(
                        "this phone couldn't open its wire identity to start pairing — " +
                            "nothing was sent and the code is still good. Try again.\n" +
                            staticOutcome.sentence,
                    )
                }
                is CustodyOutcome.Ok -> staticOutcome.value
            }
            // This must run before the finally below zeroes staticSecret; deriving it afterwards
            // would use a wiped key.
            val myStaticPublic = X25519.publicKey(staticSecret)
            // The return inside the Refused branch still passes through this finally, so both
            // secrets are zeroed on that path too.
            hs = try {
                when (val built = Noise.pairingHandshake(initiator = true, staticSecret = staticSecret, psk = secret)) {
                    is NoiseResult.Ok -> built.value
                    is NoiseResult.Refused -> return TaiPairOutcome.Refused(
                        "couldn't start the pairing handshake on this phone — try again.",
                    )
                }
            } finally {
                staticSecret.fill(0)
                secret.fill(0)
            }
            val msg1 = hs.writeMessage()
            if (msg1 is NoiseResult.Refused) {
                return TaiPairOutcome.Refused(
                    "couldn't start the pairing handshake on this phone — try again.",
                )
            }
            // This cast is sound because a Refused result returned just above.
            val message1 = (msg1 as NoiseResult.Ok).value.bytes
            // One id is drawn per handshake and used in both the identity payload and the
            // exchange, so the two always match.
            val deviceId = deviceIdFactory()
            // POST 1
            val leg1 = postHandshake(basePairPost, message1, payload.endpoint)

            if (leg1 is TaiPairingCodec.HandshakeLeg.Refused) return TaiPairOutcome.Refused(leg1.why)
            // A Confirm at leg 1 would skip message 3 and the identity payload, so it is refused.
            if (leg1 is TaiPairingCodec.HandshakeLeg.Confirm) {
                return TaiPairOutcome.Refused(
                    "the companion replied outside the pairing contract — nothing was paired.",
                )
            }
            val msg2 = leg1 as TaiPairingCodec.HandshakeLeg.Message

            val h2 = hs.readMessage(msg2.bytes)
            if (h2 is NoiseResult.Refused) {
                return TaiPairOutcome.Refused(
                    "the companion's pairing answer didn't open under this QR's secret — something interfered, or the offer went stale. Run `pelriren-companion --offer-pairing` for a fresh code.",
                )
            }
            // Message 2 must not finish the handshake; a transport here means it broke.
            val earlyTransport = (h2 as NoiseResult.Ok).value.transport
            // Storing it first lets the finally block wipe this transport before the refusal
            // returns.
            if (earlyTransport != null) {
                noiseTransport = earlyTransport
                return TaiPairOutcome.Refused("the pairing handshake broke on this phone — try again.")
            }

            // Message 3 — carries the identity payload.
            val identityJson = TaiPairingCodec.identityPayloadJson(
                deviceId = deviceId,
                deviceName = deviceName,
                payoutNodeId = payoutNodeId,
            )
            val identityBytes = identityJson.toByteArray(Charsets.UTF_8)
            val msg3 = hs.writeMessage(identityBytes)
            if (msg3 is NoiseResult.Refused) {
                return TaiPairOutcome.Refused("the pairing handshake broke on this phone — try again.")
            }
            // Message 3 is the last handshake message, so it must yield the transport. A null here
            // is refused.
            val wire = (msg3 as NoiseResult.Ok).value.transport
                ?: return TaiPairOutcome.Refused("the pairing handshake broke on this phone — try again.")
            // This is recorded before any later return, so every refusal after this point also
            // wipes the transport.
            noiseTransport = wire
            val message3 = msg3.value.bytes

            // POST 2 — the handshake closes; the confirm reply carries the
            // test-send window.
            val leg2 = postHandshake(basePairPost, message3, payload.endpoint)
            if (leg2 is TaiPairingCodec.HandshakeLeg.Refused) return TaiPairOutcome.Refused(leg2.why)
            // Anything other than a Confirm at leg 2 leaves no test-send window and is refused.
            if (leg2 !is TaiPairingCodec.HandshakeLeg.Confirm) {
                return TaiPairOutcome.Refused(
                    "the companion replied outside the pairing contract — nothing was paired.",
                )
            }
            val parsedWindowSecs = leg2.windowSecs

            val remoteStatic = wire.remoteStatic
                ?: return TaiPairOutcome.Refused(
                    "the companion never proved an identity key — nothing was paired.",
                )

            // Either key missing refuses the pairing before a session transport is built.
            val sendKey = wire.send.keyBytes()
            val recvKey = wire.recv.keyBytes()
            if (sendKey == null || recvKey == null) {
                return TaiPairOutcome.Refused("the pairing session couldn't start — try again.")
            }
            val sess = try {
                // The also block records the transport before Session.fromTransport can throw, so
                // the finally block wipes it on that path as well.
                val st = SessionTransport(
                    sendKey = sendKey,
                    recvKey = recvKey,
                    handshakeHash = wire.handshakeHash,
                ).also { sessionTransport = it }
                Session.fromTransport(st, SessionRole.INITIATOR, nowEpochSeconds())
            } catch (e: IllegalArgumentException) {
                return TaiPairOutcome.Refused("the pairing session couldn't start — try again.")
            }
            val exchange = TaiPairExchange(
                payload = payload,
                deviceId = deviceId,
                session = sess,
                companionStaticPub = remoteStatic,
                phoneStaticPub = myStaticPublic,
            )
            return AwaitingConfirmation(
                TaiPendingPairing(
                    exchange = exchange,
                    code = Noise.sas(wire.handshakeHash),
                    windowSecs = parsedWindowSecs,
                ),
            )
        } finally {
            // The residue is captured before wipe().
            hs?.let {
                // The residue is recorded on every exit once the handshake exists, refusals
                // included.
                lastHandshakeResidue = it.secretResidueForProof()
                it.wipe()
            }
            // Every exit after construction wipes the handshake transport and the
            // derived session transport, the successful one included.
            noiseTransport?.wipe()
            sessionTransport?.wipe()
        }
    }

    // Transport faults become Refused legs. Only cancellation is rethrown.
    private suspend fun postHandshake(url: String, message: ByteArray, endpoint: String): TaiPairingCodec.HandshakeLeg =
        try {
            val reply = transport.post(url, TaiPairingCodec.handshakeRequestJson(message, ROLE_PAIR), null, DEADLINE_SECS)
            TaiPairingCodec.parseHandshakeReply(reply.body)
        } catch (e: CancellationException) {
            // Cancellation is never a transport error; it must never become a
            // shown refusal.
            throw e
        } catch (_: ReplyDeadlineExpired) {
            TaiPairingCodec.HandshakeLeg.Refused(
                "no answer came back in time — the Mac may still be starting, " +
                    "or this network may be dropping it. The code is still on " +
                    "the Mac's screen; try again, or offer a fresh one.",
            )
        } catch (_: ResponseTooLarge) {
            TaiPairingCodec.HandshakeLeg.Refused("the companion replied outside the pairing contract — nothing was paired.")
        } catch (e: Exception) {
            // The endpoint and the error text are shown only after isolatedChatSpan and
            // sanitizedChatLine, with 200 as the bound. An error that comes out empty falls back
            // to the class name.
            val shown = isolatedChatSpan(endpoint)
            val err = sanitizedChatLine(e.message ?: e.javaClass.simpleName, 200)
                .ifEmpty { e.javaClass.simpleName }
            TaiPairingCodec.HandshakeLeg.Refused(
                "couldn't reach the companion at $shown — same network, still " +
                    "running? ($err)",
            )
        }

    // A refusal (confirm = false) is sealed and sent the same way as a confirmation. Faults map to
    // a Kind: timeout is SILENT, an oversized reply is OUTSIDE_CONTRACT, and any other fault is
    // UNREACHABLE.
    override suspend fun verdict(pending: TaiPendingPairing, confirm: Boolean): TaiVerdictOutcome {
        val exchange = pending.exchange
        val base = TaiEndpointLaw.pairingUrl(exchange.payload, "/v2/session")
            ?: return TaiVerdictOutcome.Refused(
                "this companion's saved address doesn't look usable — start the pairing again",
                TaiConfirmOutcome.Kind.OUTSIDE_CONTRACT,
            )
        val plain = TaiPairingCodec.verdictPlaintext(confirm)
        val req = try {
            // The pairing session is not persisted yet, so it seals against the
            // ephemeral pairing store.
            exchange.session.seal(plain, TaiPairingCodec.EphemeralPairingStore)
        } catch (_: SessionError) {
            return TaiVerdictOutcome.Refused(
                "could not seal the confirmation — start the pairing again",
                TaiConfirmOutcome.Kind.OUTSIDE_CONTRACT,
            )
        }
        return try {
            val reply = transport.post(base, req.encoded(), null, DEADLINE_SECS)
            TaiPairingCodec.parseVerdictReply(
                reply.status, reply.body, exchange, nowEpochSeconds(),
            )
        } catch (e: CancellationException) {
            // Cancellation is never a transport error: let the caller see it whole.
            throw e
        } catch (_: ReplyDeadlineExpired) {
            TaiVerdictOutcome.Refused(
                "the companion took the confirmation but no verdict came back in time " +
                    "— the code is still on both screens; try again, or offer again if " +
                    "this keeps happening.",
                TaiConfirmOutcome.Kind.SILENT,
            )
        } catch (_: ResponseTooLarge) {
            // An over-cap reply breaks the pairing contract; it is not unreachability.
            TaiVerdictOutcome.Refused(
                "the companion replied outside the pairing contract",
                TaiConfirmOutcome.Kind.OUTSIDE_CONTRACT,
            )
        } catch (e: Exception) {
            TaiVerdictOutcome.Refused(
                "couldn't reach the companion to finish pairing — same network, " +
                    "still running? The code expires there on its own; offer again " +
                    "if this keeps happening.",
                TaiConfirmOutcome.Kind.UNREACHABLE,
            )
        }
    }

    /**
     * Revoke over the sealed session. The body is the canonical empty JSON
     * object `{}`. After any answer (or fault) the sealed session resets, and
     * the outcome maps through [SealedAnswers.revoke]; a cancellation passes
     * through untouched.
     */
    override suspend fun revoke(link: TaiCompanionLink): TaiConfirmOutcome {
        // The saved address re-passes the endpoint gate before any byte can
        // leave. An address the gate refuses resets the sealed session locally
        // and answers with the forget-and-pair-again sentence.
        if (TaiEndpointLaw.bondUrl(link, "/v2/session") == null) {
            // The reset happens before returning, so a refused address leaves no sealed state
            // behind.
            sealed.reset()
            return TaiConfirmOutcome.Refused(
                "this companion's saved address doesn't look usable — forget the companion " +
                    "and pair it again",
                TaiConfirmOutcome.Kind.OUTSIDE_CONTRACT,
            )
        }
        val outcome = try {
            val road = LanSealedRoad(link, transport)
            sealed.ask("/v1/pair/revoke", "{}", link, road, DEADLINE_SECS)
        } catch (e: CancellationException) {
            // Cancellation rethrows before the reset below, so a cancelled revoke leaves the
            // sealed session as it was.
            throw e
        } catch (e: ReplyDeadlineExpired) {
            // The waited seconds from the expired deadline are carried into the Silent outcome.
            SealedOutcome.Silent(TaiRoad.Lan, e.waitedSecs)
        } catch (e: ResponseTooLarge) {
            // An over-cap reply breaks the sealed contract; it is not unreachability.
            SealedOutcome.Refused(
                TaiRoad.Lan,
                e.message ?: "response too large",
                outsideContract = true,
            )
        } catch (e: Exception) {
            SealedOutcome.Unreachable(TaiRoad.Lan, e)
        }
        // This runs after every non-cancelled outcome, success and fault alike, and only then is
        // the outcome mapped.
        sealed.reset()
        return SealedAnswers.revoke(outcome)
    }

    // DEADLINE_SECS applies to each post separately. A full handshake makes two posts, so it can
    // wait up to 2 × 20 = 40 seconds on the wire before the verdict post.
    private companion object {
        // The handshake request's role; the scan path only ever pairs.
        private const val ROLE_PAIR = "pair"

        /** The pairing reply deadline passed to the transport, in seconds. */
        private const val DEADLINE_SECS = 20L
    }
}
