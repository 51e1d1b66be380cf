/*
 * Room row for one media item in the media_items table, keyed by id, tied to a collection and
 * optionally to a MediaStore id.
 */
package com.fendaro.photographer.services.database

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

@Entity(tableName = "media_items")
data class MediaItemEntity(
    @PrimaryKey val id: String,
    val collectionId: String,
    val isMediaStoreItem: Boolean,
    val mediaStoreId: Long?,
    val imageUri: String,
    val timestampCreated: Date,
    val rating: String?,
    val timestampDeleted: Date?
)
