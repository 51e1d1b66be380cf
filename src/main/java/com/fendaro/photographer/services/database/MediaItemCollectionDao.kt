/*
 * Reads and changes rows of media_item_collections for Room. Collections are soft-deleted by
 * setting timestampDeleted and restored by clearing it. The active queries and the flow keep only
 * rows where timestampDeleted IS NULL, while deleteCollection removes the row outright.
 */
package com.fendaro.photographer.services.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow
import java.util.Date

@Dao
interface MediaItemCollectionDao {
    /**
     * Includes soft-deleted collections, newest first.
     */
    @Query("SELECT * FROM media_item_collections ORDER BY timestampCreated DESC")
    suspend fun getAllCollections(): List<MediaItemCollectionEntity>

    @Query("SELECT * FROM media_item_collections WHERE timestampDeleted IS NULL ORDER BY timestampCreated DESC")
    suspend fun getAllActiveCollections(): List<MediaItemCollectionEntity>

    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM media_item_collections WHERE id = :collectionId")
    suspend fun getCollectionById(collectionId: String): MediaItemCollectionEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertCollection(collection: MediaItemCollectionEntity)

    /**
     * Returns the number of rows removed, which is 0 when the id is unknown; this query touches
     * only the collection table.
     */
    @Query("DELETE FROM media_item_collections WHERE id = :collectionId")
    suspend fun deleteCollection(collectionId: String): Int

    /**
     * Adds change to the stored count, so a negative change lowers it: itemCount 5 with change -2
     * becomes 3. No lower bound is applied.
     */
    @Query("UPDATE media_item_collections SET itemCount = itemCount + :change WHERE id = :collectionId")
    suspend fun increaseItemCount(collectionId: String, change: Int)

    @Query("UPDATE media_item_collections SET itemCount = :count WHERE id = :collectionId")
    suspend fun setItemCount(collectionId: String, count: Int)

    @Query("UPDATE media_item_collections SET thumbnailUri = :thumbnailUri WHERE id = :collectionId")
    suspend fun updateThumbnailUri(collectionId: String, thumbnailUri: String)

    // Soft delete and restore, using timestampDeleted
    @Query("UPDATE media_item_collections SET timestampDeleted = :timestamp WHERE id IN (:ids)")
    suspend fun softDeleteCollections(ids: Set<String>, timestamp: Date)

    @Query("UPDATE media_item_collections SET timestampDeleted = NULL WHERE id IN (:ids)")
    suspend fun restoreCollections(ids: Set<String>)

    // Flow queries for reactive UI updates
    @Query("SELECT * FROM media_item_collections WHERE timestampDeleted IS NULL ORDER BY timestampCreated DESC")
    fun observeAllActiveCollections(): Flow<List<MediaItemCollectionEntity>>
}
