/*
 * Encodes the Event hierarchy as a 4-byte integer tag followed by the fields of the chosen
 * variant. Write picks the tag from the variant's type, from 1 for PaymentReceived through 7 for
 * Other, and read dispatches on that tag to rebuild the same variant, so the numbering in both
 * must stay in step. AllocationSize mirrors write by adding 4 bytes for the tag to the sizes of
 * the variant's fields.
 */
package uniffi.pelriren_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeEvent : FfiConverterRustBuffer<Event>{
    override fun read(buf: ByteBuffer): Event {
        // The tag is read first and consumes four bytes. Any value outside 1 to 7 means the buffer
        // does not hold a valid Event encoding, and it is rejected with a RuntimeException.
        return when(buf.getInt()) {
            // Fields are read in constructor order: payment key, amount, then the optional skimmed
            // amount. Write emits them in the same order.
            1 -> Event.PaymentReceived(
                FfiConverterString.read(buf),
                FfiConverterULong.read(buf),
                FfiConverterOptionalULong.read(buf),
                )
            2 -> Event.PaymentSuccessful(
                FfiConverterString.read(buf),
                FfiConverterOptionalULong.read(buf),
                )
            // PaymentFailed nests a FailureCategory, whose own converter reads a further 4-byte
            // tag after the two strings.
            3 -> Event.PaymentFailed(
                FfiConverterString.read(buf),
                FfiConverterString.read(buf),
                FfiConverterTypeFailureCategory.read(buf),
                )
            4 -> Event.ChannelPending(
                FfiConverterString.read(buf),
                )
            5 -> Event.ChannelReady(
                FfiConverterString.read(buf),
                )
            6 -> Event.ChannelClosed(
                FfiConverterString.read(buf),
                FfiConverterString.read(buf),
                )
            7 -> Event.Other(
                FfiConverterString.read(buf),
                )
            else -> throw RuntimeException("invalid enum value, something is very wrong!!")
        }
    }

    override fun allocationSize(value: Event): ULong {
        // This when has no else branch, so it must cover every Event variant; adding a variant
        // needs a new branch here as well as in read and write. For example, ChannelPending's size
        // is the size of its channel id string plus 4 for the tag.
        return when(value) {
            is Event.PaymentReceived -> (
                FfiConverterString.allocationSize(value.paymentKey)
                    + 4UL
                    + FfiConverterULong.allocationSize(value.amountMsat)
                    + FfiConverterOptionalULong.allocationSize(value.skimmedMsat)
                )
            is Event.PaymentSuccessful -> (
                FfiConverterString.allocationSize(value.paymentKey)
                    + 4UL
                    + FfiConverterOptionalULong.allocationSize(value.feeMsat)
                )
            is Event.PaymentFailed -> (
                FfiConverterString.allocationSize(value.paymentKey)
                    + 4UL
                    + FfiConverterString.allocationSize(value.reason)
                    + FfiConverterTypeFailureCategory.allocationSize(value.category)
                )
            is Event.ChannelPending -> (
                FfiConverterString.allocationSize(value.channelId)
                    + 4UL
                )
            is Event.ChannelReady -> (
                FfiConverterString.allocationSize(value.channelId)
                    + 4UL
                )
            is Event.ChannelClosed -> (
                FfiConverterString.allocationSize(value.channelId)
                    + 4UL
                    + FfiConverterString.allocationSize(value.reason)
                )
            is Event.Other -> (
                FfiConverterString.allocationSize(value.debug)
                    + 4UL
                )
        }
    }

    override fun write(value: Event, buf: ByteBuffer) {
        // Each branch writes the tag before the fields, which is the order read expects. The
        // trailing Unit makes every branch evaluate to the same type.
        when(value) {
            is Event.PaymentReceived -> {
                buf.putInt(1)
                FfiConverterString.write(value.paymentKey, buf)
                FfiConverterULong.write(value.amountMsat, buf)
                FfiConverterOptionalULong.write(value.skimmedMsat, buf)
                Unit
            }
            is Event.PaymentSuccessful -> {
                buf.putInt(2)
                FfiConverterString.write(value.paymentKey, buf)
                FfiConverterOptionalULong.write(value.feeMsat, buf)
                Unit
            }
            is Event.PaymentFailed -> {
                buf.putInt(3)
                FfiConverterString.write(value.paymentKey, buf)
                FfiConverterString.write(value.reason, buf)
                FfiConverterTypeFailureCategory.write(value.category, buf)
                Unit
            }
            is Event.ChannelPending -> {
                buf.putInt(4)
                FfiConverterString.write(value.channelId, buf)
                Unit
            }
            is Event.ChannelReady -> {
                buf.putInt(5)
                FfiConverterString.write(value.channelId, buf)
                Unit
            }
            is Event.ChannelClosed -> {
                buf.putInt(6)
                FfiConverterString.write(value.channelId, buf)
                FfiConverterString.write(value.reason, buf)
                Unit
            }
            is Event.Other -> {
                buf.putInt(7)
                FfiConverterString.write(value.debug, buf)
                Unit
            }
        }
    }

}
