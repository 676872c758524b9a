/*
 * Converts a SeedDiscovery between its object form and bytes: a fixed-width session number
 * followed by a list of SeedPath entries, kept in the same order by read, allocationSize and
 * write.
 */
package uniffi.pelriren_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeSeedDiscovery: FfiConverterRustBuffer<SeedDiscovery> {
    override fun read(buf: ByteBuffer): SeedDiscovery {
        return SeedDiscovery(
            session = FfiConverterULong.read(buf),
            paths = FfiConverterSequenceTypeSeedPath.read(buf),
        )
    }

    /**
     * The size depends on how many paths the list holds.
     */
    override fun allocationSize(value: SeedDiscovery) =
        (
            FfiConverterULong.allocationSize(value.`session`)
                + FfiConverterSequenceTypeSeedPath.allocationSize(value.`paths`)
        )

    override fun write(value: SeedDiscovery, buf: ByteBuffer) {
            FfiConverterULong.write(value.`session`, buf)
            FfiConverterSequenceTypeSeedPath.write(value.`paths`, buf)
    }
}
