/*
 * Reads and changes rows of media_items for Room. The one-shot suspend queries serve single
 * operations, while the Flow queries emit again whenever the table changes, which feeds views that
 * update themselves. Items are soft-deleted by setting timestampDeleted and restored by clearing
 * it, while deleteMediaItems and deleteItemsInCollection remove rows for good. Ratings are stored
 * as strings, and most listings hide soft-deleted rows and sort newest first.
 */
package com.fendaro.photographer.services.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow
import java.util.Date

@Dao
interface MediaItemDao {
    /**
     * Replaces any existing row with the same id instead of failing, and returns the SQLite row id
     * of the written row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMediaItem(mediaItem: MediaItemEntity): Long

    @Query("SELECT * FROM media_items")
    suspend fun getAllItems(): List<MediaItemEntity>

    @Query("SELECT * FROM media_items WHERE collectionId = :collectionId")
    suspend fun getItemsForCollection(collectionId: String): List<MediaItemEntity>

    /**
     * Returns null when the table is empty or every item is soft-deleted.
     */
    @Query("SELECT * FROM media_items WHERE timestampDeleted IS NULL ORDER BY timestampCreated DESC LIMIT 1")
    suspend fun getMostRecentActiveMediaItem(): MediaItemEntity?

    @Query("SELECT * FROM media_items WHERE timestampDeleted IS NULL AND collectionId = :collectionId ORDER BY timestampCreated DESC LIMIT 1")
    suspend fun getMostRecentItemInCollection(collectionId: String): MediaItemEntity?

    @Query("SELECT COUNT(*) FROM media_items WHERE collectionId = :collectionId")
    suspend fun getItemCountForCollection(collectionId: String): Int

    /**
     * Unlike getItemCountForCollection, leaves soft-deleted items out of the count.
     */
    @Query("SELECT COUNT(*) FROM media_items WHERE timestampDeleted IS NULL AND collectionId = :collectionId")
    suspend fun getActiveItemCountForCollection(collectionId: String): Int

    /**
     * Returns how many rows were removed; ids that match no row are ignored.
     */
    @Query("DELETE FROM media_items WHERE id IN (:ids)")
    suspend fun deleteMediaItems(ids: Set<String>): Int

    @Query("DELETE FROM media_items WHERE collectionId = :collectionId")
    suspend fun deleteItemsInCollection(collectionId: String): Int

    /**
     * Returns one entry per matched item, so a collection that holds several of the ids appears
     * several times.
     */
    @Query("SELECT collectionId FROM media_items WHERE id IN (:ids)")
    suspend fun getCollectionIdsForMediaItems(ids: Set<String>): List<String>

    // Soft delete and restore, using timestampDeleted
    @Query("SELECT * FROM media_items WHERE timestampDeleted IS NOT NULL")
    fun getSoftDeletedItems(): List<MediaItemEntity>

    /**
     * Sets the same deletion time on every given item; restoreMediaItems undoes this by setting
     * the column back to NULL.
     */
    @Query("UPDATE media_items SET timestampDeleted = :timestamp WHERE id IN (:ids)")
    suspend fun softDeleteMediaItems(ids: Set<String>, timestamp: Date)

    @Query("UPDATE media_items SET timestampDeleted = NULL WHERE id IN (:ids)")
    suspend fun restoreMediaItems(ids: Set<String>)

    // Update rating
    @Query("UPDATE media_items SET rating = :rating WHERE id IN (:ids)")
    suspend fun updateMediaItemRating(ids: Set<String>, rating: String?)

    // Flow queries for reactive UI updates
    @Query("SELECT * FROM media_items WHERE timestampDeleted IS NULL ORDER BY timestampCreated DESC")
    fun observeAllItems(): Flow<List<MediaItemEntity>>

    @Query("SELECT * FROM media_items WHERE collectionId = :collectionId AND timestampDeleted IS NULL ORDER BY timestampCreated DESC")
    fun observeItemsForCollection(collectionId: String): Flow<List<MediaItemEntity>>

    /**
     * Lists the recently deleted items, the most recently deleted first.
     */
    @Query("SELECT * FROM media_items WHERE timestampDeleted IS NOT NULL ORDER BY timestampDeleted DESC")
    fun observeSoftDeletedItems(): Flow<List<MediaItemEntity>>

    /**
     * Emits null whenever no active item exists.
     */
    @Query("SELECT * FROM media_items WHERE timestampDeleted IS NULL ORDER BY timestampCreated DESC LIMIT 1")
    fun observeMostRecentActiveMediaItem(): Flow<MediaItemEntity?>


    // Rating Flow queries
    @Query("SELECT * FROM media_items WHERE timestampDeleted IS NULL AND rating IS :rating ORDER BY timestampCreated DESC")
    fun observeAllItemsWithRating(rating: String): Flow<List<MediaItemEntity>>

    /**
     * The rating queries take a non-null rating string, so unrated items need these separate IS
     * NULL variants.
     */
    @Query("SELECT * FROM media_items WHERE timestampDeleted IS NULL AND rating IS NULL ORDER BY timestampCreated DESC")
    fun observeAllItemsWithNoRating(): Flow<List<MediaItemEntity>>

    @Query("SELECT * FROM media_items WHERE collectionId = :collectionId AND timestampDeleted IS NULL AND rating IS :rating ORDER BY timestampCreated DESC")
    fun observeItemsForCollectionWithRating(collectionId: String, rating: String): Flow<List<MediaItemEntity>>

    @Query("SELECT * FROM media_items WHERE collectionId = :collectionId AND timestampDeleted IS NULL AND rating IS NULL ORDER BY timestampCreated DESC")
    fun observeItemsForCollectionWithNoRating(collectionId: String): Flow<List<MediaItemEntity>>
}
