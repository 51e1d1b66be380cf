/*
 * Backs a gallery thumbnail grid for one media collection. It streams that collection's items from
 * the repository, filtered by a rating option, into a StateFlow, and tracks scroll position and
 * multi-selection for the UI. The rating flow drives the subscription: setRating swaps the
 * repository query, and each emission replaces the item list and sets didLoadItems. Delete,
 * recover and rating actions launch work on services.scope, then switch to Dispatchers.Main to
 * remove the affected ids from selectedItems. Whether a delete is permanent or soft depends on
 * whether this is the recently-deleted collection.
 */
package com.fendaro.photographer.scenes.gallery

import android.app.AlertDialog
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fendaro.photographer.DefaultServices
import com.fendaro.photographer.services.database.MediaItem
import com.fendaro.photographer.services.database.MediaItemCollection
import com.fendaro.photographer.services.database.MediaItemRating
import com.fendaro.photographer.services.models.TrackingKey
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.flatMapLatest

class GalleryThumbnailsViewModel(private val services: DefaultServices, private val mediaCollectionId: String, private val ratingFilteringOption: GalleryRatingFilteringOption): ViewModel() {
    /**
     * Compose state rather than a flow. It holds the last value passed to saveScrollPosition,
     * starting at 0, so the grid can return to that position.
     */
    private val _scrollPosition = mutableStateOf(0)
    val scrollPosition: State<Int> = _scrollPosition

    private val _items = MutableStateFlow<List<MediaItem>>(emptyList())
    val items: StateFlow<List<MediaItem>> = _items.asStateFlow()
    /**
     * Stays false until the repository's first emission, so the UI can tell "still loading" apart
     * from "loaded but empty".
     */
    private val _didLoadItems = MutableStateFlow(false)
    val didLoadItems: StateFlow<Boolean> = _didLoadItems.asStateFlow()

    /**
     * Fixed at construction. It decides whether deletes from this screen are permanent or only
     * move items to the recently-deleted collection.
     */
    val isRecentlyDeleted: Boolean = mediaCollectionId == MediaItemCollection.RECENTLY_DELETED_ID
    private val _isSelectionMode = MutableStateFlow(false)
    val isSelectionMode: StateFlow<Boolean> = _isSelectionMode.asStateFlow()
    /**
     * Holds item ids rather than MediaItem objects, so a selection still matches after a new
     * emission replaces the item list.
     */
    private val _selectedItems = MutableStateFlow<Set<String>>(setOf())
    val selectedItems: StateFlow<Set<String>> = _selectedItems.asStateFlow()

    /**
     * Seeded with the constructor option, so the first query in init already uses it.
     */
    private val _rating = MutableStateFlow<GalleryRatingFilteringOption>(ratingFilteringOption)
    val rating: StateFlow<GalleryRatingFilteringOption> = _rating.asStateFlow()

    fun setRating(newRating: GalleryRatingFilteringOption) {
        _rating.value = newRating
    }
    
    init {
        // Re-subscribe to the repository whenever the rating filter changes
        viewModelScope.launch {
            _rating
                .flatMapLatest {
                    when(it) {
                    GalleryRatingFilteringOption.ALL -> services.mediaItemDataSourceService.repository.observeItemsForCollection(mediaCollectionId)
                    // null here selects items that have no rating at all.
                    GalleryRatingFilteringOption.NO_RATING -> services.mediaItemDataSourceService.repository.observeItemsWithMatchingRating(mediaCollectionId, null)
                    GalleryRatingFilteringOption.THUMBS_UP -> services.mediaItemDataSourceService.repository.observeItemsWithMatchingRating(mediaCollectionId, MediaItemRating.THUMBS_UP)
                    GalleryRatingFilteringOption.THUMBS_DOWN -> services.mediaItemDataSourceService.repository.observeItemsWithMatchingRating(mediaCollectionId, MediaItemRating.THUMBS_DOWN)
                }}
                .collectLatest {
                    // Any emission, an empty one too, marks the load as done.
                    _didLoadItems.value = true
                    _items.value = it
                }
        }
    }

    fun saveScrollPosition(position: Int) {
        _scrollPosition.value = position
    }

    /**
     * In the recently-deleted collection, a delete from the preview goes through the
     * permanent-delete dialog. Anywhere else, it soft-deletes at once without asking.
     */
    fun deleteItemInPreviewTapped(mediaItem: MediaItem) {
        services.appRatingService.positiveEventHappened()

        if (isRecentlyDeleted) {
            services.analyticsService.track(TrackingKey.deletePhotoInRecentlyDeletedPreview)
            deleteItemsWithConfirmation(setOf(mediaItem))
        } else {
            services.analyticsService.track(TrackingKey.deletePhotoInPreviewView)
            services.scope.launch {
                services.mediaItemDataSourceService.softDeleteMediaItems(setOf(mediaItem))
            }
        }
    }

    fun deleteWithConfirmation(
        itemIds: Set<String>
    ) {
        services.scope.launch {
            // Ids are resolved against the currently shown list, so any id not in _items is
            // dropped from the set passed to the dialog.
            val items = _items.value.filter {
                itemIds.contains(it.id)
            }.toSet()
            // The dialog is built on Main, because Android views and dialogs must be created on
            // the UI thread.
            withContext(Dispatchers.Main) {
                deleteItemsWithConfirmation(items)
            }
        }
    }

    /**
     * The dialog appears only when mainActivityFlow holds an activity; when it is null, nothing is
     * shown and nothing is deleted. The message counts items: 3 items gives "these 3 items", while
     * 1 gives "this item".
     */
    private fun deleteItemsWithConfirmation(items: Set<MediaItem>) {
        if (mediaCollectionId == MediaItemCollection.RECENTLY_DELETED_ID) {
            services.mainActivityFlow.value?.also {
                AlertDialog.Builder(it)
                    .setTitle("Confirm Deletion")
                    .setMessage(
                        "Are you sure you want to permanently delete ${
                            if (items.size > 1)
                                "these ${items.size} items"
                            else
                                "this item"
                        }?"
                    )
                    .setPositiveButton("Confirm") { dialog, _ ->
                        services.scope.launch {
                            services.mediaItemDataSourceService.hardDeleteMediaItems(items)

                            // Runs only after the delete call returns. Deleted ids are removed
                            // from the selection, and selection mode ends if nothing is left
                            // selected.
                            val ids = items.map { it.id }.toSet()
                            val newSelectedItems = _selectedItems.value.filter {
                                !ids.contains(it)
                            }.toSet()

                            withContext(Dispatchers.Main) {
                                _selectedItems.value = newSelectedItems
                                if (_selectedItems.value.isEmpty() && _isSelectionMode.value) {
                                    _isSelectionMode.value = false
                                }
                            }
                        }


                        // The dialog closes at once while the delete keeps running on
                        // services.scope, which is a different scope from viewModelScope.
                        dialog.dismiss()
                    }
                    .setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss() }
                    .show()
            }
        } else {
            services.mainActivityFlow.value?.also {
                AlertDialog.Builder(it)
                    .setTitle("Confirm Deletion")
                    .setMessage(
                        "Are you sure you want to move ${
                            if (items.size > 1)
                                "these ${items.size} items"
                            else
                                "this item"
                        } to the Recently Deleted?"
                    )
                    .setPositiveButton("Yes") { dialog, _ ->
                        services.scope.launch {
                            // A soft delete moves the items to the recently-deleted collection, as
                            // the dialog message says.
                            services.mediaItemDataSourceService.softDeleteMediaItems(items)

                            val ids = items.map { it.id }.toSet()
                            val newSelectedItems = _selectedItems.value.filter {
                                !ids.contains(it)
                            }.toSet()

                            withContext(Dispatchers.Main) {
                                _selectedItems.value = newSelectedItems
                                if (_selectedItems.value.isEmpty() && _isSelectionMode.value) {
                                    _isSelectionMode.value = false
                                }
                            }
                        }


                        dialog.dismiss()
                    }
                    .setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss() }
                    .show()
            }
        }
    }

    /**
     * Analytics record which button was tapped, not the resulting rating. The repository write is
     * launched without waiting, so the new rating reaches items later through the observed flow.
     * For example, an item rated THUMBS_UP gets a THUMBS_UP tap, so newRating is null and the
     * method returns false.
     */
    fun didTapRatingButton(mediaItem: MediaItem ,ratingButton: MediaItemRating): Boolean {
        var newRating: MediaItemRating? = null
        when(ratingButton) {
            MediaItemRating.THUMBS_UP -> {
                services.analyticsService.track(TrackingKey.photoPreviewThumbsUp)
                // Tapping the rating the item already has clears it. The result is true only when a
                // rating ends up set.
                newRating = if (mediaItem.rating == MediaItemRating.THUMBS_UP)
                    null
                else
                    MediaItemRating.THUMBS_UP
            }
            MediaItemRating.THUMBS_DOWN -> {
                services.analyticsService.track(TrackingKey.photoPreviewThumbsDown)
                newRating = if (mediaItem.rating == MediaItemRating.THUMBS_DOWN)
                    null
                else
                    MediaItemRating.THUMBS_DOWN
            }
        }

        services.scope.launch {
            services.mediaItemDataSourceService.repository.updateMediaItemRating(setOf(mediaItem.id), newRating)
        }
        return newRating != null
    }

    /**
     * Restores one item by id and leaves the selection as it is.
     */
    fun recoverTapped(mediaItem: MediaItem) {
        services.analyticsService.track(TrackingKey.recoverPhotoInThumbnailsView)

        services.scope.launch {
            services.mediaItemDataSourceService.repository.restoreMediaItems(setOf(mediaItem.id))
        }
    }

    /**
     * Bulk restore. After the repository call returns, the restored ids are removed from the
     * selection on Main, and selection mode keeps its current value.
     */
    fun didTapRecover(itemIds: Set<String>) {
        services.analyticsService.track(TrackingKey.recoverPhotoInThumbnailsView)

        services.scope.launch {
            services.mediaItemDataSourceService.repository.restoreMediaItems(itemIds)

            val newSelectedItems = _selectedItems.value.filter {
               !itemIds.contains(it)
            }.toSet()

            withContext(Dispatchers.Main) {
                _selectedItems.value = newSelectedItems
            }
        }
    }

    /**
     * Leaving selection mode clears the selected ids. Entering it leaves the current set
     * unchanged.
     */
    fun toggleSelectionMode() {
        _isSelectionMode.value = !_isSelectionMode.value
        if (!_isSelectionMode.value) {
            _selectedItems.value = setOf()
        }
    }

    /**
     * Adds the id if it is absent and removes it if present, so calling this twice with the same
     * id returns the selection to where it started.
     */
    fun toggleItemSelection(itemId: String) {
        val current = _selectedItems.value
        _selectedItems.value = if (current.contains(itemId)) {
            current - itemId
        } else {
            current + itemId
        }
    }

    /**
     * Selects the ids of the items currently shown, meaning only those passing the current rating
     * filter, and turns selection mode on if it was off.
     */
    fun didTapSelectAll() {
        if (!_isSelectionMode.value) {
            _isSelectionMode.value = true
        }
        _selectedItems.value = items.value.map { it.id }.toSet()
    }

    fun updateSelectionFromDrag(itemIds: List<String>) {
        // A Set plus a List gives a union, so ids already selected stay selected and repeated ids
        // collapse. For example, {a} plus [a, b] gives {a, b}, so a drag never deselects anything.
        _selectedItems.value += itemIds
    }
}
