package com.fendaro.photographer.services.database

import android.net.Uri
import java.util.Date
import java.util.UUID

/**
 * itemCount is a stored counter kept beside the items, not computed from them.
 */
data class MediaItemCollection(
    val id: String,
    val itemCount: Int,
    val thumbnailUri: Uri?,
    val timestampCreated: Date,
    val timestampDeleted: Date?
) {
    /** True if this collection represents all photos */
    val isAllPhotos: Boolean = (id == ALL_PHOTOS_ID)
    /** True if this collection represents the recently deleted items */
    val isRecentlyDeleted: Boolean = (id == RECENTLY_DELETED_ID)

    /**
     * copy() runs the constructor, so isAllPhotos and isRecentlyDeleted are recomputed from the
     * new id.
     */
    companion object {
        // All user-made collections should have a random UUID as an ID
        // The following values are reserved IDs
        const val ALL_PHOTOS_ID = "All Photos"
        // The reserved ids contain spaces, which a UUID string never does, so they cannot collide
        // with user-made ids.
        const val RECENTLY_DELETED_ID = "Recently Deleted"

        /**
         * Create an empty [MediaItemCollection] with a random id
         */
        fun makeEmpty(): MediaItemCollection {
            // makeAllPhotos reuses this, so its itemCount starts at 0 and its timestampCreated is
            // the call time.
            return MediaItemCollection(
                id = UUID.randomUUID().toString(),
                itemCount = 0,
                thumbnailUri = null,
                timestampCreated = Date(),
                timestampDeleted = null
            )
        }

        /**
         * Creates a new collection with the ALL_PHOTOS_ID
         *
         * @see MediaItemCollection.isAllPhotos
         */
        fun makeAllPhotos() = makeEmpty().copy(id = ALL_PHOTOS_ID)
    }
}
