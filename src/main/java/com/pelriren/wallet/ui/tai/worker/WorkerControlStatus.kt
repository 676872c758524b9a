package com.pelriren.wallet.ui.tai.worker

import com.pelriren.wallet.ui.tai.parseObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Worker-controller status, decoded from the controller's own status body.
 * This only decodes the status line; it asserts no state of its own.
 *
 * All parsing is fail-quiet and bounded: a non-object body is null, and
 * VALUES are coerced through [WireNumbers]; every magnitude is bounded so
 * oversized or negative input yields a safe default, never an unbounded
 * value. Unknown FIELDS are ignored (additive).
 */
data class WorkerControlStatus(
    val ok: Boolean,
    /** The server's bounded `error` sentence, if any. */
    val errorSentence: String?,
    val state: RunState,
    val pid: Long?,
    val sinceTs: Long?,
    val exitCode: Int?,
    val workerConfigPresent: Boolean,
    /** Optional bounded config diagnostic. */
    val workerConfigError: String?,
    val workerNetwork: String?,
    val ledgerAdvancedTs: Long?,
) {
    /** The worker lifecycle the server reported. */
    sealed interface RunState {
        data object Running : RunState
        data object RunningExternal : RunState
        data object Stopped : RunState
        data object Failed : RunState
        data class Unknown(val raw: String) : RunState

        /** Whether this state reads as an earning runner. */
        val isEarning: Boolean
            get() = this == Running || this == RunningExternal
    }

    companion object {
        /** An over-cap BODY is not parsed. */
        private const val MAX_BODY_BYTES = 32_768

        /** The wallet's own parse of a controller status body. */
        fun parse(body: String): WorkerControlStatus? {
            // Counts UTF-8 bytes, not chars, so multi-byte text reaches the cap sooner; checked
            // before parsing so an oversized body is never parsed.
            if (body.toByteArray(Charsets.UTF_8).size > MAX_BODY_BYTES) return null
            val root = parseObject(body) ?: return null
            // A missing/empty state defaults to unknown so an ok:false
            // refusal carrying an error sentence still decodes instead of
            // failing the whole parse.
            val rawState = WireNumbers.string(root["state"])
                ?.takeIf { it.isNotEmpty() && it.length <= 32 }
            // Without a usable state (1 to 32 chars) the body only decodes as an explicit ok:false
            // refusal; a missing or non-boolean ok returns null.
            if (rawState == null) {
                if (WireNumbers.bool(root["ok"]) != false) return null
                // The error must survive trimming as a non-empty label of at most 500 chars.
                val errorPresent = WireNumbers.label(root["error"], 500)?.isNotEmpty() == true
                if (!errorPresent) return null
            }
            // On the refusal path rawState is null and lands in Unknown with empty raw text;
            // unrecognised names keep their text in Unknown.
            val state = when (rawState) {
                "running" -> RunState.Running
                "running_external" -> RunState.RunningExternal
                "stopped" -> RunState.Stopped
                "failed" -> RunState.Failed
                else -> RunState.Unknown(rawState.orEmpty())
            }
            // Missing or malformed fields take defaults: ok and config presence read false.
            // exit_code allows negatives but must be whole within ±100000, so -9 stays and 3.5
            // becomes null.
            return WorkerControlStatus(
                ok = WireNumbers.bool(root["ok"]) ?: false,
                errorSentence = WireNumbers.label(root["error"], 500),
                state = state,
                pid = WireNumbers.whole(root["pid"]),
                sinceTs = WireNumbers.whole(root["since_ts"]),
                exitCode = (root["exit_code"] as? JsonPrimitive)
                    ?.takeUnless { it.isString }?.content?.toDoubleOrNull()
                    ?.takeIf { it.isFinite() && kotlin.math.abs(it) <= 100_000.0 && it == kotlin.math.round(it) }
                    ?.toInt(),
                workerConfigPresent = WireNumbers.bool(root["worker_config_present"]) ?: false,
                workerConfigError = WireNumbers.label(root["worker_config_error"], 500),
                workerNetwork = WireNumbers.label(root["worker_network"], 32),
                ledgerAdvancedTs = WireNumbers.whole(root["ledger_advanced_ts"]),
            )
        }
    }
}
