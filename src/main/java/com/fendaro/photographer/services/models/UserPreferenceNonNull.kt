/*
 * Keeps a preference's value non-null for callers. A MutableStateFlow cache, seeded from loadValue
 * or the default, serves both reads and observers. Every write goes through saveValue, which calls
 * the base class's saveValue and then updates the cache.
 */
package com.fendaro.photographer.services.models

import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.KSerializer
import kotlinx.serialization.serializer

open class UserPreferenceNonNull<T>(
    sharedPreferences: SharedPreferences,
    key: String,
    private val defaultValue: T,
    strategy: KSerializer<T>
) : UserPreference<T>(sharedPreferences, key, strategy) {
    /**
     * Seeded once at construction; if loadValue returns null, the cache starts at defaultValue.
     */
    private val _cache = MutableStateFlow(loadValue() ?: defaultValue)
    var value: T
        get() {
            return _cache.value ?: defaultValue
        }
        set(newValue) {
            saveValue(newValue)
        }

    override fun saveValue(value: T?) {
        super.saveValue(value)
        // A null write puts defaultValue in the cache, so neither the getter nor observers ever
        // see null.
        _cache.value = value ?: defaultValue
    }

    val observable: StateFlow<T>
        get() = _cache.asStateFlow()

    companion object {
        inline fun <reified T : Any> create(
            sharedPreferences: SharedPreferences,
            key: String,
            defaultValue: T,
            serializer: KSerializer<T>? = null
        ): UserPreferenceNonNull<T> {
            // With no serializer given, the reified T lets serializer<T>() build one at the call
            // site.
            return object : UserPreferenceNonNull<T>(
                sharedPreferences, key, defaultValue, serializer ?: serializer<T>()
            ) {}
        }
    }
}
