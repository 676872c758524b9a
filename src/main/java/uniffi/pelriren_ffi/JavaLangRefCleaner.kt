/*
 * Implements UniffiCleaner with one java.lang.ref.Cleaner per instance, wrapping each registration
 * in JavaLangRefCleanable.
 */
package uniffi.pelriren_ffi

internal class JavaLangRefCleaner : UniffiCleaner {
    val cleaner = java.lang.ref.Cleaner.create()

    override fun register(value: Any, cleanUpTask: Runnable): UniffiCleaner.Cleanable =
        JavaLangRefCleanable(cleaner.register(value, cleanUpTask))
}
