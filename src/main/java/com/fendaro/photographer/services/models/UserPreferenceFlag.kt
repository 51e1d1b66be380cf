/*
 * Boolean preference built on UserPreferenceNonNull that adds a toggle; the companion factory
 * supplies the standard kotlinx Boolean serializer, so callers pass only the preferences, key and
 * default.
 */
package com.fendaro.photographer.services.models

import android.content.SharedPreferences
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer

open class UserPreferenceFlag(
    sharedPreferences: SharedPreferences,
    key: String,
    private val defaultValue: Boolean,
    serializer: KSerializer<Boolean>
) : UserPreferenceNonNull<Boolean>(
    sharedPreferences, key, defaultValue, serializer
) {
    fun toggle() {
        // Reads the cached value and writes its negation through the setter, so it is saved and
        // published like any other write.
        value = !value
    }

    companion object {
        fun create(
            sharedPreferences: SharedPreferences,
            key: String,
            defaultValue: Boolean
        ): UserPreferenceFlag {
            val serializer = Boolean.serializer()
            return object : UserPreferenceFlag(
                sharedPreferences, key, defaultValue, serializer
            ) {}
        }
    }
}
