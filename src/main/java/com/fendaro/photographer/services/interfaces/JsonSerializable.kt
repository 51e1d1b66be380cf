/*
 * Types serialize themselves to JSON text, and a nested factory parses that text back and supplies
 * the kotlinx serializer.
 */
package com.fendaro.photographer.services.interfaces

import kotlinx.serialization.KSerializer

interface JsonSerializable {
    fun toJson(): String

    interface Factory<T> {
        fun fromJson(serialized: String): T?
        fun jsonSerializer(): KSerializer<T>
    }
}
