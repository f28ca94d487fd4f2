/*
 * Stand-in for what the device gives: the MediaStore content provider (authority "media"),
 * its Files rows in an in-memory SQLite table. Built with the tests only.
 */
package com.vallenor.library.stubs

import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever.*
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.provider.MediaStore.Files.FileColumns
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import java.io.File

class MediaStoreProvider : ContentProvider() {
    private val db = SQLiteDatabase.create(null)

    override fun onCreate(): Boolean {
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _display_name, date_added, duration, _size, mime_type, media_type INTEGER, _data)")
        return true
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri = ContentUris.withAppendedId(uri, db.insertOrThrow("files", null, values))

    override fun query(uri: Uri, projection: Array<String>?, queryArgs: Bundle?, cancellationSignal: CancellationSignal?): Cursor {
        val args = queryArgs ?: Bundle.EMPTY
        val direction = if (args.getInt(ContentResolver.QUERY_ARG_SORT_DIRECTION) == ContentResolver.QUERY_SORT_DIRECTION_DESCENDING) " DESC" else ""
        val limit = if (args.containsKey(ContentResolver.QUERY_ARG_LIMIT))
            "${args.getInt(ContentResolver.QUERY_ARG_OFFSET)}, ${args.getInt(ContentResolver.QUERY_ARG_LIMIT)}" else null
        return select(uri, projection, args.getString(ContentResolver.QUERY_ARG_SQL_SELECTION),
            args.getStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS),
            args.getStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS)?.joinToString { it + direction }, limit)
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?) =
        select(uri, projection, selection, selectionArgs, sortOrder, null)

    /** A uri ending in a row id selects that row; an empty selection selects all. */
    private fun select(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, order: String?, limit: String?): Cursor {
        // Only a trailing numeric id narrows the rows; the rest of the path is ignored, so a uri
        // for Images, Video or Files sees every row, unlike MediaStore, where each collection
        // returns only its own media.
        val where = listOfNotNull(uri.lastPathSegment?.toLongOrNull()?.let { "_id = $it" }, selection?.ifEmpty { null }?.let { "($it)" })
        return db.query("files", projection, where.joinToString(" AND ").ifEmpty { null }, selectionArgs, null, null, order, limit)
    }

    private fun column(uri: Uri, name: String) = select(uri, arrayOf(name), null, null, null, null).use { if (it.moveToFirst()) it.getString(0) else null }

    override fun getType(uri: Uri) = column(uri, FileColumns.MIME_TYPE)

    /**
     * The mode is ignored and the file is always opened read-only, unlike MediaStore, which
     * honours a write mode.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(column(uri, FileColumns.DATA).orEmpty()), ParcelFileDescriptor.MODE_READ_ONLY)

    /**
     * Update and delete change nothing and return 0 here, while MediaStore applies them to its
     * rows.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0

    companion object {
        /** Adds a file as a Files row, as the media scanner would; an MP4 also gets a frame for Robolectric's decoder. */
        fun add(resolver: ContentResolver, file: File, mime: String?, dateAdded: Long): Uri =
            resolver.insert(MediaStore.Files.getContentUri("external"), ContentValues().apply {
                put(FileColumns.DISPLAY_NAME, file.name)
                put(FileColumns.DATE_ADDED, dateAdded)
                put(FileColumns.SIZE, file.length())
                put(FileColumns.MIME_TYPE, mime)
                put(FileColumns.DATA, file.path)
                put(FileColumns.MEDIA_TYPE, when (mime?.substringBefore('/')) {
                    "image" -> FileColumns.MEDIA_TYPE_IMAGE
                    "video" -> FileColumns.MEDIA_TYPE_VIDEO
                    else -> FileColumns.MEDIA_TYPE_NONE
                })
            })!!.also {
                if (mime == "video/mp4") {
                    listOf(METADATA_KEY_VIDEO_WIDTH, METADATA_KEY_VIDEO_HEIGHT, METADATA_KEY_DURATION).forEach { ShadowMediaMetadataRetriever.addMetadata(file.path, it, "0") }
                    ShadowMediaMetadataRetriever.addFrame(file.path, 0, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))
                }
            }
    }
}
