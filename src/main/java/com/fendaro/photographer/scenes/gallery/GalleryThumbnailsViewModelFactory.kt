/*
 * Creates GalleryThumbnailsViewModel with the services, collection id and rating filter it was
 * given, because the view model has constructor parameters that ViewModelProvider cannot supply by
 * itself.
 */
package com.fendaro.photographer.scenes.gallery

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.fendaro.photographer.DefaultServices

@Suppress("UNCHECKED_CAST")
class GalleryThumbnailsViewModelFactory(
    private val services: DefaultServices,
    private val mediaCollectionId: String,
    private val ratingFilteringOption: GalleryRatingFilteringOption
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom also matches a request for a supertype, such as ViewModel itself.
        if (modelClass.isAssignableFrom(GalleryThumbnailsViewModel::class.java)) {
            return GalleryThumbnailsViewModel(
                services,
                mediaCollectionId,
                ratingFilteringOption
            ) as T
        }
        // Any other requested class fails here.
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
