/*
 * Connects Kotlin callers to a native library through JNA, and each public function follows one
 * pattern: lower the Kotlin arguments, call the native symbol with a new UniffiRustCallStatus,
 * check that status, then lift the returned value. uniffiCheckCallStatus is the one place where
 * status codes become Kotlin exceptions. The uniffiTraitInterfaceCall helpers work the other way,
 * catching Kotlin exceptions and writing them into a status for the native side. Library setup
 * resolves a library name, which a system property can override, and compares the library's
 * contract version and per-function checksums with fixed constants, throwing on the first
 * mismatch. Several seed functions pass the same ULong session value between calls.
 */
package uniffi.pelriren_ffi

import com.sun.jna.Library
import com.sun.jna.Native

// Status codes written by the Rust side into `UniffiRustCallStatus.code`.
const val UNIFFI_CALL_SUCCESS: Byte = 0
const val UNIFFI_CALL_ERROR: Byte = 1
/**
 * The two failure codes are also written by the uniffiTraitInterfaceCall helpers when Kotlin code
 * called from Rust throws.
 */
const val UNIFFI_CALL_UNEXPECTED_ERROR: Byte = 2

// Helpers for calling Rust

// Call a rust function that returns a Result<>.  Pass in the Error class companion that corresponds to the Err
internal inline fun <U, E: kotlin.Exception> uniffiRustCallWithError(errorHandler: UniffiRustCallStatusErrorHandler<E>, callback: (UniffiRustCallStatus) -> U): U {
    // A new status is made for each call, so no code or error buffer left from an earlier call can
    // reach the check below.
    var status = UniffiRustCallStatus()
    // The callback must hand this status to the native function, which fills in its code and error
    // buffer; the value is computed before the status is looked at.
    val return_value = callback(status)
    // The check runs after the callback, so a failed call throws here and return_value is
    // discarded; a caller only receives a value when the status passed.
    uniffiCheckCallStatus(errorHandler, status)
    return return_value
}

// Check UniffiRustCallStatus and throw an error if the call wasn't successful
internal fun<E: kotlin.Exception> uniffiCheckCallStatus(errorHandler: UniffiRustCallStatusErrorHandler<E>, status: UniffiRustCallStatus) {
    // Codes are tested in a fixed order: success returns quietly, an expected error is lifted by
    // the caller's handler, a panic becomes InternalException, and any other code, for example 7,
    // throws InternalException("Unknown rust call status: 7").
    if (status.isSuccess()) {
        return
    } else if (status.isError()) {
        // The handler turns the serialized error in error_buf into the function's own exception
        // type, for example FfiException.ErrorHandler for decodeBolt11.
        throw errorHandler.lift(status.error_buf)
    } else if (status.isPanic()) {
        // A panic message, if there is one, comes in the error buffer.
        if (status.error_buf.len > 0) {
            // A non-empty buffer is read as a string and becomes the exception message.
            throw InternalException(FfiConverterString.lift(status.error_buf))
        } else {
            // With an empty buffer there is no text to read, so a fixed message is used.
            throw InternalException("Rust panic")
        }
    } else {
        throw InternalException("Unknown rust call status: ${status.code}")
    }
}

// Call a rust function that returns a plain value
internal inline fun <U> uniffiRustCall(callback: (UniffiRustCallStatus) -> U): U {
    // Functions with no declared error type reuse the same status check, with
    // UniffiNullRustCallStatusErrorHandler serving the error branch.
    return uniffiRustCallWithError(UniffiNullRustCallStatusErrorHandler, callback)
}

// Run a call on behalf of Rust and report any exception through the call status
internal inline fun<T> uniffiTraitInterfaceCall(
    callStatus: UniffiRustCallStatus,
    makeCall: () -> T,
    writeReturn: (T) -> Unit,
) {
    try {
        // writeReturn runs only if makeCall returns normally, and an exception from either call
        // lands in the catch. On success callStatus is not touched here.
        writeReturn(makeCall())
    } catch(e: kotlin.Exception) {
        // Only kotlin.Exception is caught, so a Throwable that is not an Exception, such as an
        // Error, propagates instead of being reported through the status.
        callStatus.code = UNIFFI_CALL_UNEXPECTED_ERROR
        // The text sent back is the exception's toString(), which gives the class name followed by
        // the message when there is one.
        callStatus.error_buf = FfiConverterString.lower(e.toString())
    }
}

/**
 * Works like uniffiTraitInterfaceCall, except that exceptions of the declared type E are reported
 * as expected errors in their own serialized form. E is reified so that the `is E` test can run at
 * runtime.
 */
internal inline fun<T, reified E: Throwable> uniffiTraitInterfaceCallWithError(
    callStatus: UniffiRustCallStatus,
    makeCall: () -> T,
    writeReturn: (T) -> Unit,
    lowerError: (E) -> RustBuffer.ByValue
) {
    try {
        writeReturn(makeCall())
    } catch(e: kotlin.Exception) {
        // Example: with E as FfiException, a thrown FfiException sets UNIFFI_CALL_ERROR and
        // error_buf = lowerError(e), while an IllegalStateException sets
        // UNIFFI_CALL_UNEXPECTED_ERROR and carries its toString() text.
        if (e is E) {
            callStatus.code = UNIFFI_CALL_ERROR
            callStatus.error_buf = lowerError(e)
        } else {
            callStatus.code = UNIFFI_CALL_UNEXPECTED_ERROR
            callStatus.error_buf = FfiConverterString.lower(e.toString())
        }
    }
}

// Library loading and initialization checks.
@Synchronized
internal fun findLibraryName(componentName: String): String {
    // For example, the component name "pelriren_ffi" reads the property
    // "uniffi.component.pelriren_ffi.libraryOverride". When it is set, its value is passed to JNA as
    // is.
    val libOverride = System.getProperty("uniffi.component.$componentName.libraryOverride")
    // The override is returned without any checks, and JNA resolves it as it would any library
    // name or path.
    if (libOverride != null) {
        return libOverride
    }
    // Without an override the same name is returned whatever componentName is.
    return "pelriren_ffi"
}

private inline fun <reified Lib : Library> loadIndirect(
    componentName: String
): Lib {
    // Lib is reified so that its Class can be passed to Native.load, which binds the interface's
    // methods to symbols in the named library.
    return Native.load<Lib>(findLibraryName(componentName), Lib::class.java)
}

// The bindings and the loaded library must agree on the FFI contract version.
internal fun uniffiCheckContractApiVersion(lib: UniffiLib) {
    // The library must report exactly 26; any other value stops its use with a RuntimeException.
    if (26 != lib.ffi_pelriren_ffi_uniffi_contract_version()) {
        throw RuntimeException("UniFFI contract version mismatch: try cleaning and rebuilding your project")
    }
}

// Every exported function must have the checksum these bindings were generated against.
internal fun uniffiCheckApiChecksums(lib: UniffiLib) {
    // Each check compares one exported function's checksum with a fixed Short, and the first
    // mismatch throws, so later entries go unchecked. Negative literals are parenthesised so the
    // minus applies to the Int before toShort(). Written as -32542.toShort(), the minus would
    // apply to the Short and produce an Int, which Kotlin would not compare with the Short result.
    if (lib.uniffi_pelriren_ffi_checksum_func_amountless_invoice_sentence() != (-32542).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_pelriren_ffi_checksum_func_decode_bolt11() != (-24298).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_pelriren_ffi_checksum_func_generate_mnemonic() != (-23473).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_pelriren_ffi_checksum_func_internal_fault_sentence() != (-18282).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_pelriren_ffi_checksum_func_invoice_expiry_secs() != (-887).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_pelriren_ffi_checksum_func_seed_discover() != 30812.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_pelriren_ffi_checksum_func_seed_history() != (-8541).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_pelriren_ffi_checksum_func_seed_read_input() != (-29007).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_pelriren_ffi_checksum_func_seed_session_close() != (-14726).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_pelriren_ffi_checksum_func_seed_sweep() != 23058.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_pelriren_ffi_checksum_func_seed_sweep_quote() != 8815.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_pelriren_ffi_checksum_func_start_tor() != (-22793).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_pelriren_ffi_checksum_func_tor_socks_auth() != 4604.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    // The wallet object's methods are checked the same way, followed by its constructors from
    // wallet_open on.
    if (lib.uniffi_pelriren_ffi_checksum_method_wallet_artemision_token() != (-27631).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_pelriren_ffi_checksum_method_wallet_async_offer() != 29666.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_pelriren_ffi_checksum_method_wallet_balances() != 29993.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_pelriren_ffi_checksum_method_wallet_bolt12_offer() != 14938.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_pelriren_ffi_checksum_method_wallet_channels() != (-25802).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_pelriren_ffi_checksum_method_wallet_classify_address() != 18752.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_pelriren_ffi_checksum_method_wallet_close_channel() != 11409.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_pelriren_ffi_checksum_method_wallet_confirm_broadcast() != (-20064).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_pelriren_ffi_checksum_method_wallet_connect_peer() != 3899.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_pelriren_ffi_checksum_method_wallet_door_signature() != 12420.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_pelriren_ffi_checksum_method_wallet_fee_tiers() != 3283.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_pelriren_ffi_checksum_method_wallet_is_valid_address() != (-10789).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_pelriren_ffi_checksum_method_wallet_lane_terms() != (-15800).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_pelriren_ffi_checksum_method_wallet_next_event() != 1345.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_pelriren_ffi_checksum_method_wallet_node_id() != (-6354).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_pelriren_ffi_checksum_method_wallet_onchain_address() != 9870.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_pelriren_ffi_checksum_method_wallet_payment_history() != 30275.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_pelriren_ffi_checksum_method_wallet_receive_bolt11() != (-9820).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_pelriren_ffi_checksum_method_wallet_receive_jit_variable() != (-5494).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_pelriren_ffi_checksum_method_wallet_remove_payment() != (-2825).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_pelriren_ffi_checksum_method_wallet_seed_phrase() != 17289.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_pelriren_ffi_checksum_method_wallet_send_bolt11() != (-21984).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_pelriren_ffi_checksum_method_wallet_send_bolt12() != (-12522).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_pelriren_ffi_checksum_method_wallet_send_onchain() != (-32191).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_pelriren_ffi_checksum_method_wallet_set_async_receive_alias() != 12641.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_pelriren_ffi_checksum_method_wallet_set_async_server_paths() != 13492.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_pelriren_ffi_checksum_method_wallet_stop() != (-15407).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_pelriren_ffi_checksum_method_wallet_sync() != 10047.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_pelriren_ffi_checksum_method_wallet_tai_worker_keypair() != (-3778).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_pelriren_ffi_checksum_method_wallet_tip_height() != 31218.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_pelriren_ffi_checksum_constructor_wallet_open() != (-2926).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_pelriren_ffi_checksum_constructor_wallet_open_with_words() != (-20270).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_pelriren_ffi_checksum_constructor_wallet_restore() != (-27892).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_pelriren_ffi_checksum_constructor_wallet_start() != 16828.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_pelriren_ffi_checksum_constructor_wallet_start_regtest() != 4752.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
}

/**
 * Passes the receiver to block and destroys it in finally, so destroy runs whether block returns
 * or throws, and block's result is the result of use. A null receiver is still passed to block,
 * and the safe call then skips destroy.
 */
inline fun <T : Disposable?, R> T.use(block: (T) -> R) =
    try {
        block(this)
    } finally {
        // Exceptions from destroy are discarded, so they never replace block's result or the
        // exception that block threw.
        try {
            // N.B. our implementation is on the nullable type `Disposable?`.
            this?.destroy()
        } catch (e: Throwable) {
            // swallow
        }
    }

/**
 * Looks up java.lang.ref.Cleaner by name at runtime, so the code also runs on JVMs that lack the
 * class. Only ClassNotFoundException selects UniffiJnaCleaner; any other failure propagates.
 */
internal fun UniffiCleaner.Companion.create(): UniffiCleaner =
    try {
        // Use java.lang.ref.Cleaner when it is available…
        java.lang.Class.forName("java.lang.ref.Cleaner")
        // Reached only when forName found the class.
        JavaLangRefCleaner()
    } catch (e: ClassNotFoundException) {
        // … otherwise, fallback to the JNA cleaner.
        UniffiJnaCleaner()
    }

// Public interface members begin here.

fun amountlessInvoiceSentence(): String {
    // With no error type, uniffiRustCall is used, and the native string buffer is lifted by
    // FfiConverterString.
    return FfiConverterString.lift(
        uniffiRustCall() { _status ->
            UniffiLib.INSTANCE.uniffi_pelriren_ffi_fn_func_amountless_invoice_sentence(_status)
        }
    )
}

@Throws(FfiException::class)
fun decodeBolt11(invoice: String): DecodedInvoice {
    // The invoice is lowered into native form, and the result is lifted to DecodedInvoice only
    // after the status check passes.
    return FfiConverterTypeDecodedInvoice.lift(
        uniffiRustCallWithError(FfiException.ErrorHandler) { _status ->
            UniffiLib.INSTANCE.uniffi_pelriren_ffi_fn_func_decode_bolt11(FfiConverterString.lower(invoice), _status)
        }
    )
}

@Throws(FfiException::class)
fun generateMnemonic(twentyFourWords: Boolean): String {
    // The flag is lowered through FfiConverterBoolean, and the returned phrase is lifted as a
    // String.
    return FfiConverterString.lift(
        uniffiRustCallWithError(FfiException.ErrorHandler) { _status ->
            UniffiLib.INSTANCE.uniffi_pelriren_ffi_fn_func_generate_mnemonic(FfiConverterBoolean.lower(twentyFourWords), _status)
        }
    )
}

fun internalFaultSentence(): String {
    // Follows the same pattern as amountlessInvoiceSentence: a plain value call with no declared
    // error type.
    return FfiConverterString.lift(
        uniffiRustCall() { _status ->
            UniffiLib.INSTANCE.uniffi_pelriren_ffi_fn_func_internal_fault_sentence(_status)
        }
    )
}

fun invoiceExpirySecs(): ULong {
    // The native integer is lifted through FfiConverterULong, so Kotlin sees it as unsigned.
    return FfiConverterULong.lift(
        uniffiRustCall() { _status ->
            UniffiLib.INSTANCE.uniffi_pelriren_ffi_fn_func_invoice_expiry_secs(_status)
        }
    )
}

@Throws(FfiException::class)
fun seedDiscover(network: String, input: String, tag: String, passphrase: String?, chainHost: String?): SeedDiscovery {
    // Arguments are lowered in declaration order to match the native parameters; passphrase and
    // chainHost go through FfiConverterOptionalString so either may be null, while the other three
    // strings are required.
    return FfiConverterTypeSeedDiscovery.lift(
        uniffiRustCallWithError(FfiException.ErrorHandler) { _status ->
            UniffiLib.INSTANCE.uniffi_pelriren_ffi_fn_func_seed_discover(
                FfiConverterString.lower(network),
                FfiConverterString.lower(input),
                FfiConverterString.lower(tag),
                FfiConverterOptionalString.lower(passphrase),
                FfiConverterOptionalString.lower(chainHost),
                _status)
        }
    )
}

@Throws(FfiException::class)
fun seedHistory(session: ULong): List<SeedHistoryItem> {
    // The session value is lowered as a ULong, and the returned buffer is lifted as a sequence
    // into a List of SeedHistoryItem.
    return FfiConverterSequenceTypeSeedHistoryItem.lift(
        uniffiRustCallWithError(FfiException.ErrorHandler) { _status ->
            UniffiLib.INSTANCE.uniffi_pelriren_ffi_fn_func_seed_history(FfiConverterULong.lower(session), _status)
        }
    )
}

@Throws(FfiException::class)
fun seedReadInput(input: String): List<SeedReading> {
    // Needs no session, only the input string, and returns a List of SeedReading lifted from a
    // sequence buffer.
    return FfiConverterSequenceTypeSeedReading.lift(
        uniffiRustCallWithError(FfiException.ErrorHandler) { _status ->
            UniffiLib.INSTANCE.uniffi_pelriren_ffi_fn_func_seed_read_input(FfiConverterString.lower(input), _status)
        }
    )
}

fun seedSessionClose(session: ULong) {
    // Nothing is lifted, because the call's only output is its status, which uniffiRustCall still
    // checks.
    uniffiRustCall() { _status ->
        UniffiLib.INSTANCE.uniffi_pelriren_ffi_fn_func_seed_session_close(FfiConverterULong.lower(session), _status)
    }
}

@Throws(FfiException::class)
fun seedSweep(session: ULong, toAddress: String, satPerVb: ULong, quotedTotalSats: ULong, quotedFeeSats: ULong): SeedSweepResult {
    // Session, address and fee rate are the same three arguments that seedSweepQuote takes. The
    // two quoted sat amounts follow and are lowered as ULong without any change in Kotlin.
    return FfiConverterTypeSeedSweepResult.lift(
        uniffiRustCallWithError(FfiException.ErrorHandler) { _status ->
            UniffiLib.INSTANCE.uniffi_pelriren_ffi_fn_func_seed_sweep(
                FfiConverterULong.lower(session),
                FfiConverterString.lower(toAddress),
                FfiConverterULong.lower(satPerVb),
                FfiConverterULong.lower(quotedTotalSats),
                FfiConverterULong.lower(quotedFeeSats),
                _status)
        }
    )
}

@Throws(FfiException::class)
fun seedSweepQuote(session: ULong, toAddress: String, satPerVb: ULong): SeedSweepQuote {
    // Takes the first three of seedSweep's arguments and lifts the result as a SeedSweepQuote.
    return FfiConverterTypeSeedSweepQuote.lift(
        uniffiRustCallWithError(FfiException.ErrorHandler) { _status ->
            UniffiLib.INSTANCE.uniffi_pelriren_ffi_fn_func_seed_sweep_quote(
                FfiConverterULong.lower(session),
                FfiConverterString.lower(toAddress),
                FfiConverterULong.lower(satPerVb),
                _status)
        }
    )
}

@Throws(FfiException::class)
fun startTor(stateDir: String): UShort {
    // stateDir is lowered as a String, and the native result is lifted as a UShort.
    return FfiConverterUShort.lift(
        uniffiRustCallWithError(FfiException.ErrorHandler) { _status ->
            UniffiLib.INSTANCE.uniffi_pelriren_ffi_fn_func_start_tor(FfiConverterString.lower(stateDir), _status)
        }
    )
}

fun torSocksAuth(): TorSocksAuth? {
    // The optional converter lifts the result to null when the native side returns no value; with
    // no declared error type, uniffiRustCall is used.
    return FfiConverterOptionalTypeTorSocksAuth.lift(
        uniffiRustCall() { _status ->
            UniffiLib.INSTANCE.uniffi_pelriren_ffi_fn_func_tor_socks_auth(_status)
        }
    )
}
