/*
 * Stores one typed preference under a single SharedPreferences key as a JSON string, using the
 * given serializer. Subclasses save and load through the protected methods, and saving null
 * removes the key.
 */
package com.fendaro.photographer.services.models

import android.content.SharedPreferences
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import timber.log.Timber

abstract class UserPreference<T>(
    private val sharedPreferences: SharedPreferences,
    private val key: String,
    private val serializer: KSerializer<T>
) {

    protected open fun saveValue(value: T?) {
        if (value == null) {
            // Clear the value in SharedPreferences
            sharedPreferences.edit().remove(key).apply()
        } else {
            val jsonString = Json.encodeToString(serializer, value)
            sharedPreferences.edit().putString(key, jsonString).apply()
        }
    }

    protected fun loadValue(): T? {
        val jsonString = sharedPreferences.getString(key, null) ?: return null
        return try {
            Json.decodeFromString(serializer, jsonString)
        } catch (e: Exception) {
            Timber.e(e, "User preference: Error: Unable to deserialize.")
            null
        }
    }

    fun isSet(): Boolean = sharedPreferences.contains(key)
}
