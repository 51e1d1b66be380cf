/*
 * Builds GalleryListViewModel instances with the shared services object, since the default
 * provider cannot supply constructor arguments.
 */
package com.fendaro.photographer.scenes.gallery

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.fendaro.photographer.DefaultServices

class GalleryListViewModelFactory(
    private val services: DefaultServices,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Any other requested class is rejected with an exception.
        if (modelClass.isAssignableFrom(GalleryListViewModel::class.java)) {
            return GalleryListViewModel(services) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
