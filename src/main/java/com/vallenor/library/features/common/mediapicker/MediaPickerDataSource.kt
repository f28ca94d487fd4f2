/*
 * Supplies pages of picker entries to an Android Paging positional source by querying the shared
 * MediaStore files table for JPEG, GIF and MP4 items, newest first. Both load callbacks go through
 * getMedia. It picks an API-specific query and asks for one row beyond the page to learn whether
 * more exist. It then builds a thumbnail for each row and drops rows that yield none. The first
 * page may be led by a camera entry, and the more-content flag lives in the companion object, so
 * loadInitial must run before loadRange and every instance shares that flag.
 */
package com.vallenor.library.features.common.mediapicker

import android.app.Application
import android.content.ContentResolver
import android.content.ContentUris
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.BaseColumns
import android.provider.MediaStore
import android.util.Size
import androidx.annotation.RequiresApi
import androidx.paging.PositionalDataSource
import com.vallenor.library.features.common.mediapicker.MediaItem.MediaType
import com.vallenor.library.util.DeviceUtil
import com.vallenor.library.util.FileUtils
import com.vallenor.library.util.PermissionsUtils

class MediaPickerDataSource(
    private val application: Application,
    private val contentResolver: ContentResolver,
    private val options: MediaPickerActivity.MediaPickerOptions
) :
    PositionalDataSource<MediaItem>() {

    /**
     * Returns the page's items plus whether the cursor held more rows than requested. Rows with no
     * MIME type, an unlisted MIME type or no thumbnail are skipped, so the list can be shorter
     * than requestedLoadSize even when hasMore is true.
     */
    private fun getMedia(requestedLoadSize: Int, requestedStartPosition: Int): Pair<List<MediaItem>, Boolean> {
        val items: MutableList<MediaItem> = ArrayList()

        // The camera entry is added only to the page starting at position 0, so that page can hold
        // requestedLoadSize + 1 items.
        if (options.allowSourceCamera && requestedStartPosition == 0 && DeviceUtil.checkCameraHardware(application)) {
            items.add(MediaItem(MediaType.CAMERA, 0L, null, null, 0L, 0L, 0.0, 0.0))
        }

        var hasMore = false
        // Without the gallery option or media permission, only the camera entry, if any, is
        // returned, and hasMore stays false.
        if (options.allowSourceGallery && PermissionsUtils.hasMediaLibraryAccess(application)) {


            val cursor = when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> queryMediaV29(requestedLoadSize, requestedStartPosition)
                else -> queryMediaV21(requestedLoadSize, requestedStartPosition)
            }
            cursor?.use { c ->
                val columnId = c.getColumnIndexOrThrow(BaseColumns._ID)
                c.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)
                val columnDurationMs = c.getColumnIndex(MediaStore.MediaColumns.DURATION)
                val columnSize = c.getColumnIndex(MediaStore.MediaColumns.SIZE)
                val columnMimeType = c.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE)

                // Both queries ask for requestedLoadSize + 1 rows. For example, a page of 20 that
                // gets 21 rows back sets hasMore, while 20 or fewer leave it false. The loop below
                // reads at most 20 rows, so the extra row is only a probe.
                hasMore = c.count > requestedLoadSize

                for (i in 0 until requestedLoadSize) {
                    if (!c.moveToNext()) break

                    // media
                    val id = c.getLong(columnId)
                    val mediaDurationMs =
                        if (c.isNull(columnDurationMs)) null else c.getLong(
                            columnDurationMs
                        )
                    val size = if (c.isNull(columnSize)) null else c.getLong(columnSize)
                    val mime = if (c.isNull(columnMimeType)) null else c.getString(columnMimeType)
                    if (mime == null) {
                        continue
                    }

                    // check mime
                    when (mime) {
                        MIME_IMAGE_JPEG, MIME_IMAGE_GIF, MIME_VIDEO_MP4 -> {
                            // content uri from id
                            val mediaUri = ContentUris.withAppendedId(URI, id)

                            // create bitmap thumbnail from file
                            var thumbnail: Bitmap? = null
                            // This is the path-based decoder: MP4 files get a video frame, and
                            // images are decoded whole and then scaled to THUMBSIZE square by
                            // extractThumbnail.
                            val decode = { path: String? -> if (mime == MIME_VIDEO_MP4) ThumbnailUtils.createVideoThumbnail(path!!, MediaStore.Images.Thumbnails.MINI_KIND) else BitmapFactory.decodeFile(path) }
                            try {
                                thumbnail = when {
                                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> contentResolver.loadThumbnail(
                                        mediaUri,
                                        Size(THUMBSIZE, THUMBSIZE),
                                        null
                                    )
                                    else -> ThumbnailUtils.extractThumbnail(
                                        decode(
                                            FileUtils.getPath(
                                                application,
                                                mediaUri
                                            )
                                        ), THUMBSIZE, THUMBSIZE
                                    )
                                }

                            } catch (e: Exception) {
                                // If the first thumbnail attempt throws, path-based decoding is
                                // tried again. A second failure is swallowed, which leaves
                                // thumbnail null so the row is skipped.
                                try {
                                    thumbnail = ThumbnailUtils.extractThumbnail(
                                        decode(
                                            FileUtils.getPath(
                                                application,
                                                mediaUri
                                            )
                                        ), THUMBSIZE, THUMBSIZE
                                    )
                                } catch (e2: Exception) {
                                }

                            }

                            // skip item if bitmap is null
                            if (thumbnail == null) {
                                continue
                            }

                            // JPEG and GIF both map to IMAGE. The else branch cannot be reached,
                            // because the outer when only admits the three MIME constants.
                            val type = when (mime) {
                                MIME_IMAGE_JPEG -> MediaType.IMAGE
                                MIME_IMAGE_GIF -> MediaType.IMAGE
                                MIME_VIDEO_MP4 -> MediaType.VIDEO
                                else -> MediaType.UNKNOWN
                            }

                            // Only the type, id, content URI, duration and size are filled in; the
                            // other fields stay null.
                            val item =
                                MediaItem(
                                    type,
                                    id,
                                    mediaUri,
                                    null,
                                    mediaDurationMs,
                                    size,
                                    null,
                                    null
                                )

                            // add to collection
                            items.add(item)
                        }
                    }

                }
            }
        }

        return Pair(items, hasMore)
    }

    /**
     * Builds the WHERE clause, whose placeholders line up with selectionArgs. With both types
     * allowed it reads "(media_type = ? AND (mime_type = ? OR mime_type = ?)) OR (media_type = ?
     * AND mime_type = ?)". If neither type is allowed, the string is empty.
     */
    private val selection: String
        get() {
            val query = StringBuilder()

            if (options.allowedTypeImage) {
                query.append("(" + MediaStore.Files.FileColumns.MEDIA_TYPE + " = ? AND (" + MediaStore.Files.FileColumns.MIME_TYPE + " = ? OR " + MediaStore.Files.FileColumns.MIME_TYPE + " = ?))")
            }

            if (options.allowTypeVideo) {
                if (query.isNotEmpty()) {
                    query.append(" OR ")
                }
                query.append("(" + MediaStore.Files.FileColumns.MEDIA_TYPE + " = ? AND " + MediaStore.Files.FileColumns.MIME_TYPE + " = ?)")
            }

            return query.toString()
        }

    /**
     * Values must be added in the same order as selection adds placeholders: image type, JPEG,
     * GIF, then video type, MP4. That gives five arguments when both types are allowed.
     */
    private val selectionArgs: Array<String>
        get() {
            val list: MutableList<String> = ArrayList()
            if (options.allowedTypeImage) {
                list.add(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE.toString())
                list.add(MIME_IMAGE_JPEG)
                list.add(MIME_IMAGE_GIF)
            }
            if (options.allowTypeVideo) {
                list.add(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO.toString())
                list.add(MIME_VIDEO_MP4)
            }
            return list.toTypedArray()
        }

    /**
     * Before Q, paging is done by appending LIMIT and OFFSET to the sort-order string. For
     * example, size 20 at start 40 yields "date_added DESC LIMIT 21 OFFSET 40".
     */
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private fun queryMediaV21(requestedLoadSize: Int, requestedStartPosition: Int): Cursor? {
        // one extra row tells whether more content is available
        val orderBy =
            MediaStore.MediaColumns.DATE_ADDED + " DESC" + " LIMIT " + (requestedLoadSize + 1) + " OFFSET " + requestedStartPosition
        return contentResolver.query(URI, PROJECTION, selection, selectionArgs, orderBy)
    }

    /**
     * From Q on, the limit, offset, sort and selection are passed as query-argument Bundle keys
     * rather than inside the sort string.
     */
    @RequiresApi(Build.VERSION_CODES.Q)
    private fun queryMediaV29(requestedLoadSize: Int, requestedStartPosition: Int): Cursor? {
        // setup sort and selection
        return contentResolver.query(
            URI, PROJECTION,
            Bundle().apply {
                putInt(ContentResolver.QUERY_ARG_LIMIT, requestedLoadSize + 1)
                putInt(ContentResolver.QUERY_ARG_OFFSET, requestedStartPosition)
                putStringArray(
                    ContentResolver.QUERY_ARG_SORT_COLUMNS,
                    arrayOf(MediaStore.MediaColumns.DATE_ADDED)
                )
                putInt(
                    ContentResolver.QUERY_ARG_SORT_DIRECTION, ContentResolver.QUERY_SORT_DIRECTION_DESCENDING
                )
                putString(ContentResolver.QUERY_ARG_SQL_SELECTION, selection)
                putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, selectionArgs)
            }, null
        )
    }


    /**
     * Stores the more-content flag for later loadRange calls. The page is reported as starting at
     * position 0 whatever requestedStartPosition was.
     */
    override fun loadInitial(
        params: LoadInitialParams,
        callback: LoadInitialCallback<MediaItem>
    ) {
        // load initial data
        val result = getMedia(params.requestedLoadSize, params.requestedStartPosition)
        hasMoreContent = result.second

        // return data
        callback.onResult(result.first, 0)
    }

    /**
     * Once a page has come back without the extra row, every later range returns an empty list
     * without querying.
     */
    override fun loadRange(
        params: LoadRangeParams,
        callback: LoadRangeCallback<MediaItem>
    ) {
        // load additional data if more items can be loaded
        var newItems: List<MediaItem> = emptyList()
        if (hasMoreContent) {
            val result = getMedia(params.loadSize, params.startPosition)
            newItems = result.first
            hasMoreContent = result.second
        }

        // return data
        callback.onResult(newItems)
    }

    /**
     * hasMoreContent sits in the companion, so all data sources in the process share one flag.
     * Creating a new source leaves it unchanged until that source's loadInitial runs.
     */
    companion object {
        private val TAG = MediaPickerDataSource::class.java.simpleName
        private const val DEBUG = false
        /**
         * Side length in pixels of every thumbnail, used both for the Q loadThumbnail size and for
         * the extractThumbnail target.
         */
        private const val THUMBSIZE = 400 // px
        /**
         * The files table holds images and videos together, and the MEDIA_TYPE condition in
         * selection tells them apart.
         */
        private val URI = MediaStore.Files.getContentUri("external")
        private val PROJECTION = arrayOf(
            BaseColumns._ID,
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.DATE_ADDED,
            MediaStore.MediaColumns.DURATION,
            MediaStore.MediaColumns.SIZE,
            MediaStore.MediaColumns.MIME_TYPE
        )
        const val MIME_IMAGE_JPEG = "image/jpeg"
        const val MIME_IMAGE_GIF = "image/gif"
        const val MIME_VIDEO_MP4 = "video/mp4"

        // state
        private var hasMoreContent = false
    }
}
