/*
 * Releases resources; the companion destroys each Disposable argument and skips nulls and other
 * types.
 */
package uniffi.pelriren_ffi

interface Disposable {
    fun destroy()
    companion object {
        fun destroy(vararg args: Any?) {
            args.filterIsInstance<Disposable>()
                .forEach(Disposable::destroy)
        }
    }
}
