/*
 * Supplies the media items of one collection to a preview screen and applies rating and restore
 * actions to them. On creation it collects the repository's stream for that collection and
 * publishes each list to items. Once a non-empty list has arrived it sets didLoadItems, and after
 * that a later empty list sends the user back. Rating and restore writes are launched in the
 * services scope, not viewModelScope, and are not awaited.
 */
package com.fendaro.photographer.scenes.gallery

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fendaro.photographer.DefaultServices
import com.fendaro.photographer.services.database.MediaItem
import com.fendaro.photographer.services.database.MediaItemCollection
import com.fendaro.photographer.services.database.MediaItemRating
import com.fendaro.photographer.services.models.TrackingKey
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class GalleryPreviewViewModel(
    private val services: DefaultServices,
    private val mediaCollectionId: String
) : ViewModel() {
    private val _items = MutableStateFlow<List<MediaItem>>(emptyList())
    val items: StateFlow<List<MediaItem>> = _items.asStateFlow()

    private val _didLoadItems = MutableStateFlow(false)
    val didLoadItems: StateFlow<Boolean> = _didLoadItems.asStateFlow()

    /**
     * Fixed at construction by comparing the collection id with the recently deleted collection's
     * id.
     */
    val isRecentlyDeleted: Boolean = mediaCollectionId == MediaItemCollection.RECENTLY_DELETED_ID

    init {
        viewModelScope.launch {
            services.mediaItemDataSourceService.repository.observeItemsForCollection(mediaCollectionId)
                .collectLatest { list ->
                    _items.value = list

                    // Leave the preview once every previously loaded item is gone
                    if (list.isEmpty() && didLoadItems.value) {
                        services.navigationService.navigateBack()
                    }

                    // The flag is set after the empty check, so an empty first emission leaves it
                    // false and does not navigate back.
                    if (list.isNotEmpty()) {
                        _didLoadItems.value = true
                    }
                }
        }
    }

    /**
     * Returns whether a rating remains after the tap, judged from the item passed in. For example,
     * thumbs up on an item already rated thumbs up stores null and returns false, while on a
     * thumbs-down item it stores thumbs up and returns true.
     */
    fun didTapRatingButton(mediaItem: MediaItem, ratingButton: MediaItemRating): Boolean {
        var newRating: MediaItemRating? = null

        // Tapping the rating the item already has clears it to null.
        when (ratingButton) {
            MediaItemRating.THUMBS_UP -> {
                services.analyticsService.track(TrackingKey.photoPreviewThumbsUp)
                newRating = if (mediaItem.rating == MediaItemRating.THUMBS_UP) null
                else MediaItemRating.THUMBS_UP
            }
            MediaItemRating.THUMBS_DOWN -> {
                services.analyticsService.track(TrackingKey.photoPreviewThumbsDown)
                newRating = if (mediaItem.rating == MediaItemRating.THUMBS_DOWN) null
                else MediaItemRating.THUMBS_DOWN
            }
        }

        // The return value reports the intended rating, not a confirmed save.
        services.scope.launch {
            services.mediaItemDataSourceService.repository.updateMediaItemRating(setOf(mediaItem.id), newRating)
        }

        return newRating != null
    }

    fun recoverTapped(mediaItem: MediaItem) {
        services.analyticsService.track(TrackingKey.recoverPhotoInThumbnailsView)

        services.scope.launch {
            services.mediaItemDataSourceService.repository.restoreMediaItems(setOf(mediaItem.id))
        }
    }
}
