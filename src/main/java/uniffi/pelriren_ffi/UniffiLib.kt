/*
 * Binds Kotlin to the native pelriren_ffi library through JNA. Each method of UniffiLib maps by
 * its exact name to an exported symbol. INSTANCE loads the library on first use and runs a
 * contract-version check and then a checksum check before returning it. The wallet constructors
 * return a Pointer, and clone_wallet, free_wallet and every wallet method take that Pointer as
 * ptr; the free functions, the seed_ functions and the RustBuffer helpers take no Pointer.
 * Structured values cross as RustBuffer.ByValue structs and scalars as plain JVM primitives. Most
 * calls end with a UniffiRustCallStatus that the native side fills in, and asynchronous results
 * use per-type poll, cancel, free and complete calls keyed by a Long handle.
 */
package uniffi.pelriren_ffi

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer

/**
 * Because this interface extends JNA's Library, Native.load builds a proxy in which each Kotlin
 * method calls the exported symbol with exactly the same name. The symbol is looked up on the
 * method's first invocation, so a renamed or misspelled method still compiles and loads but throws
 * UnsatisfiedLinkError when first called. JNA matches arguments by position and does not check
 * types against the native signature, so a changed parameter type or order here miscalls the
 * library without any error.
 */
internal interface UniffiLib : Library {
    companion object {
        /**
         * Kotlin's default lazy is synchronized, so one thread loads the library and runs both
         * checks while other threads wait. If loading or either check throws, no value is stored,
         * and the next access to INSTANCE starts again from findLibraryName.
         */
        internal val INSTANCE: UniffiLib by lazy {
            // The steps run in a fixed order: findLibraryName picks the name, Native.load maps the
            // library, and then the checks inside also run. Because also returns its receiver
            // unchanged, INSTANCE is the same proxy object that both checks received.
            findLibraryName(componentName = "pelriren_ffi")
                .let { Native.load<UniffiLib>(it, UniffiLib::class.java) }
                .also { lib: UniffiLib ->
                    uniffiCheckContractApiVersion(lib)
                    // Runs only after uniffiCheckContractApiVersion has returned. Both checks get
                    // the freshly loaded lib rather than INSTANCE, because reading INSTANCE here
                    // would recurse into the initializer that is still running.
                    uniffiCheckApiChecksums(lib)
                }
        }

        /**
         * Created on its own first access, independently of INSTANCE, so touching one of the two
         * never creates the other.
         */
        internal val CLEANER: UniffiCleaner by lazy {
            UniffiCleaner.create()
        }
    }

    /**
     * uniffi_out_err is a plain Structure rather than a ByValue one, so JNA passes it by reference
     * and reads native memory back into its fields after the call returns. This lets the caller
     * inspect code and error_buf as the native side left them.
     */
    fun uniffi_pelriren_ffi_fn_clone_wallet(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Pointer
    /**
     * Returns Unit, so for this entry point and the other Unit-returning ones, the outcome is
     * visible only through uniffi_out_err.
     */
    fun uniffi_pelriren_ffi_fn_free_wallet(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Unit
    /**
     * dataDir and network are RustBuffer.ByValue, which the Structure.ByValue tag makes JNA copy
     * into the call by value, while twentyFourWords goes across as one Byte. The Pointer returned
     * here is the kind the wallet methods take as ptr.
     */
    fun uniffi_pelriren_ffi_fn_constructor_wallet_open(`dataDir`: RustBuffer.ByValue,`network`: RustBuffer.ByValue,`twentyFourWords`: Byte,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Pointer
    /**
     * Takes seven RustBuffer.ByValue arguments in a fixed order. Since JNA binds by position,
     * swapping two of them still compiles and links but hands the native side the wrong values.
     */
    fun uniffi_pelriren_ffi_fn_constructor_wallet_open_with_words(`dataDir`: RustBuffer.ByValue,`network`: RustBuffer.ByValue,`words`: RustBuffer.ByValue,`passphrase`: RustBuffer.ByValue,`vssUrl`: RustBuffer.ByValue,`vssAuthUrl`: RustBuffer.ByValue,`lspPeer`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Pointer
    fun uniffi_pelriren_ffi_fn_constructor_wallet_restore(`dataDir`: RustBuffer.ByValue,`network`: RustBuffer.ByValue,`words`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Pointer
    /**
     * start and start_regtest take only a dataDir buffer. Like open, open_with_words and restore,
     * they return a Pointer for the ptr argument of the wallet methods.
     */
    fun uniffi_pelriren_ffi_fn_constructor_wallet_start(`dataDir`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Pointer
    fun uniffi_pelriren_ffi_fn_constructor_wallet_start_regtest(`dataDir`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Pointer
    /**
     * A returned RustBuffer.ByValue holds native memory. The receiver must release it through
     * ffi_pelriren_ffi_rustbuffer_free once it has been read.
     */
    fun uniffi_pelriren_ffi_fn_method_wallet_artemision_token(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_pelriren_ffi_fn_method_wallet_async_offer(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_pelriren_ffi_fn_method_wallet_balances(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_pelriren_ffi_fn_method_wallet_bolt12_offer(`ptr`: Pointer,`description`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_pelriren_ffi_fn_method_wallet_channels(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_pelriren_ffi_fn_method_wallet_classify_address(`ptr`: Pointer,`address`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    /**
     * force goes across as a single Byte, after two RustBuffer.ByValue arguments whose order must
     * match the native signature.
     */
    fun uniffi_pelriren_ffi_fn_method_wallet_close_channel(`ptr`: Pointer,`userChannelId`: RustBuffer.ByValue,`peerNodeId`: RustBuffer.ByValue,`force`: Byte,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Unit
    /**
     * The result is a raw Byte, not a Kotlin Boolean, and the same holds for is_valid_address.
     * Tests such as == 1 and != 0 disagree for any value other than 0 and 1.
     */
    fun uniffi_pelriren_ffi_fn_method_wallet_confirm_broadcast(`ptr`: Pointer,`txid`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Byte
    fun uniffi_pelriren_ffi_fn_method_wallet_connect_peer(`ptr`: Pointer,`nodeId`: RustBuffer.ByValue,`address`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Unit
    /**
     * ts is passed as a raw 64-bit Long, while door and extra go across as buffers.
     */
    fun uniffi_pelriren_ffi_fn_method_wallet_door_signature(`ptr`: Pointer,`door`: RustBuffer.ByValue,`extra`: RustBuffer.ByValue,`ts`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_pelriren_ffi_fn_method_wallet_fee_tiers(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_pelriren_ffi_fn_method_wallet_is_valid_address(`ptr`: Pointer,`address`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Byte
    fun uniffi_pelriren_ffi_fn_method_wallet_lane_terms(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    /**
     * timeoutMs crosses as a plain Long. The result, like those of the other buffer-returning
     * methods, is a RustBuffer.ByValue.
     */
    fun uniffi_pelriren_ffi_fn_method_wallet_next_event(`ptr`: Pointer,`timeoutMs`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_pelriren_ffi_fn_method_wallet_node_id(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_pelriren_ffi_fn_method_wallet_onchain_address(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_pelriren_ffi_fn_method_wallet_payment_history(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_pelriren_ffi_fn_method_wallet_receive_bolt11(`ptr`: Pointer,`amountSats`: Long,`memo`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_pelriren_ffi_fn_method_wallet_receive_jit_variable(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_pelriren_ffi_fn_method_wallet_remove_payment(`ptr`: Pointer,`key`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Unit
    fun uniffi_pelriren_ffi_fn_method_wallet_seed_phrase(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_pelriren_ffi_fn_method_wallet_send_bolt11(`ptr`: Pointer,`invoice`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_pelriren_ffi_fn_method_wallet_send_bolt12(`ptr`: Pointer,`offer`: RustBuffer.ByValue,`amountSats`: Long,`payerNote`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    /**
     * Unlike seed_sweep, satPerVb here is a RustBuffer.ByValue. It therefore crosses as serialized
     * bytes rather than as a raw 64-bit value, and the two must be encoded differently by callers.
     */
    fun uniffi_pelriren_ffi_fn_method_wallet_send_onchain(`ptr`: Pointer,`address`: RustBuffer.ByValue,`amountSats`: Long,`satPerVb`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_pelriren_ffi_fn_method_wallet_set_async_receive_alias(`ptr`: Pointer,`scid`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Unit
    fun uniffi_pelriren_ffi_fn_method_wallet_set_async_server_paths(`ptr`: Pointer,`blob`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Unit
    /**
     * stop and sync return Unit, so uniffi_out_err is their only output.
     */
    fun uniffi_pelriren_ffi_fn_method_wallet_stop(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Unit
    fun uniffi_pelriren_ffi_fn_method_wallet_sync(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Unit
    fun uniffi_pelriren_ffi_fn_method_wallet_tai_worker_keypair(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_pelriren_ffi_fn_method_wallet_tip_height(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    /**
     * Free functions from here on take no wallet Pointer. Even the ones with no arguments still
     * end with the status parameter.
     */
    fun uniffi_pelriren_ffi_fn_func_amountless_invoice_sentence(
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_pelriren_ffi_fn_func_decode_bolt11(`invoice`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_pelriren_ffi_fn_func_generate_mnemonic(`twentyFourWords`: Byte,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_pelriren_ffi_fn_func_internal_fault_sentence(
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    /**
     * Returns a bare Long, so unlike the buffer-returning functions there is nothing to release
     * after reading the result.
     */
    fun uniffi_pelriren_ffi_fn_func_invoice_expiry_secs(
    uniffi_out_err: UniffiRustCallStatus, 
    ): Long
    fun uniffi_pelriren_ffi_fn_func_seed_discover(`network`: RustBuffer.ByValue,`input`: RustBuffer.ByValue,`tag`: RustBuffer.ByValue,`passphrase`: RustBuffer.ByValue,`chainHost`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    /**
     * The seed_ functions other than seed_discover and seed_read_input identify their target by a
     * Long session rather than a Pointer, and seed_session_close takes that same Long.
     */
    fun uniffi_pelriren_ffi_fn_func_seed_history(`session`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_pelriren_ffi_fn_func_seed_read_input(`input`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_pelriren_ffi_fn_func_seed_session_close(`session`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Unit
    /**
     * Takes the same session, toAddress and satPerVb as seed_sweep_quote, followed by two Long
     * quoted amounts, all bound by position.
     */
    fun uniffi_pelriren_ffi_fn_func_seed_sweep(`session`: Long,`toAddress`: RustBuffer.ByValue,`satPerVb`: Long,`quotedTotalSats`: Long,`quotedFeeSats`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_pelriren_ffi_fn_func_seed_sweep_quote(`session`: Long,`toAddress`: RustBuffer.ByValue,`satPerVb`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_pelriren_ffi_fn_func_start_tor(`stateDir`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Short
    fun uniffi_pelriren_ffi_fn_func_tor_socks_auth(
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    /**
     * Has no uniffi_out_err parameter, so it has no error channel, and the Int it returns is the
     * entire result.
     */
    fun ffi_pelriren_ffi_uniffi_contract_version(
    ): Int
    /**
     * Each result type has four entry points that share one Long handle. poll registers callback
     * together with callbackData, cancel and free take only the handle, and complete is the only
     * one of the four with a status argument. JNA does not keep a Callback object reachable on its
     * own, so the caller must hold a strong reference to it for as long as native code may invoke
     * it.
     */
    fun ffi_pelriren_ffi_rust_future_poll_u8(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long,
    
    ): Unit
    fun ffi_pelriren_ffi_rust_future_cancel_u8(`handle`: Long,
    
    ): Unit
    fun ffi_pelriren_ffi_rust_future_free_u8(`handle`: Long,
    
    ): Unit
    /**
     * u8 and i8 both complete as Byte because the JVM has no unsigned primitive here. For example,
     * an unsigned 200 reads as -56, and toUByte() or `and 0xFF` gives back 200.
     */
    fun ffi_pelriren_ffi_rust_future_complete_u8(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Byte
    fun ffi_pelriren_ffi_rust_future_poll_i8(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long,
    
    ): Unit
    fun ffi_pelriren_ffi_rust_future_cancel_i8(`handle`: Long,
    
    ): Unit
    fun ffi_pelriren_ffi_rust_future_free_i8(`handle`: Long,
    
    ): Unit
    fun ffi_pelriren_ffi_rust_future_complete_i8(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Byte
    fun ffi_pelriren_ffi_rust_future_poll_u16(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long,
    
    ): Unit
    fun ffi_pelriren_ffi_rust_future_cancel_u16(`handle`: Long,
    
    ): Unit
    fun ffi_pelriren_ffi_rust_future_free_u16(`handle`: Long,
    
    ): Unit
    /**
     * u16 shares Short with i16. For example, 50000 arrives as -15536, and `toInt() and 0xFFFF`
     * restores 50000.
     */
    fun ffi_pelriren_ffi_rust_future_complete_u16(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Short
    fun ffi_pelriren_ffi_rust_future_poll_i16(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long,
    
    ): Unit
    fun ffi_pelriren_ffi_rust_future_cancel_i16(`handle`: Long,
    
    ): Unit
    fun ffi_pelriren_ffi_rust_future_free_i16(`handle`: Long,
    
    ): Unit
    fun ffi_pelriren_ffi_rust_future_complete_i16(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Short
    fun ffi_pelriren_ffi_rust_future_poll_u32(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long,
    
    ): Unit
    fun ffi_pelriren_ffi_rust_future_cancel_u32(`handle`: Long,
    
    ): Unit
    fun ffi_pelriren_ffi_rust_future_free_u32(`handle`: Long,
    
    ): Unit
    /**
     * u32 and i32 both map to Int. For example, 3000000000 reads as -1294967296, and toUInt() or
     * `toLong() and 0xFFFFFFFFL` recovers the original value.
     */
    fun ffi_pelriren_ffi_rust_future_complete_u32(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Int
    fun ffi_pelriren_ffi_rust_future_poll_i32(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long,
    
    ): Unit
    fun ffi_pelriren_ffi_rust_future_cancel_i32(`handle`: Long,
    
    ): Unit
    fun ffi_pelriren_ffi_rust_future_free_i32(`handle`: Long,
    
    ): Unit
    fun ffi_pelriren_ffi_rust_future_complete_i32(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Int
    fun ffi_pelriren_ffi_rust_future_poll_u64(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long,
    
    ): Unit
    fun ffi_pelriren_ffi_rust_future_cancel_u64(`handle`: Long,
    
    ): Unit
    fun ffi_pelriren_ffi_rust_future_free_u64(`handle`: Long,
    
    ): Unit
    /**
     * u64 and i64 both map to Long, so any value above Long.MAX_VALUE comes back negative.
     * toULong() reinterprets the same 64 bits as the unsigned value.
     */
    fun ffi_pelriren_ffi_rust_future_complete_u64(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Long
    fun ffi_pelriren_ffi_rust_future_poll_i64(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long,
    
    ): Unit
    fun ffi_pelriren_ffi_rust_future_cancel_i64(`handle`: Long,
    
    ): Unit
    fun ffi_pelriren_ffi_rust_future_free_i64(`handle`: Long,
    
    ): Unit
    fun ffi_pelriren_ffi_rust_future_complete_i64(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Long
    fun ffi_pelriren_ffi_rust_future_poll_f32(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long,
    
    ): Unit
    fun ffi_pelriren_ffi_rust_future_cancel_f32(`handle`: Long,
    
    ): Unit
    fun ffi_pelriren_ffi_rust_future_free_f32(`handle`: Long,
    
    ): Unit
    fun ffi_pelriren_ffi_rust_future_complete_f32(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Float
    fun ffi_pelriren_ffi_rust_future_poll_f64(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long,
    
    ): Unit
    fun ffi_pelriren_ffi_rust_future_cancel_f64(`handle`: Long,
    
    ): Unit
    fun ffi_pelriren_ffi_rust_future_free_f64(`handle`: Long,
    
    ): Unit
    fun ffi_pelriren_ffi_rust_future_complete_f64(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Double
    fun ffi_pelriren_ffi_rust_future_poll_pointer(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long,
    
    ): Unit
    fun ffi_pelriren_ffi_rust_future_cancel_pointer(`handle`: Long,
    
    ): Unit
    fun ffi_pelriren_ffi_rust_future_free_pointer(`handle`: Long,
    
    ): Unit
    fun ffi_pelriren_ffi_rust_future_complete_pointer(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Pointer
    fun ffi_pelriren_ffi_rust_future_poll_rust_buffer(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long,
    
    ): Unit
    fun ffi_pelriren_ffi_rust_future_cancel_rust_buffer(`handle`: Long,
    
    ): Unit
    fun ffi_pelriren_ffi_rust_future_free_rust_buffer(`handle`: Long,
    
    ): Unit
    fun ffi_pelriren_ffi_rust_future_complete_rust_buffer(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun ffi_pelriren_ffi_rust_future_poll_void(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long,
    
    ): Unit
    fun ffi_pelriren_ffi_rust_future_cancel_void(`handle`: Long,
    
    ): Unit
    fun ffi_pelriren_ffi_rust_future_free_void(`handle`: Long,
    
    ): Unit
    /**
     * Returns Unit, so for the void family the status written by complete is the only outcome.
     */
    fun ffi_pelriren_ffi_rust_future_complete_void(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Unit
    /**
     * There is one no-argument Short query for each wallet method, constructor and free function
     * above, but none for clone_wallet or free_wallet. None of these queries takes a status
     * argument, so a missing symbol surfaces only as UnsatisfiedLinkError on the first call.
     */
    fun uniffi_pelriren_ffi_checksum_method_wallet_artemision_token(
    
    ): Short
    fun uniffi_pelriren_ffi_checksum_method_wallet_async_offer(
    
    ): Short
    fun uniffi_pelriren_ffi_checksum_method_wallet_balances(
    
    ): Short
    fun uniffi_pelriren_ffi_checksum_method_wallet_bolt12_offer(
    
    ): Short
    fun uniffi_pelriren_ffi_checksum_method_wallet_channels(
    
    ): Short
    fun uniffi_pelriren_ffi_checksum_method_wallet_classify_address(
    
    ): Short
    fun uniffi_pelriren_ffi_checksum_method_wallet_close_channel(
    
    ): Short
    fun uniffi_pelriren_ffi_checksum_method_wallet_confirm_broadcast(
    
    ): Short
    fun uniffi_pelriren_ffi_checksum_method_wallet_connect_peer(
    
    ): Short
    fun uniffi_pelriren_ffi_checksum_method_wallet_door_signature(
    
    ): Short
    fun uniffi_pelriren_ffi_checksum_method_wallet_fee_tiers(
    
    ): Short
    fun uniffi_pelriren_ffi_checksum_method_wallet_is_valid_address(
    
    ): Short
    fun uniffi_pelriren_ffi_checksum_method_wallet_lane_terms(
    
    ): Short
    fun uniffi_pelriren_ffi_checksum_method_wallet_next_event(
    
    ): Short
    fun uniffi_pelriren_ffi_checksum_method_wallet_node_id(
    
    ): Short
    fun uniffi_pelriren_ffi_checksum_method_wallet_onchain_address(
    
    ): Short
    fun uniffi_pelriren_ffi_checksum_method_wallet_payment_history(
    
    ): Short
    fun uniffi_pelriren_ffi_checksum_method_wallet_receive_bolt11(
    
    ): Short
    fun uniffi_pelriren_ffi_checksum_method_wallet_receive_jit_variable(
    
    ): Short
    fun uniffi_pelriren_ffi_checksum_method_wallet_remove_payment(
    
    ): Short
    fun uniffi_pelriren_ffi_checksum_method_wallet_seed_phrase(
    
    ): Short
    fun uniffi_pelriren_ffi_checksum_method_wallet_send_bolt11(
    
    ): Short
    fun uniffi_pelriren_ffi_checksum_method_wallet_send_bolt12(
    
    ): Short
    fun uniffi_pelriren_ffi_checksum_method_wallet_send_onchain(
    
    ): Short
    fun uniffi_pelriren_ffi_checksum_method_wallet_set_async_receive_alias(
    
    ): Short
    fun uniffi_pelriren_ffi_checksum_method_wallet_set_async_server_paths(
    
    ): Short
    fun uniffi_pelriren_ffi_checksum_method_wallet_stop(
    
    ): Short
    fun uniffi_pelriren_ffi_checksum_method_wallet_sync(
    
    ): Short
    fun uniffi_pelriren_ffi_checksum_method_wallet_tai_worker_keypair(
    
    ): Short
    fun uniffi_pelriren_ffi_checksum_method_wallet_tip_height(
    
    ): Short
    fun uniffi_pelriren_ffi_checksum_constructor_wallet_open(
    
    ): Short
    fun uniffi_pelriren_ffi_checksum_constructor_wallet_open_with_words(
    
    ): Short
    fun uniffi_pelriren_ffi_checksum_constructor_wallet_restore(
    
    ): Short
    fun uniffi_pelriren_ffi_checksum_constructor_wallet_start(
    
    ): Short
    fun uniffi_pelriren_ffi_checksum_constructor_wallet_start_regtest(
    
    ): Short
    fun uniffi_pelriren_ffi_checksum_func_amountless_invoice_sentence(
    
    ): Short
    fun uniffi_pelriren_ffi_checksum_func_decode_bolt11(
    
    ): Short
    fun uniffi_pelriren_ffi_checksum_func_generate_mnemonic(
    
    ): Short
    fun uniffi_pelriren_ffi_checksum_func_internal_fault_sentence(
    
    ): Short
    fun uniffi_pelriren_ffi_checksum_func_invoice_expiry_secs(
    
    ): Short
    fun uniffi_pelriren_ffi_checksum_func_seed_discover(
    
    ): Short
    fun uniffi_pelriren_ffi_checksum_func_seed_history(
    
    ): Short
    fun uniffi_pelriren_ffi_checksum_func_seed_read_input(
    
    ): Short
    fun uniffi_pelriren_ffi_checksum_func_seed_session_close(
    
    ): Short
    fun uniffi_pelriren_ffi_checksum_func_seed_sweep(
    
    ): Short
    fun uniffi_pelriren_ffi_checksum_func_seed_sweep_quote(
    
    ): Short
    fun uniffi_pelriren_ffi_checksum_func_start_tor(
    
    ): Short
    fun uniffi_pelriren_ffi_checksum_func_tor_socks_auth(
    
    ): Short
    /**
     * size is a Long byte count, and the buffer comes back by value in the same struct shape as
     * the other RustBuffer results.
     */
    fun ffi_pelriren_ffi_rustbuffer_alloc(`size`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    /**
     * The ForeignBytes.ByValue argument is copied into the call by value, and the RustBuffer it
     * produces is returned separately.
     */
    fun ffi_pelriren_ffi_rustbuffer_from_bytes(`bytes`: ForeignBytes.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    /**
     * Because buf is passed by value, this call cannot clear the caller's struct. Its fields keep
     * pointing where they did, so the caller must not hand the same buffer here a second time.
     */
    fun ffi_pelriren_ffi_rustbuffer_free(`buf`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Unit
    /**
     * buf is a by-value copy, so the native side cannot update the caller's struct. Only the
     * returned RustBuffer.ByValue reflects the added capacity.
     */
    fun ffi_pelriren_ffi_rustbuffer_reserve(`buf`: RustBuffer.ByValue,`additional`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    
}
