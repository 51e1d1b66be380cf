/*
 * Holds one stored image in memory: its collection, whether it came from the media store, its URI,
 * its creation time, an optional rating and, when soft-deleted, the deletion time.
 */
package com.fendaro.photographer.services.database

import android.net.Uri
import java.util.Date
import java.util.UUID

data class MediaItem(
    val id: String,
    val collectionId: String,
    val isMediaStoreItem: Boolean,
    val mediaStoreId: Long?,
    val imageUri: Uri,
    val timestampCreated: Date,
    var rating: MediaItemRating?,
    val timestampDeleted: Date?
) {
    companion object {
        /** Creates a new media item with a random id for the given [imageUri] */
        fun makeNew(
            collectionId: String, isMediaStoreItem: Boolean, imageUri: Uri
        ): MediaItem{
            // Starts with the current time and no media store id, rating or deletion time.
            return MediaItem(
                id = UUID.randomUUID().toString(),
                collectionId = collectionId,
                isMediaStoreItem = isMediaStoreItem,
                mediaStoreId = null,
                imageUri = imageUri,
                timestampCreated = Date(),
                rating = null,
                timestampDeleted = null,
            )
        }
    }
}
