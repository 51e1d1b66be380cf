/*
 * Delegates every call to a nullable wrapper around DateSerializerNonnull, so non-null dates get
 * the same long encoding and the wrapper handles the null marker.
 */
package com.fendaro.photographer.services.models.preferences.serialization

import java.util.Date
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Keeps a date as its epoch milliseconds, like [DateSerializerNonnull], and a null as JSON null.
 */
object DateSerializerNullable : KSerializer<Date?> {
    /**
     * Built once when the object initializes and shared by the descriptor, serialize and
     * deserialize.
     */
    private val nullableDateSerializer: KSerializer<Date?> = DateSerializerNonnull.nullable

    /**
     * Taking the wrapper's descriptor keeps it marked nullable, which formats check before writing
     * or reading a null.
     */
    override val descriptor: SerialDescriptor = nullableDateSerializer.descriptor

    override fun serialize(encoder: Encoder, value: Date?) {
        encoder.encodeSerializableValue(nullableDateSerializer, value)
    }

    override fun deserialize(decoder: Decoder): Date? {
        return decoder.decodeSerializableValue(nullableDateSerializer)
    }
}
