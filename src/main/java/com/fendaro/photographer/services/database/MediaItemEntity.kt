package com.fendaro.photographer.services.database

import java.util.Date

/**
 * Data class, so equality, hashCode and copy cover every field, including both nullable ones.
 */
data class MediaItemEntity(
    val id: String,
    val collectionId: String,
    val isMediaStoreItem: Boolean,
    val mediaStoreId: Long?,
    val imageUri: String,
    val timestampCreated: Date,
    val rating: String?,
    val timestampDeleted: Date?
)
