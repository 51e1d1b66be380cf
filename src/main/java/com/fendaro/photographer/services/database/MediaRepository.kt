package com.fendaro.photographer.services.database

import android.net.Uri
import androidx.room.withTransaction
import java.util.Date
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

/**
 * Repository for managing media items and collections using Room Database.
 */
class MediaRepository(
    private val database: AppDatabase
) {
    private val mediaItemCollectionDao = database.mediaItemCollectionDao()
    private val mediaItemDao = database.mediaItemDao()

    /**
     * Get all collections.
     */
    suspend fun getAllCollections(): List<MediaItemCollection> {
        return mediaItemCollectionDao.getAllCollections().map { entity ->
            MediaItemCollection(
                id = entity.id,
                itemCount = entity.itemCount,
                thumbnailUri = Uri.parse(entity.thumbnailUri),
                timestampCreated = entity.timestampCreated,
                timestampDeleted = entity.timestampDeleted,
            )
        }
    }

    /**
     * Get all active collections.
     */
    suspend fun getAllActiveCollections(): List<MediaItemCollection> {
        return mediaItemCollectionDao.getAllActiveCollections().map { entity ->
            MediaItemCollection(
                id = entity.id,
                itemCount = entity.itemCount,
                thumbnailUri = Uri.parse(entity.thumbnailUri),
                timestampCreated = entity.timestampCreated,
                timestampDeleted = entity.timestampDeleted
            )
        }
    }

    suspend fun observeAllActiveCollections(): Flow<List<MediaItemCollection>> {
        return mediaItemCollectionDao.observeAllActiveCollections().map { entities ->
            entities.map { entity ->
                MediaItemCollection(
                    id = entity.id,
                    itemCount = entity.itemCount,
                    thumbnailUri = Uri.parse(entity.thumbnailUri),
                    timestampCreated = entity.timestampCreated,
                    timestampDeleted = entity.timestampDeleted
                )
            }
        }
    }

    /**
     * Get all items in a collection.
     */
    suspend fun getItemsForCollection(collectionId: String): List<MediaItem> {
        // "All Photos" and "Recently Deleted" are reserved ids that route to whole-library
        // queries, so a stored collection with either id can never be listed through this method.
        return when (collectionId) {
            MediaItemCollection.ALL_PHOTOS_ID -> mediaItemDao.getAllItems().map { entityToMediaItem(it) }
            MediaItemCollection.RECENTLY_DELETED_ID -> mediaItemDao.getSoftDeletedItems().map { entityToMediaItem(it) }
            else -> mediaItemDao.getItemsForCollection(collectionId).map { entityToMediaItem(it) }
        }
    }

    /**
     * The same entity-to-model mapping applies to whichever query the id selects.
     */
    fun observeItemsForCollection(collectionId: String): Flow<List<MediaItem>> {
        return when (collectionId) {
            MediaItemCollection.ALL_PHOTOS_ID -> mediaItemDao.observeAllItems()
            MediaItemCollection.RECENTLY_DELETED_ID -> mediaItemDao.observeSoftDeletedItems()
            else -> mediaItemDao.observeItemsForCollection(collectionId)
        }.map { entities -> entities.map { entityToMediaItem(it) } }
    }

    /**
     * Converts a MediaItemEntity to a MediaItem.
     */
    private fun entityToMediaItem(entity: MediaItemEntity): MediaItem {
        return MediaItem(
            id = entity.id,
            collectionId = entity.collectionId,
            isMediaStoreItem = entity.isMediaStoreItem,
            mediaStoreId = entity.mediaStoreId,
            imageUri = Uri.parse(entity.imageUri),
            timestampCreated = entity.timestampCreated,
            rating = entity.rating?.let { MediaItemRating.valueOf(it) },
            timestampDeleted = entity.timestampDeleted
        )
    }
    /**
     * Add a collection to the database.
     */
    suspend fun addCollection(collection: MediaItemCollection) {
        mediaItemCollectionDao.insertCollection(
            MediaItemCollectionEntity(
                id = collection.id,
                itemCount = collection.itemCount,
                thumbnailUri = collection.thumbnailUri.toString(),
                timestampCreated = collection.timestampCreated,
                timestampDeleted = collection.timestampDeleted
            )
        )
    }

    /**
     * Deletes a collection and its items from the database.
     */
    suspend fun deleteCollection(collectionId: String) {
        // Items and their collection are removed in one transaction, so no reader sees one without
        // the other.
        database.withTransaction {
            // If the collection row is missing, nothing is deleted, including items that still
            // carry this collectionId.
            mediaItemCollectionDao.getCollectionById(collectionId) ?: return@withTransaction
            mediaItemDao.deleteItemsInCollection(collectionId)
            mediaItemCollectionDao.deleteCollection(collectionId)
        }
    }

    /**
     * Soft deletes the specified collections in the database.
     */
    suspend fun softDeleteCollections(ids: Set<String>) {
        // All ids in the set share the single Date() taken here.
        mediaItemCollectionDao.softDeleteCollections(ids, Date())
    }

    /**
     * Restores the specified collections in the database.
     */
    suspend fun restoreCollections(ids: Set<String>) {
        mediaItemCollectionDao.restoreCollections(ids)
    }

    // Media Items

    /**
     * Adds a media item to the database.
     */
    suspend fun addNewMediaItem(mediaItem: MediaItem) {
        // Collection creation or restore, the item insert and the count update commit together or
        // not at all.
        database.withTransaction {
            // First, get or create the collection
            val existingCollection = mediaItemCollectionDao.getCollectionById(mediaItem.collectionId)
            // A first item with a new collectionId creates its collection, with the item's
            // timestampCreated as the collection's creation time.
            if (existingCollection == null) {
                // Collection doesn't exist, create it
                val newCollection =
                    MediaItemCollection.makeEmpty()
                        .copy(id = mediaItem.collectionId, timestampCreated = mediaItem.timestampCreated,
                            )
                mediaItemCollectionDao.insertCollection(
                    MediaItemCollectionEntity(
                        id = newCollection.id,
                        itemCount = newCollection.itemCount,
                        thumbnailUri = newCollection.thumbnailUri.toString(),
                        timestampCreated = newCollection.timestampCreated,
                        timestampDeleted = newCollection.timestampDeleted
                    )
                )
            } else if (mediaItem.timestampDeleted == null && existingCollection.timestampDeleted != null) {
                // Adding an undeleted item to soft deleted collection means
                // it should be no longer soft deleted
                mediaItemCollectionDao.restoreCollections(setOf(existingCollection.id))
            }

            // Then, add the media item
            val insertedRowId = mediaItemDao.insertMediaItem(
                MediaItemEntity(
                    id = mediaItem.id,
                    collectionId = mediaItem.collectionId,
                    isMediaStoreItem = mediaItem.isMediaStoreItem,
                    mediaStoreId = mediaItem.mediaStoreId,
                    imageUri = mediaItem.imageUri.toString(),
                    timestampCreated = mediaItem.timestampCreated,
                    rating = mediaItem.rating?.name,
                    timestampDeleted = mediaItem.timestampDeleted
                )
            )

            // Don't update the collection count if the media item was already added
            // to the collection
            if (insertedRowId == -1L) {
                // A row id of -1 is taken to mean the item was already stored. Returning here
                // leaves the item count and thumbnail as they were, so adding the same item twice
                // never counts it twice. A collection created or restored above still commits.
                return@withTransaction
            }

            // Increase the item count of the collection
            mediaItemCollectionDao.increaseItemCount(mediaItem.collectionId, 1)

            // Update the thumbnail URI of the collection
            mediaItemCollectionDao.updateThumbnailUri(mediaItem.collectionId, mediaItem.imageUri.toString())
        }
    }

    /**
     * Hard deletes media items from the database.
     */
    suspend fun hardDeleteMediaItems(ids: Set<String>) {
        database.withTransaction {
            // Get collection IDs before deleting the media items
            val collectionIds = mediaItemDao.getCollectionIdsForMediaItems(ids).toSet()

            // The collection ids must be read before this delete, because once the rows are gone
            // the lookup can no longer find which collections they belonged to.
            mediaItemDao.deleteMediaItems(ids)

            // Update item counts for affected collections
            for (collectionId in collectionIds) {
                // Get the item count of the collection
                val itemCount = mediaItemDao.getItemCountForCollection(collectionId)
                // If the item count is 0, delete the collection
                if (itemCount == 0) {
                    // This branch uses getItemCountForCollection, not the
                    // getActiveItemCountForCollection that updateItemCountsForCollections uses. A
                    // collection is removed outright only when that count is 0.
                    mediaItemCollectionDao.deleteCollection(collectionId)
                } else {
                    // Update the item count from the active items, soft deleting the collection
                    // when only deleted ones are left
                    updateItemCountsForCollections(setOf(collectionId))
                }
            }

            // This runs after the deletes, so collections removed above are in the set too and
            // their thumbnail update finds no row.
            updateThumbnailsForCollections(collectionIds)
        }
    }

    /**
     * Get all items in a collection with a specified rating.
     */
    fun observeItemsWithMatchingRating(collectionId: String, rating: MediaItemRating?): Flow<List<MediaItem>> {
        // A null rating selects items with no rating, not items of any rating. "Recently Deleted"
        // yields one empty list and never emits again.
        return when (collectionId) {
            MediaItemCollection.ALL_PHOTOS_ID -> {
                if (rating != null) {
                    mediaItemDao.observeAllItemsWithRating(rating.name)
                } else {
                    mediaItemDao.observeAllItemsWithNoRating()
                }
            }
            MediaItemCollection.RECENTLY_DELETED_ID -> {
                // No items are returned for the recently deleted collection
                flowOf(emptyList())
            }
            else -> {
                if (rating != null) {
                    mediaItemDao.observeItemsForCollectionWithRating(collectionId, rating.name)
                } else {
                    mediaItemDao.observeItemsForCollectionWithNoRating(collectionId)
                }
            }
        }.map { entities -> entities.map { entityToMediaItem(it) } }
    }

    /**
     * Update the rating of a set of items.
     */
    suspend fun updateMediaItemRating(ids: Set<String>, rating: MediaItemRating?) {
        mediaItemDao.updateMediaItemRating(ids, rating?.name)
    }

    /**
     * Soft delete a set of items.
     */
    suspend fun softDeleteMediaItems(ids: Set<String>) {
        // Soft-deleted items stay in their collection. The counts are recomputed from active items
        // rather than decremented.
        database.withTransaction {
            // Get collection IDs before making updates
            val collectionIds = mediaItemDao.getCollectionIdsForMediaItems(ids).toSet()

            // Soft delete the media items
            mediaItemDao.softDeleteMediaItems(ids, Date())

            // Update item counts for affected collections
            updateItemCountsForCollections(collectionIds)

            // Update thumbnails for affected collections
            updateThumbnailsForCollections(collectionIds)
        }
    }

    /**
     * Restore a set of items.
     */
    suspend fun restoreMediaItems(ids: Set<String>) {
        database.withTransaction {
            // Get collection IDs before making updates
            val collectionIds = mediaItemDao.getCollectionIdsForMediaItems(ids).toSet()

            // Restore the media items
            mediaItemDao.restoreMediaItems(ids)

            // Update item counts for affected collections
            updateItemCountsForCollections(collectionIds)

            // Update thumbnails for affected collections
            updateThumbnailsForCollections(collectionIds)
        }
    }

    /**
     * Update the item count and timestamp deleted for a set of collections.
     */
    suspend fun updateItemCountsForCollections(collectionIds: Set<String>) {
        // This method opens no transaction itself. When called outside softDeleteMediaItems or
        // restoreMediaItems, each step commits on its own.
        for (collectionId in collectionIds) {
            // Get current active item count for this collection
            val activeItemCount = mediaItemDao.getActiveItemCountForCollection(collectionId)
            // The count is written even when no collection row exists for this id.
            mediaItemCollectionDao.setItemCount(collectionId, activeItemCount)

            // Get current collection to check its timestamp deleted
            val collection = mediaItemCollectionDao.getCollectionById(collectionId)

            if (collection != null) {
                // Example: a collection that had 3 active items and has all 3 soft-deleted gets
                // count 0 and is soft-deleted below. Restoring one item gives count 1 and clears
                // timestampDeleted.
                val hasActiveItems = activeItemCount > 0

                // If collection was soft deleted but now has active items, restore it
                if (collection.timestampDeleted != null && hasActiveItems) {
                    mediaItemCollectionDao.restoreCollections(setOf(collectionId))
                }
                // If collection is not deleted but has no active items, soft delete it
                else if (collection.timestampDeleted == null && !hasActiveItems) {
                    // One new Date() is taken per collection here, so collections emptied in one
                    // call can get slightly different deletion times.
                    mediaItemCollectionDao.softDeleteCollections(setOf(collectionId), Date())
                }
            }
        }
    }

    /**
     * Update the thumbnail URI for a set of collections.
     */
    private suspend fun updateThumbnailsForCollections(collectionIds: Set<String>) {
        for (collectionId in collectionIds) {
            // Get the most recent item in the Collection
            val mostRecentItem = getMostRecentItemInCollection(collectionId)
            // Update the thumbnail URI of the collection
            mediaItemCollectionDao.updateThumbnailUri(collectionId, mostRecentItem?.imageUri?.toString().orEmpty())
        }
    }

    /**
     * Observe the most recent active MediaItem, regardless of collection
     */
    suspend fun observeMostRecentActiveMediaItem(): Flow<MediaItem?> {
        return mediaItemDao.observeMostRecentActiveMediaItem()
            .map { it?.let { entityToMediaItem(it) } }
    }

    /**
     * Returns the most recent active MediaItem in the specified MediaItemCollection
     */
    suspend fun getMostRecentItemInCollection(collectionId: String): MediaItem? {
        return mediaItemDao.getMostRecentItemInCollection(collectionId)?.let { entityToMediaItem(it) }
    }
}
