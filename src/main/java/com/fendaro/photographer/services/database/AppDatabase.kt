/*
 * Defines the Room database that holds media items and collections, and builds it. Callers get a
 * database object from makeInstance and reach the tables through the two DAO accessors. Converters
 * lets Room store the Date and Uri fields.
 */
package com.fendaro.photographer.services.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

@Database(
    entities = [
        MediaItemEntity::class,
        MediaItemCollectionEntity::class
    ],
    version = 1,
    exportSchema = false
)
@TypeConverters(Converters::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun mediaItemDao(): MediaItemDao
    abstract fun mediaItemCollectionDao(): MediaItemCollectionDao

    companion object {
        private var instance: AppDatabase? = null

        /**
         * Builds a new database object on every call through buildDatabase; it neither reads nor
         * sets instance.
         */
        fun makeInstance(context: Context): AppDatabase {
            return AppDatabase.buildDatabase(context)
        }

        private fun getInstance(context: Context): AppDatabase {
            return instance ?: synchronized(this) {
                instance ?: buildDatabase(context).also { instance = it }
            }
        }

        private fun buildDatabase(context: Context): AppDatabase {
            return Room.databaseBuilder(
                context.applicationContext,
                AppDatabase::class.java,
                "app_database"
            ).build()
        }
    }
}
