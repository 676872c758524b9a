/*
 * Serializes a Payment record into a byte buffer and back, using one field converter per property
 * in a fixed order that serves as the layout. allocationSize reports how many bytes write will
 * need, and read consumes them in exactly the sequence write produced them, so adding, removing or
 * reordering a field must change all three methods together. Optional fields go through the
 * Optional converters, which encode absence themselves.
 */
package uniffi.pelriren_ffi

import java.nio.ByteBuffer

public object FfiConverterTypePayment: FfiConverterRustBuffer<Payment> {
    /**
     * Arguments are evaluated in source order, so each read moves buf past one field before the
     * next begins; reading out of order would misparse every later field.
     */
    override fun read(buf: ByteBuffer): Payment {
        return Payment(
            key = FfiConverterString.read(buf),
            inbound = FfiConverterBoolean.read(buf),
            status = FfiConverterString.read(buf),
            amountMsat = FfiConverterOptionalULong.read(buf),
            kind = FfiConverterString.read(buf),
            unixTimestamp = FfiConverterULong.read(buf),
            preimage = FfiConverterOptionalString.read(buf),
            txid = FfiConverterOptionalString.read(buf),
            confirmedHeight = FfiConverterOptionalUInt.read(buf),
            payerNote = FfiConverterOptionalString.read(buf),
            skimmedMsat = FfiConverterOptionalULong.read(buf),
        )
    }

    /**
     * The total varies with the string lengths and with which optional values are present, so it
     * is summed field by field rather than fixed.
     */
    override fun allocationSize(value: Payment) =
        (
            FfiConverterString.allocationSize(value.`key`)
                + FfiConverterBoolean.allocationSize(value.`inbound`)
                + FfiConverterString.allocationSize(value.`status`)
                + FfiConverterOptionalULong.allocationSize(value.`amountMsat`)
                + FfiConverterString.allocationSize(value.`kind`)
                + FfiConverterULong.allocationSize(value.`unixTimestamp`)
                + FfiConverterOptionalString.allocationSize(value.`preimage`)
                + FfiConverterOptionalString.allocationSize(value.`txid`)
                + FfiConverterOptionalUInt.allocationSize(value.`confirmedHeight`)
                + FfiConverterOptionalString.allocationSize(value.`payerNote`)
                + FfiConverterOptionalULong.allocationSize(value.`skimmedMsat`)
        )

    override fun write(value: Payment, buf: ByteBuffer) {
            FfiConverterString.write(value.`key`, buf)
            FfiConverterBoolean.write(value.`inbound`, buf)
            FfiConverterString.write(value.`status`, buf)
            FfiConverterOptionalULong.write(value.`amountMsat`, buf)
            FfiConverterString.write(value.`kind`, buf)
            FfiConverterULong.write(value.`unixTimestamp`, buf)
            FfiConverterOptionalString.write(value.`preimage`, buf)
            FfiConverterOptionalString.write(value.`txid`, buf)
            FfiConverterOptionalUInt.write(value.`confirmedHeight`, buf)
            FfiConverterOptionalString.write(value.`payerNote`, buf)
            FfiConverterOptionalULong.write(value.`skimmedMsat`, buf)
    }
}
