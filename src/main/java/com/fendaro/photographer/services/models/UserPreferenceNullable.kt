/*
 * Same shape for values that may be absent. The StateFlow cache is seeded from loadValue and
 * serves the getter and observers. saveValue calls the base class's saveValue first and then
 * publishes the new value, null included.
 */
package com.fendaro.photographer.services.models

import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.KSerializer
import kotlinx.serialization.serializer

open class UserPreferenceNullable<T>(
    private val sharedPreferences: SharedPreferences,
    private val key: String,
    strategy: KSerializer<T?>
) : UserPreference<T?>(sharedPreferences, key, strategy) {


    private val _cache: MutableStateFlow<T?> = MutableStateFlow(this.loadValue())
    var value: T?
        get() {
            return _cache.value
        }
        set(newValue: T?) {
            saveValue(newValue)
        }

    override fun saveValue(value: T?) {
        super.saveValue(value)
        // Unlike the non-null variant, null is kept as is, so observers see the value cleared.
        _cache.value = value
    }

    val observable: StateFlow<T?>
        get() = _cache.asStateFlow()

    companion object {
        inline fun <reified T : Any> create(
            sharedPreferences: SharedPreferences,
            key: String,
            serializer: KSerializer<T?>? = null
        ): UserPreferenceNullable<T> {
            // With no serializer given, the reified T lets serializer<T?>() build a nullable one
            // at the call site.
            return object : UserPreferenceNullable<T>(
                sharedPreferences, key, serializer ?: serializer<T?>()
            ) {}
        }
    }
}
