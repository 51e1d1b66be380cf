/*
 * Wraps a MutableStateFlow so callers get a read-only Flow and the current value, while every
 * write goes through update. An update either replaces the value outright or applies a transform
 * atomically.
 */
package com.fendaro.photographer.services.models

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class SafeMutableStateFlow<T>(initialValue: T) {
    private val _stateFlow = MutableStateFlow(initialValue)
    val stateFlow: Flow<T>
        get() = _stateFlow.asStateFlow()

    val value: T
        get() = _stateFlow.value

    fun update(newValue: T) {
        _stateFlow.value = newValue
    }

    // Atomic read-modify-write, retried until no concurrent change interferes
    fun update(transform: (T) -> T) {
        _stateFlow.update(transform)
    }
}
