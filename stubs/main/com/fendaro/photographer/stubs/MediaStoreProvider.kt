// Stand-in for Android's media provider (MediaStore, authority "media"): Robolectric has none, so
// what is written to MediaStore would be dropped. Each insert becomes an item with its own id
// (content://media/<volume>/images/media/<id>), keeping its ContentValues (DISPLAY_NAME,
// RELATIVE_PATH, MIME_TYPE, ...); its bytes live in a file under filesDir, written and read back
// through the same Uri (openOutputStream / openInputStream). query, update and delete work on an
// item Uri or on a whole collection (selection: "column = ?" clauses joined by AND); applyBatch is
// ContentProvider's own, running each ContentProviderOperation (deletes) against these.
// Registered with Robolectric by MediaStoreRegistration (test / start side), as Android provides it.
package com.fendaro.photographer.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.BaseColumns
import android.provider.MediaStore
import java.io.File
import java.io.FileNotFoundException

class MediaStoreProvider : ContentProvider() {

    private class Item(val id: Long, val collection: Uri, val values: ContentValues, val file: File)

    private val items = LinkedHashMap<Long, Item>()
    private var lastId = 0L
    private lateinit var directory: File

    override fun onCreate(): Boolean {
        directory = File(checkNotNull(context).filesDir, "media-store").apply { mkdirs() }
        return true
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val item = synchronized(items) {
            val id = ++lastId
            Item(id, uri, ContentValues(values ?: ContentValues()), File(directory, id.toString()))
                .also { items[id] = it }
        }
        item.file.createNewFile()
        return ContentUris.withAppendedId(uri, item.id)
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? {
        val item = itemAt(uri) ?: throw FileNotFoundException("No media item for $uri")
        return ParcelFileDescriptor.open(item.file, ParcelFileDescriptor.parseMode(mode))
    }

    override fun getType(uri: Uri): String? {
        return itemAt(uri)?.values?.getAsString(MediaStore.MediaColumns.MIME_TYPE)
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor? {
        val columns = projection ?: arrayOf(
            BaseColumns._ID,
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.RELATIVE_PATH,
            MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.MediaColumns.SIZE,
        )
        val cursor = MatrixCursor(columns)
        for (item in itemsFor(uri, selection, selectionArgs)) {
            cursor.addRow(columns.map { item.valueOf(it) })
        }
        return cursor
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        val matching = itemsFor(uri, selection, selectionArgs)
        if (values != null) matching.forEach { it.values.putAll(values) }
        return matching.size
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val matching = itemsFor(uri, selection, selectionArgs)
        synchronized(items) { matching.forEach { items.remove(it.id) } }
        matching.forEach { it.file.delete() }
        return matching.size
    }

    /** The item of an item Uri (…/<id>). */
    private fun itemAt(uri: Uri): Item? {
        val id = uri.lastPathSegment?.toLongOrNull() ?: return null
        return synchronized(items) { items[id] }
    }

    /** The item of an item Uri, or the items inserted into a collection Uri; those the selection matches. */
    private fun itemsFor(uri: Uri, selection: String?, selectionArgs: Array<out String>?): List<Item> {
        val candidates = if (uri.lastPathSegment?.toLongOrNull() != null) {
            listOfNotNull(itemAt(uri))
        } else {
            synchronized(items) { items.values.filter { it.collection == uri } }
        }
        return candidates.filter { it.matches(selection, selectionArgs) }
    }

    private fun Item.matches(selection: String?, selectionArgs: Array<out String>?): Boolean {
        if (selection.isNullOrBlank()) return true
        return selection.split(Regex("\\s+AND\\s+", RegexOption.IGNORE_CASE)).withIndex().all { (index, clause) ->
            require(clause.substringAfter("=", "").trim() == "?") { "Unsupported selection: $selection" }
            valueOf(clause.substringBefore("=").trim())?.toString() == selectionArgs?.getOrNull(index)
        }
    }

    private fun Item.valueOf(column: String): Any? = when (column) {
        BaseColumns._ID -> id
        MediaStore.MediaColumns.SIZE -> file.length()
        else -> values.get(column)
    }
}
