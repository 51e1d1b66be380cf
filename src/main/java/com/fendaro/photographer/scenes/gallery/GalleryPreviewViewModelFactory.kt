/*
 * Builds a GalleryPreviewViewModel bound to one collection id for a ViewModelProvider, passing in
 * the services and id that its constructor needs.
 */
package com.fendaro.photographer.scenes.gallery

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.fendaro.photographer.DefaultServices

class GalleryPreviewViewModelFactory(
    private val services: DefaultServices,
    private val mediaCollectionId: String
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(GalleryPreviewViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return GalleryPreviewViewModel(services, mediaCollectionId) as T
        }
        // Any class that the preview view model cannot be assigned to is rejected.
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
