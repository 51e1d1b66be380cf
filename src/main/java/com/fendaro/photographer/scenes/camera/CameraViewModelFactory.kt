/*
 * Creates CameraViewModel with the shared services for ViewModelProvider and throws
 * IllegalArgumentException for other classes.
 */
package com.fendaro.photographer.scenes.camera

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.fendaro.photographer.DefaultServices

class CameraViewModelFactory(private val services: DefaultServices) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Passes for CameraViewModel or any supertype, such as ViewModel, so the unchecked cast to
        // T holds.
        if (modelClass.isAssignableFrom(CameraViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return CameraViewModel(services) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
