/*
 * Room row for one collection, keyed by its string id; the thumbnail is stored as a URI string and
 * Converters store the dates.
 */
package com.fendaro.photographer.services.database

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

@Entity(tableName = "media_item_collections")
data class MediaItemCollectionEntity(
    @PrimaryKey val id: String,
    val itemCount: Int,
    val thumbnailUri: String?,
    val timestampCreated: Date,
    val timestampDeleted: Date?
)
