/*
 * Wallet wraps a native Rust wallet object that sits behind a JNA Pointer, and it forwards each
 * operation across the FFI boundary. The companion functions lower Kotlin arguments, call a
 * constructor symbol and lift the returned handle into a new Wallet. Every instance method runs
 * inside callWithPointer, which raises a shared call counter, hands the Rust function a cloned
 * pointer, lifts the result and then lowers the counter again. The counter starts at 1 as the
 * object's own share, and destroy or close drops that share once. Whichever decrement reaches zero
 * runs the cleanable, which frees the Rust object, and any later call throws
 * IllegalStateException. Calls made through uniffiRustCallWithError(FfiException) turn Rust-side
 * errors into FfiException.
 */
package uniffi.pelriren_ffi

import com.sun.jna.Pointer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

open class Wallet: Disposable, AutoCloseable, WalletInterface
{

    // Takes ownership of a live native handle and registers a cleanup action for that same handle,
    // so the handle is freed when the cleanable is run.
    @Suppress("UNCHECKED_CAST")
    constructor(pointer: Pointer) {
        this.pointer = pointer
        // UniffiCleanAction is a nested class without a reference to this Wallet, so the
        // registered action keeps only the pointer and not the wrapper.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(pointer))
    }

    /**
     * This constructor can be used to instantiate a fake object. Any
     * attempt to actually use an object constructed this way will fail as there is no
     * connected Rust object.
     */
    @Suppress("UNUSED_PARAMETER")
    constructor(noPointer: NoPointer) {
        // Here `pointer` reads the field just set to null, so the cleanup action gets null and
        // does nothing. Any method call still raises callWithPointer's counter and then fails at
        // `pointer!!` in uniffiClonePointer with a NullPointerException.
        this.pointer = null
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(pointer))
    }

    // This is the owning handle. Methods never pass it to Rust directly; they pass a clone made by
    // uniffiClonePointer.
    protected val pointer: Pointer?
    protected val cleanable: UniffiCleaner.Cleanable

    // Makes sure the object's own share of callCounter is dropped only once, however many times
    // destroy or close is called.
    private val wasDestroyed = AtomicBoolean(false)
    // Holds 1 for the object itself plus 1 for each call in flight, and 0 means cleanup has run.
    // For example, two concurrent calls make it 3, destroy takes it to 2, and the call that
    // finishes last takes it from 1 to 0 and runs the cleanup.
    private val callCounter = AtomicLong(1)

    // With no call in flight, the counter goes from 1 to 0 and cleanup runs right away. With one
    // call in flight it goes from 2 to 1, and that call's finally block does the cleanup instead.
    override fun destroy() {
        // Only allow a single call to this method.
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of 1 given at creation time.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable.clean()
            }
        }
    }

    // Lets Wallet be used with `use {}` blocks. Repeated calls do nothing further, because
    // destroy's compareAndSet accepts only the first one.
    @Synchronized
    override fun close() {
        this.destroy()
    }

    // Being inline lets the block's result pass straight through as R. The counter goes up before
    // the pointer is touched and comes down in finally, so the native object cannot be freed while
    // the block is running, even if destroy is called on another thread.
    internal inline fun <R> callWithPointer(block: (ptr: Pointer) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            // The value is read fresh on every retry. compareAndSet fails and the loop repeats
            // whenever another thread changes the counter between this read and the update.
            val c = this.callCounter.get()
            // Zero means the cleanup has already run. Raising the counter from zero would hand a
            // freed handle to Rust, so the call is refused instead.
            if (c == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            // Stops c + 1 from wrapping around to a negative count.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the pointer being freed concurrently.
        try {
            // The block receives a fresh clone from uniffiClonePointer rather than the stored
            // pointer. Each method's lambda sees it as `it`.
            return block(this.uniffiClonePointer())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                // Runs when destroy happened during this call: the counter was held at 1 by this
                // call, and this decrement takes it to 0, so the free happens only after the call
                // has returned.
                cleanable.clean()
            }
        }
    }

    // Asks Rust to clone the handle through uniffi_pelriren_ffi_fn_clone_wallet. It reads the
    // counter neither way, so callWithPointer is what keeps the handle alive while this runs.
    fun uniffiClonePointer(): Pointer {
        return uniffiRustCall() { status ->
            UniffiLib.INSTANCE.uniffi_pelriren_ffi_fn_clone_wallet(pointer!!, status)
        }
    }

    // Frees the Rust object behind the pointer, if there is one.
    private class UniffiCleanAction(private val pointer: Pointer?) : Runnable {
        /**
         * When the pointer is null, as in the NoPointer case, nothing happens. Otherwise it asks
         * Rust to free the wallet object through uniffi_pelriren_ffi_fn_free_wallet, checking the
         * status with uniffiRustCall.
         */
        override fun run() {
            pointer?.let { ptr ->
                uniffiRustCall { status -> 
                    UniffiLib.INSTANCE.uniffi_pelriren_ffi_fn_free_wallet(ptr, status)
                }
            }
        }
    }

    // Each factory lowers its arguments to FFI form and calls one constructor symbol inside
    // uniffiRustCallWithError(FfiException), so a Rust error arrives as FfiException. The returned
    // handle is lifted by FfiConverterTypeWallet into a Wallet that owns it.
    companion object {
    /**
     * Open / create a wallet.
     */
    @Throws(FfiException::class)
    fun `open`(`dataDir`: kotlin.String, `network`: kotlin.String, `twentyFourWords`: kotlin.Boolean): Wallet {
            // The Boolean goes across through FfiConverterBoolean, and both strings go through
            // FfiConverterString.
            return FfiConverterTypeWallet.lift(
    uniffiRustCallWithError(FfiException) { _status ->
    UniffiLib.INSTANCE.uniffi_pelriren_ffi_fn_constructor_wallet_open(
        FfiConverterString.lower(`dataDir`),FfiConverterString.lower(`network`),FfiConverterBoolean.lower(`twentyFourWords`),_status)
}
)
    }
    
    /**
     * Open / create a wallet with a chosen seed phrase. `passphrase`, `vssUrl`,
     * `vssAuthUrl` and `lspPeer` are optional.
     */
    @Throws(FfiException::class)
    fun `openWithWords`(`dataDir`: kotlin.String, `network`: kotlin.String, `words`: kotlin.String, `passphrase`: kotlin.String?, `vssUrl`: kotlin.String?, `vssAuthUrl`: kotlin.String?, `lspPeer`: kotlin.String?): Wallet {
            // The four nullable strings go through FfiConverterOptionalString, so a Kotlin null
            // reaches Rust as an absent value rather than as an empty string.
            return FfiConverterTypeWallet.lift(
    uniffiRustCallWithError(FfiException) { _status ->
    UniffiLib.INSTANCE.uniffi_pelriren_ffi_fn_constructor_wallet_open_with_words(
        FfiConverterString.lower(`dataDir`),FfiConverterString.lower(`network`),FfiConverterString.lower(`words`),FfiConverterOptionalString.lower(`passphrase`),FfiConverterOptionalString.lower(`vssUrl`),FfiConverterOptionalString.lower(`vssAuthUrl`),FfiConverterOptionalString.lower(`lspPeer`),_status)
}
)
    }
    
    /**
     * Restore a wallet from a known mnemonic.
     */
    @Throws(FfiException::class)
    fun `restore`(`dataDir`: kotlin.String, `network`: kotlin.String, `words`: kotlin.String): Wallet {
            // Same path as open, but it passes the words string and no Boolean.
            return FfiConverterTypeWallet.lift(
    uniffiRustCallWithError(FfiException) { _status ->
    UniffiLib.INSTANCE.uniffi_pelriren_ffi_fn_constructor_wallet_restore(
        FfiConverterString.lower(`dataDir`),FfiConverterString.lower(`network`),FfiConverterString.lower(`words`),_status)
}
)
    }
    
    /**
     * Takes only the data directory; the handle is lifted in the same way as in the other
     * factories.
     */
    @Throws(FfiException::class)
    fun `start`(`dataDir`: kotlin.String): Wallet {
            return FfiConverterTypeWallet.lift(
    uniffiRustCallWithError(FfiException) { _status ->
    UniffiLib.INSTANCE.uniffi_pelriren_ffi_fn_constructor_wallet_start(
        FfiConverterString.lower(`dataDir`),_status)
}
)
    }
    
    /**
     * Identical in form to start, but it calls the start_regtest constructor symbol.
     */
    @Throws(FfiException::class)
    fun `startRegtest`(`dataDir`: kotlin.String): Wallet {
            return FfiConverterTypeWallet.lift(
    uniffiRustCallWithError(FfiException) { _status ->
    UniffiLib.INSTANCE.uniffi_pelriren_ffi_fn_constructor_wallet_start_regtest(
        FfiConverterString.lower(`dataDir`),_status)
}
)
    }
    
    }

    
        // Uses plain uniffiRustCall, so no FfiException is declared here.
        // FfiConverterOptionalString lifts the result, which gives null when Rust returns no
        // value.
        override fun `artemisionToken`(): kotlin.String? {
            return FfiConverterOptionalString.lift(callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_pelriren_ffi_fn_method_wallet_artemision_token(it,  _status)
}
})
    }
    
        @Throws(FfiException::class)
        override fun `asyncOffer`(): kotlin.String {
            // Like most methods below, the lifted return value is whatever the block gives back,
            // and the lambda's `it` is the cloned pointer from callWithPointer.
            return FfiConverterString.lift(callWithPointer {
    uniffiRustCallWithError(FfiException) { _status ->
    UniffiLib.INSTANCE.uniffi_pelriren_ffi_fn_method_wallet_async_offer(it,  _status)
}
})
    }
    
        @Throws(FfiException::class)
        override fun `balances`(): Balances {
            return FfiConverterTypeBalances.lift(callWithPointer {
    uniffiRustCallWithError(FfiException) { _status ->
    UniffiLib.INSTANCE.uniffi_pelriren_ffi_fn_method_wallet_balances(it,  _status)
}
})
    }
    
        @Throws(FfiException::class)
        override fun `bolt12Offer`(`description`: kotlin.String): kotlin.String {
            return FfiConverterString.lift(callWithPointer {
    uniffiRustCallWithError(FfiException) { _status ->
    UniffiLib.INSTANCE.uniffi_pelriren_ffi_fn_method_wallet_bolt12_offer(it,
        FfiConverterString.lower(`description`),_status)
}
})
    }
    
        @Throws(FfiException::class)
        override fun `channels`(): List<ChannelInfo> {
            // The result is lifted as a whole sequence into a List<ChannelInfo> by
            // FfiConverterSequenceTypeChannelInfo.
            return FfiConverterSequenceTypeChannelInfo.lift(callWithPointer {
    uniffiRustCallWithError(FfiException) { _status ->
    UniffiLib.INSTANCE.uniffi_pelriren_ffi_fn_method_wallet_channels(it,  _status)
}
})
    }
    
        // Uses plain uniffiRustCall, so it declares no FfiException, unlike onchainAddress and
        // sendOnchain.
        override fun `classifyAddress`(`address`: kotlin.String): AddressVerdict {
            return FfiConverterTypeAddressVerdict.lift(callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_pelriren_ffi_fn_method_wallet_classify_address(it,
        FfiConverterString.lower(`address`),_status)
}
})
    }
    
        @Throws(FfiException::class)
        override fun `closeChannel`(`userChannelId`: kotlin.String, `peerNodeId`: kotlin.String, `force`: kotlin.Boolean) {
            // Returns Unit: the call happens for its effect, and the block's result is thrown
            // away. The force flag crosses through FfiConverterBoolean.
            callWithPointer {
    uniffiRustCallWithError(FfiException) { _status ->
    UniffiLib.INSTANCE.uniffi_pelriren_ffi_fn_method_wallet_close_channel(it,
        FfiConverterString.lower(`userChannelId`),FfiConverterString.lower(`peerNodeId`),FfiConverterBoolean.lower(`force`),_status)
}
}
    }
    
        @Throws(FfiException::class)
        override fun `confirmBroadcast`(`txid`: kotlin.String): kotlin.Boolean {
            return FfiConverterBoolean.lift(callWithPointer {
    uniffiRustCallWithError(FfiException) { _status ->
    UniffiLib.INSTANCE.uniffi_pelriren_ffi_fn_method_wallet_confirm_broadcast(it,
        FfiConverterString.lower(`txid`),_status)
}
})
    }
    
        @Throws(FfiException::class)
        override fun `connectPeer`(`nodeId`: kotlin.String, `address`: kotlin.String) {
            callWithPointer {
    uniffiRustCallWithError(FfiException) { _status ->
    UniffiLib.INSTANCE.uniffi_pelriren_ffi_fn_method_wallet_connect_peer(it,
        FfiConverterString.lower(`nodeId`),FfiConverterString.lower(`address`),_status)
}
}
    }
    
        // The unsigned ts value crosses through FfiConverterULong. Both strings are lowered in the
        // order shown, ahead of _status.
        override fun `doorSignature`(`door`: kotlin.String, `extra`: kotlin.String, `ts`: kotlin.ULong): kotlin.String {
            return FfiConverterString.lift(callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_pelriren_ffi_fn_method_wallet_door_signature(it,
        FfiConverterString.lower(`door`),FfiConverterString.lower(`extra`),FfiConverterULong.lower(`ts`),_status)
}
})
    }
    
        override fun `feeTiers`(): FeeTiers {
            return FfiConverterTypeFeeTiers.lift(callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_pelriren_ffi_fn_method_wallet_fee_tiers(it,  _status)
}
})
    }
    
        override fun `isValidAddress`(`address`: kotlin.String): kotlin.Boolean {
            return FfiConverterBoolean.lift(callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_pelriren_ffi_fn_method_wallet_is_valid_address(it,
        FfiConverterString.lower(`address`),_status)
}
})
    }
    
        @Throws(FfiException::class)
        override fun `laneTerms`(): LaneTerms {
            return FfiConverterTypeLaneTerms.lift(callWithPointer {
    uniffiRustCallWithError(FfiException) { _status ->
    UniffiLib.INSTANCE.uniffi_pelriren_ffi_fn_method_wallet_lane_terms(it,  _status)
}
})
    }
    
        // timeoutMs is lowered as an unsigned long. FfiConverterOptionalTypeEvent lifts the
        // result, which gives null when Rust returns no event.
        override fun `nextEvent`(`timeoutMs`: kotlin.ULong): Event? {
            return FfiConverterOptionalTypeEvent.lift(callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_pelriren_ffi_fn_method_wallet_next_event(it,
        FfiConverterULong.lower(`timeoutMs`),_status)
}
})
    }
    
        override fun `nodeId`(): kotlin.String {
            return FfiConverterString.lift(callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_pelriren_ffi_fn_method_wallet_node_id(it,  _status)
}
})
    }
    
        @Throws(FfiException::class)
        override fun `onchainAddress`(): kotlin.String {
            return FfiConverterString.lift(callWithPointer {
    uniffiRustCallWithError(FfiException) { _status ->
    UniffiLib.INSTANCE.uniffi_pelriren_ffi_fn_method_wallet_onchain_address(it,  _status)
}
})
    }
    
        @Throws(FfiException::class)
        override fun `paymentHistory`(): List<Payment> {
            // The list comes back through FfiConverterSequenceTypePayment. An error from Rust
            // raises FfiException before any list is built.
            return FfiConverterSequenceTypePayment.lift(callWithPointer {
    uniffiRustCallWithError(FfiException) { _status ->
    UniffiLib.INSTANCE.uniffi_pelriren_ffi_fn_method_wallet_payment_history(it,  _status)
}
})
    }
    
        @Throws(FfiException::class)
        override fun `receiveBolt11`(`amountSats`: kotlin.ULong, `memo`: kotlin.String): ReceiveQuote {
            // The ULong amount and the memo string are lowered in parameter order. The result is
            // lifted into a ReceiveQuote.
            return FfiConverterTypeReceiveQuote.lift(callWithPointer {
    uniffiRustCallWithError(FfiException) { _status ->
    UniffiLib.INSTANCE.uniffi_pelriren_ffi_fn_method_wallet_receive_bolt11(it,
        FfiConverterULong.lower(`amountSats`),FfiConverterString.lower(`memo`),_status)
}
})
    }
    
        @Throws(FfiException::class)
        override fun `receiveJitVariable`(): kotlin.String {
            return FfiConverterString.lift(callWithPointer {
    uniffiRustCallWithError(FfiException) { _status ->
    UniffiLib.INSTANCE.uniffi_pelriren_ffi_fn_method_wallet_receive_jit_variable(it,  _status)
}
})
    }
    
        @Throws(FfiException::class)
        override fun `removePayment`(`key`: kotlin.String) {
            callWithPointer {
    uniffiRustCallWithError(FfiException) { _status ->
    UniffiLib.INSTANCE.uniffi_pelriren_ffi_fn_method_wallet_remove_payment(it,
        FfiConverterString.lower(`key`),_status)
}
}
    }
    
        @Throws(FfiException::class)
        override fun `seedPhrase`(): kotlin.String {
            return FfiConverterString.lift(callWithPointer {
    uniffiRustCallWithError(FfiException) { _status ->
    UniffiLib.INSTANCE.uniffi_pelriren_ffi_fn_method_wallet_seed_phrase(it,  _status)
}
})
    }
    
        @Throws(FfiException::class)
        override fun `sendBolt11`(`invoice`: kotlin.String): kotlin.String {
            return FfiConverterString.lift(callWithPointer {
    uniffiRustCallWithError(FfiException) { _status ->
    UniffiLib.INSTANCE.uniffi_pelriren_ffi_fn_method_wallet_send_bolt11(it,
        FfiConverterString.lower(`invoice`),_status)
}
})
    }
    
        @Throws(FfiException::class)
        override fun `sendBolt12`(`offer`: kotlin.String, `amountSats`: kotlin.ULong, `payerNote`: kotlin.String?): kotlin.String {
            return FfiConverterString.lift(callWithPointer {
    uniffiRustCallWithError(FfiException) { _status ->
    UniffiLib.INSTANCE.uniffi_pelriren_ffi_fn_method_wallet_send_bolt12(it,
        FfiConverterString.lower(`offer`),FfiConverterULong.lower(`amountSats`),FfiConverterOptionalString.lower(`payerNote`),_status)
}
})
    }
    
        @Throws(FfiException::class)
        override fun `sendOnchain`(`address`: kotlin.String, `amountSats`: kotlin.ULong, `satPerVb`: kotlin.ULong?): kotlin.String {
            return FfiConverterString.lift(callWithPointer {
    uniffiRustCallWithError(FfiException) { _status ->
    UniffiLib.INSTANCE.uniffi_pelriren_ffi_fn_method_wallet_send_onchain(it,
        FfiConverterString.lower(`address`),FfiConverterULong.lower(`amountSats`),FfiConverterOptionalULong.lower(`satPerVb`),_status)
}
})
    }
    
        @Throws(FfiException::class)
        override fun `setAsyncReceiveAlias`(`scid`: kotlin.ULong) {
            callWithPointer {
    uniffiRustCallWithError(FfiException) { _status ->
    UniffiLib.INSTANCE.uniffi_pelriren_ffi_fn_method_wallet_set_async_receive_alias(it,
        FfiConverterULong.lower(`scid`),_status)
}
}
    }
    
        @Throws(FfiException::class)
        override fun `setAsyncServerPaths`(`blob`: kotlin.ByteArray) {
            callWithPointer {
    uniffiRustCallWithError(FfiException) { _status ->
    UniffiLib.INSTANCE.uniffi_pelriren_ffi_fn_method_wallet_set_async_server_paths(it,
        FfiConverterByteArray.lower(`blob`),_status)
}
}
    }
    
        @Throws(FfiException::class)
        override fun `stop`() {
            callWithPointer {
    uniffiRustCallWithError(FfiException) { _status ->
    UniffiLib.INSTANCE.uniffi_pelriren_ffi_fn_method_wallet_stop(it,  _status)
}
}
    }
    
        @Throws(FfiException::class)
        override fun `sync`() {
            callWithPointer {
    uniffiRustCallWithError(FfiException) { _status ->
    UniffiLib.INSTANCE.uniffi_pelriren_ffi_fn_method_wallet_sync(it,  _status)
}
}
    }
    
        @Throws(FfiException::class)
        override fun `taiWorkerKeypair`(): TaiWorkerKeypair {
            return FfiConverterTypeTaiWorkerKeypair.lift(callWithPointer {
    uniffiRustCallWithError(FfiException) { _status ->
    UniffiLib.INSTANCE.uniffi_pelriren_ffi_fn_method_wallet_tai_worker_keypair(it,  _status)
}
})
    }
    
        // Returns null when the Rust side reports no value, lifted through
        // FfiConverterOptionalUInt.
        override fun `tipHeight`(): kotlin.UInt? {
            return FfiConverterOptionalUInt.lift(callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_pelriren_ffi_fn_method_wallet_tip_height(it,  _status)
}
})
    }
    
    
}
