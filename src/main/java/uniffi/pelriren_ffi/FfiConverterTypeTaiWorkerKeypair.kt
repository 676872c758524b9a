/*
 * Moves a TaiWorkerKeypair through a buffer as three strings in a fixed sequence, secretHex,
 * pubkeyHex and then derivation, with read, write and allocationSize all walking that same
 * sequence.
 */
package uniffi.pelriren_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeTaiWorkerKeypair: FfiConverterRustBuffer<TaiWorkerKeypair> {
    override fun read(buf: ByteBuffer): TaiWorkerKeypair {
        return TaiWorkerKeypair(
            secretHex = FfiConverterString.read(buf),
            pubkeyHex = FfiConverterString.read(buf),
            derivation = FfiConverterString.read(buf),
        )
    }

    /**
     * Sums the three strings' encoded sizes; there are no fixed-width fields here.
     */
    override fun allocationSize(value: TaiWorkerKeypair) =
        (
            FfiConverterString.allocationSize(value.`secretHex`)
                + FfiConverterString.allocationSize(value.`pubkeyHex`)
                + FfiConverterString.allocationSize(value.`derivation`)
        )

    override fun write(value: TaiWorkerKeypair, buf: ByteBuffer) {
            FfiConverterString.write(value.`secretHex`, buf)
            FfiConverterString.write(value.`pubkeyHex`, buf)
            FfiConverterString.write(value.`derivation`, buf)
    }
}
