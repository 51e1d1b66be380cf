/*
 * Holds the gallery list's scroll offset and a live list of active media collections. On creation
 * it subscribes to the repository, and on each emission it rebuilds the list and marks loading
 * done. Non-empty lists get an extra entry summing every collection's item count.
 */
package com.fendaro.photographer.scenes.gallery

import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.fendaro.photographer.DefaultServices
import com.fendaro.photographer.services.database.MediaItemCollection

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class GalleryListViewModel(private val services: DefaultServices) : ViewModel() {

    /**
     * Compose state so a list screen can restore its offset when it comes back; 0 means the top.
     */
    private val _scrollPosition = mutableStateOf(0)
    val scrollPosition: State<Int> = _scrollPosition

    fun saveScrollPosition(position: Int) {
        _scrollPosition.value = position
    }

    /**
     * Turns true after the first repository emission, empty or not, so the UI can tell "nothing
     * yet" from "no collections".
     */
    val _isLoaded = MutableStateFlow(false)
    val isLoaded: StateFlow<Boolean> = _isLoaded.asStateFlow()

    private val _collections = MutableStateFlow<List<MediaItemCollection>>(emptyList())
    val collections: StateFlow<List<MediaItemCollection>> = _collections.asStateFlow()

    init {
        // Prepends an "all photos" collection holding the total item count and the gallery thumbnail
        viewModelScope.launch {
            val allPhotos = MediaItemCollection.makeAllPhotos()
            services.mediaItemDataSourceService.repository.observeAllActiveCollections().collectLatest {
                // An empty result is published as-is, with no all-photos entry ahead of it.
                if (it.isEmpty()) {
                    _collections.value = it
                    _isLoaded.value = true
                    return@collectLatest
                } else {
                    // For example, collections of 3 and 5 items give an all-photos entry with a
                    // count of 8, placed first.
                    val photoCount = it.sumOf { item -> item.itemCount }
                    // The thumbnail's current value is read once per emission, so later thumbnail
                    // changes show only after the repository emits again; null leaves thumbnailUri
                    // null.
                    val thumbnailItem = services.mediaItemDataSourceService.galleryThumbnailMediaItem.value
                    val allPhotoWithThumb = allPhotos.copy(thumbnailUri = thumbnailItem?.imageUri, itemCount = photoCount)
                    _collections.value = listOf(allPhotoWithThumb).plus(it)
                    _isLoaded.value = true
                }
            }
        }
    }
}
