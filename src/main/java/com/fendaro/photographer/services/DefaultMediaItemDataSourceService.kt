/*
 * Adds, soft deletes and hard deletes media items through a MediaRepository and publishes the
 * newest active item as a StateFlow for the gallery thumbnail. Construction starts two coroutines
 * in the given scope: one mirrors the repository's most-recent-item flow into that state, and the
 * other runs housekeeping after three seconds. Soft deletes show an undo message whose action
 * restores the same ids. Hard deletes remove database rows first, then the media store entries in
 * one batch.
 */
package com.fendaro.photographer.services

import android.content.ContentProviderOperation
import android.content.Context
import android.net.Uri
import android.provider.MediaStore

import com.fendaro.photographer.services.database.AppDatabase
import com.fendaro.photographer.services.database.MediaItem
import com.fendaro.photographer.services.database.MediaItemCollection
import com.fendaro.photographer.services.database.MediaRepository
import com.fendaro.photographer.services.extensions.daysPassedSince
import com.fendaro.photographer.services.models.Configurations

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import timber.log.Timber

/*
This service provides the ability to add/delete media items in the database, keeps the
gallery thumbnail up to date and performs housekeeping on start.
*/
class DefaultMediaItemDataSourceService(
    private val context: Context,
    private val scope: CoroutineScope,
    private val configurations: Configurations,
    private val userMessageService: DefaultUserMessageService,
    private val userPreferenceService: DefaultUserPreferenceService
) {

    private val database = AppDatabase.makeInstance(context)
    val repository = MediaRepository(database)

    /**
     * Holds null until the repository first emits; only the collector started in init writes it.
     */
    private val _galleryThumbnailMediaItem: MutableStateFlow<MediaItem?> = MutableStateFlow(null)
    val galleryThumbnailMediaItem: StateFlow<MediaItem?> = _galleryThumbnailMediaItem.asStateFlow()

    init {

        scope.launch {
            // Each emission overwrites the thumbnail state, and this collection runs for as long
            // as the given scope is active.
            repository.observeMostRecentActiveMediaItem().collectLatest { mediaItem ->
                _galleryThumbnailMediaItem.value = mediaItem
            }
        }

        scope.launch {

            // Housekeeping starts three seconds after construction, in its own coroutine, so the
            // constructor does not wait for it.
            delay(3000)

            /// Housekeeping

            // Let's do some house keeping focusing on the "Recently Deleted" collection which
            // we want to hard-delete any items older than 7 days as a rule:

            val mediaItemsPendingDelete = repository.getItemsForCollection(MediaItemCollection.RECENTLY_DELETED_ID).filter { mediaItem ->
                (mediaItem.timestampDeleted?.daysPassedSince ?: 0) > 7
            }.toSet()

            // The filter keeps items whose deletion was more than seven days ago. Eight days is
            // removed and exactly seven is kept. A null timestampDeleted counts as zero days, so
            // such items stay.
            if (mediaItemsPendingDelete.isNotEmpty()) {
                Timber.i("Housekeeping: Hard deleting ${mediaItemsPendingDelete.size} item(s) from Recently Deleted")
                hardDeleteMediaItems(mediaItemsPendingDelete)
            } else Timber.i("Housekeeping: Nothing to delete")

            // Let's also perform a one-time update restoring soft deleted collections:

            val mostRecentAppVersionUsed = userPreferenceService.mostRecentAppVersionUsed.value
            // All four conditions must hold: the most recent version is at least 9 (null counts as
            // 0), no previous version is recorded, this is not the first app use, and it is the
            // first use of this version.
            if ((mostRecentAppVersionUsed ?: 0) >= 9 && userPreferenceService.previousAppVersionUsed.value == null && !configurations.isFirstTimeUsingApp && configurations.isFirstTimeUsingThisAppVersion) {
                Timber.i("Housekeeping: Performing one time bugfix (restoring soft deleted collections)")
                val mediaItemCollections = repository.getAllCollections()
                // Item counts are recomputed for every collection id at once.
                repository.updateItemCountsForCollections(mediaItemCollections.map { it.id }.toSet())
            }

        }

    }

    /**
     * Returns the items built here, not values read back from the repository. They are added one
     * after another, in input order.
     */
    suspend fun addAsNewMediaItems(uris: List<Uri>, collection: MediaItemCollection): List<MediaItem> {
        val newMediaItems = uris.map { MediaItem.makeNew(collection.id, false, it) }
        newMediaItems.map {
            repository.addNewMediaItem(it)
        }

        return newMediaItems
    }

    fun softDeleteMediaItems(items: Set<MediaItem>) {
        softDeleteMediaItemIds(items.map { it.id }.toSet())
    }

    /**
     * The message is shown before the delete is launched. Its Undo action restores exactly this id
     * set.
     */
    fun softDeleteMediaItemIds(itemIds: Set<String>) {
        val userMessage = UserMessage(
            actions = listOf(DisplayableAction("Undo", action = { scope.launch { repository.restoreMediaItems(itemIds) } })),
            dismissStrategy = DismissStrategy.Auto(afterSeconds = 3),
            text = "Moving to Recently Deleted.",
            id = "photoDeleteMsg"
        )
        userMessageService.show(userMessage)
        // Runs asynchronously, so this method returns before the repository is updated.
        scope.launch {
            repository.softDeleteMediaItems(itemIds)
        }
    }

    /**
     * Runs on the IO dispatcher. Database rows are removed before the media store call, so a
     * failed batch is only logged and the rows stay deleted.
     */
    suspend fun hardDeleteMediaItems(items: Set<MediaItem>) = withContext(Dispatchers.IO) {
        repository.hardDeleteMediaItems(items.map { it.id }.toSet())
        val operations = ArrayList<ContentProviderOperation>()
        // Each item contributes one delete operation for its imageUri.
        items.map { operations.add(ContentProviderOperation.newDelete(it.imageUri).build()) }
        try {
            val result = context.contentResolver.applyBatch(MediaStore.AUTHORITY, operations)
            Timber.i("Media item data source service: Successfully deleted ${result.size} items from the media store and DB.")
        } catch (e: java.lang.Exception) {
            Timber.e(e, "Media item data source service: Failed to delete media items from the media store.")
        }
    }

}
