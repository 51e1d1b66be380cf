/*
 * Serializes java.util.Date with kotlinx.serialization as one primitive long, so serialize and
 * deserialize are exact inverses for any Date.
 */
package com.fendaro.photographer.services.models.preferences.serialization

import java.util.Date
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Keeps a date as its epoch milliseconds, so Date(0) is stored as 0.
 */
object DateSerializerNonnull : KSerializer<Date> {
    /**
     * The LONG kind lets a format write a bare number instead of an object.
     */
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("com.fendaro.photographer.DateAsEpochMillis", PrimitiveKind.LONG)

    override fun serialize(encoder: Encoder, value: Date) {
        encoder.encodeLong(value.time)
    }

    /**
     * Any long is accepted, negatives included for dates before 1970.
     */
    override fun deserialize(decoder: Decoder): Date {
        return Date(decoder.decodeLong())
    }
}
