/*
 * Holds the wallet's compile-time constants: amount caps, wire and contract version numbers,
 * handshake and epoch limits, Noise sizes, relay and payout labels, user-facing sentences and
 * discovery TXT keys. Every entry is a `const val`, so Kotlin inlines its value into each caller
 * at compile time, and code built against an older value keeps that value until it is recompiled.
 * Several entries repeat another's value or text as a literal instead of referring to it, so a
 * change to one does not carry over to its twin.
 */
package com.pelriren.core

/**
 * Wallet-wide constants shared with the core and the companion.
 * Amounts are [Long] sats.
 */
object CoreConstants {

    // -- Amount bounds ---------------------------------------------------

    /** The largest sat amount (21M BTC). */
    const val COMPANION_MAX_SAT = 2_100_000_000_000_000L

    // -- Payment admission ----------------------------------------------

    /** Invoice expiry, in seconds (one week). */
    const val INVOICE_EXPIRY_SECS = 7L * 86_400L

    // -- Sync-plane wire versions and caps --------------------------------

    const val COMPANION_WIRE_VERSION = 2L
    /**
     * The wire, resync and handshake versions are separate constants that all hold 2, so each can
     * move on its own. The "-v2" suffixes in the Noise prologue and relay labels below are literal
     * text and will not follow a bump here.
     */
    const val COMPANION_RESYNC_VERSION = 2L
    const val COMPANION_HANDSHAKE_WIRE_VERSION = 2L
    const val COMPANION_WINDOW_BITS = 1024L
    /**
     * 65535 is 2^16 − 1.
     */
    const val COMPANION_MAX_HANDSHAKE_MSG = 65535
    const val COMPANION_EPOCH_FRAMES = 256L
    const val COMPANION_EPOCH_PAST_KEYS = 2
    /**
     * 262144 bytes is 256 KiB.
     */
    const val COMPANION_MAX_CT_BYTES = 262144
    const val COMPANION_REHANDSHAKE_AT_N = 4096L
    /**
     * 604800 seconds is 7 × 86,400, the same week as INVOICE_EXPIRY_SECS, but written as a
     * literal, so editing one leaves the other unchanged.
     */
    const val COMPANION_REHANDSHAKE_AGE_SECS = 604800L
    const val COMPANION_ETA_SLACK_SECS = 30L
    /**
     * The 48 is written out and not computed from COMPANION_NOISE_DHLEN (32) plus
     * COMPANION_NOISE_TAGLEN (16), so changing either of those leaves this length stale.
     */
    const val COMPANION_MSG1_LEN = 48                    // noise_dhlen + TAGLEN

    // -- Handshake admission ----------------------------------------------

    const val COMPANION_HANDSHAKE_BUCKET_BURST = 16L
    const val COMPANION_HANDSHAKE_BUCKET_PER_SEC = 1L
    const val COMPANION_HALF_OPEN_MAX = 2
    const val COMPANION_HALF_OPEN_TTL_SECS = 60L

    // -- Noise constants --------------------------------------------------

    const val COMPANION_NOISE_PROLOGUE = "pelriren-wire-v2"
    /**
     * The AAD prefix and the Noise prologue hold the same text but are two constants, so changing
     * one does not change the other.
     */
    const val COMPANION_AAD_PREFIX = "pelriren-wire-v2"
    const val COMPANION_NOISE_TAGLEN = 16
    const val COMPANION_NOISE_DHLEN = 32
    const val COMPANION_NOISE_HASHLEN = 32

    // -- Service vocabulary -----------------------------------------------

    const val COMPANION_DIG_DEEPER_PATH = "/v1/turn/dig-deeper"
    /**
     * Built by hand as the dig-deeper path plus "/result", so a change to one path must be copied
     * to the other.
     */
    const val COMPANION_DIG_DEEPER_RESULT_PATH = "/v1/turn/dig-deeper/result"
    const val COMPANION_MAX_LABEL_LEN = 160
    /**
     * Four source names in one string, separated by commas with no spaces.
     */
    const val COMPANION_LABEL_SOURCES = "anthropic,openai,local,hekte"
    const val SWEEP_DUST_SATS = 546L
    const val COINBASE_MATURITY = 100
    const val SWEEP_NO_COINS_SENTENCE =
        "nothing to sweep — no coins were found"

    /** Lane-provider failure sentences. */
    const val LANE_UNREACHABLE_SENTENCE =
        "couldn't reach the lane provider — try again in a moment"
    /**
     * All three lane sentences end with "try again in a moment", while the internal-fault sentence
     * asks the user to reopen the wallet instead.
     */
    const val LANE_REFUSED_SENTENCE =
        "the lane provider couldn't take this request — try again in a moment"
    const val LANE_GARBLED_SENTENCE =
        "the lane provider answered in a way this wallet couldn't read — try again in a moment"

    /** Internal fault (no meaningful recovery). */
    const val INTERNAL_FAULT_SENTENCE =
        "the wallet engine hit an internal fault — close pelriren and open it again"

    // -- Derivation and decryption ----------------------------------------

    const val COMPANION_RESERVE_AHEAD = 64L
    const val TAI_WORKER_DERIVATION = "nip06-v1"
    const val COMPANION_DECRYPT_FAILURE_BUDGET = 32
    /**
     * Holds the same text as TAI_WORKER_DERIVATION, and COMPANION_DERIVED_MARKER is "derived:"
     * followed by that text typed out again, so renaming the derivation means editing all three.
     */
    const val COMPANION_DERIVATION_CONTRACT = "nip06-v1"
    const val COMPANION_DERIVED_MARKER = "derived:nip06-v1"

    // -- Contract versions ------------------------------------------------

    const val COMPANION_CONTROL_CONTRACT_VERSION = 1
    const val COMPANION_HISTORY_CONTRACT_VERSION = 2
    const val COMPANION_LABEL_CONTRACT_VERSION = 2
    const val COMPANION_PICK_CONTRACT_VERSION = 1
    const val COMPANION_SEARCH_CONTRACT_VERSION = 1
    const val COMPANION_TURN_BUDGET_CONTRACT_VERSION = 1
    const val COMPANION_WALLET_LANE_CONTRACT_VERSION = 1
    const val COMPANION_RELAY_CONTRACT_VERSION = 2
    /**
     * The minimum and current relay contract versions are both 2, so the range from minimum to
     * current holds only version 2.
     */
    const val COMPANION_RELAY_CONTRACT_MIN = 2

    // -- Relay labels and registration states -----------------------------

    const val COMPANION_RELAY_POLL_LABEL = "pelriren-relay-poll-v2"
    const val COMPANION_RELAY_POST_LABEL = "pelriren-relay-post-v2"
    const val COMPANION_RELAY_PROOF_KEY_LABEL = "pelriren-relay-proof-v2"
    const val COMPANION_RELAY_PROOF_MSG_LABEL = "pelriren-relay-register-v2"
    const val COMPANION_RELAY_ROOT_LABEL = "pelriren-relay-root-v2"
    const val COMPANION_RELAY_STATE_OFF = "off"
    const val COMPANION_RELAY_STATE_REFUSED = "refused"
    const val COMPANION_RELAY_STATE_REGISTERED = "registered"
    const val COMPANION_RELAY_STATE_REGISTERING = "registering"
    const val COMPANION_RELAY_STATE_UNREACHABLE = "unreachable"

    // -- Market turns -----------------------------------------------------

    const val COMPANION_BUYER_OFFER_WAIT_SECS = 60L
    /**
     * The buyer waits are 60, 180 and 360 seconds, which is 1, 3 and 6 minutes.
     */
    const val COMPANION_BUYER_PAYMENT_WAIT_SECS = 180L
    const val COMPANION_BUYER_DELIVER_WAIT_SECS = 360L
    const val COMPANION_CONFIRM_WINDOW_SECS = 120L
    const val COMPANION_DEFAULT_HEKTE_BUDGET_SAT = 200L
    /**
     * The default Hekte budget of 200 sats sits well under this 1,000,000-sat cap.
     */
    const val COMPANION_MAX_HEKTE_BUDGET_SAT = 1000000L
    const val COMPANION_MARKET_ROUTE = "hekte:market"
    const val COMPANION_MARKET_FAULT_LINE =
        "— the market couldn't finish this one, so I dug into it myself."
    const val COMPANION_NOBODY_LINE =
        "— nobody on the market picked this up in time, so I dug into it myself."
    /**
     * 16384 bytes is 16 KiB, and the answer cap of 65536 bytes is 64 KiB.
     */
    const val COMPANION_MAX_QUESTION_BYTES = 16384
    const val COMPANION_MAX_ANSWER_BYTES = 65536
    const val COMPANION_MAX_VOCAB_NAMES = 32
    const val COMPANION_MAX_VOCAB_NAME_BYTES = 32

    // -- Worker payouts ---------------------------------------------------

    const val COMPANION_PAYOUT_MARKER = "hekte:worker-payout"
    /**
     * Fourteen refusal codes in one string, separated by commas with no spaces.
     */
    const val COMPANION_PAYOUT_REFUSAL_CODES =
        "cross_network_invoice,undecodable,marker_missing,amount_mismatch,exceeds_sweepable,below_min_payout,already_paid,payout_in_flight,destination_mismatch,destination_unverifiable,payout_binding_lost,payout_node_undeclared,above_lane_cap,payout_fee_over_cap"
    const val COMPANION_REBIND_PAYOUT_OP = "rebind-payout"
    const val COMPANION_MAX_INVOICE_CHARS = 2048

    // -- Refusal response -------------------------------------------------

    const val COMPANION_REFUSAL_BODY = "{\"ok\":false}"
    /**
     * The 404 status goes with the {"ok":false} body in COMPANION_REFUSAL_BODY.
     */
    const val COMPANION_REFUSAL_STATUS = 404

    const val AMOUNTLESS_INVOICE_SENTENCE =
        "this invoice names no amount — pelriren can't fill one in yet. Ask them for an invoice with the amount on it."

    // -- Companion discovery ----------------------------------------------

    const val COMPANION_SERVICE_TYPE = "_tai-companion._tcp.local."
    /**
     * The TXT keys are lowercase snake_case strings, and a lookup must match their exact spelling.
     */
    const val COMPANION_TXT_COMPANION_ID = "companion_id"
    const val COMPANION_TXT_DISCOVERY_CONTRACT = "discovery_contract"
    const val COMPANION_TXT_CONTRACT_GENERATION = "contract_generation"
    const val COMPANION_TXT_PORT = "port"
    const val COMPANION_DISCOVERY_CONTRACT_VERSION = 1
    const val COMPANION_MAX_SERVICE_NAME_LEN = 15
}
