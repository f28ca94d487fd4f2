package com.vallenor.library.features.common.mediapicker

import android.content.ContentUris
import android.graphics.Bitmap
import com.vallenor.library.features.common.mediapicker.MediaItem.MediaType.*
import com.vallenor.library.features.common.mediapicker.MediaPickerActivity.MediaPickerOptions
import com.vallenor.library.stubs.MediaPickerDevice
import com.vallenor.library.stubs.MediaStoreProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MediaPickerActivityTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val app = MediaPickerDevice.device(camera = true, permission = true)

    /**
     * Returns the new row's id, parsed from the inserted uri, so tests compare tiles by id.
     */
    private fun add(mime: String?, dateAdded: Long, file: File = folder.newFile()) =
        ContentUris.parseId(MediaStoreProvider.add(app.contentResolver, file, mime, dateAdded))

    @Test
    fun browseShowsCameraThenSupportedMediaNewestFirst() {
        val jpeg = add("image/jpeg", 1)
        val gif = add("image/gif", 2)
        val mp4 = add("video/mp4", 3)
        add("image/png", 4)
        add(null, 5)

        val tiles = MediaPickerDevice.tiles(MediaPickerDevice.open(MediaPickerOptions()))

        // Dates 1 to 5 put the tiles newest first after the camera tile, whose id is 0; the PNG
        // and the row with no mime type do not appear.
        assertEquals(listOf(CAMERA, VIDEO, IMAGE, IMAGE), tiles.map { it.type })
        assertEquals(listOf(0L, mp4, gif, jpeg), tiles.map { it.id })
    }

    @Test
    fun scrollingLoadsEveryPageThenStops() {
        val ids = (1L..100L).map { add("image/jpeg", it) }.reversed()
        val grid = MediaPickerDevice.open(MediaPickerOptions(allowSourceCamera = false))
        // With the camera off, 90 is three pages of 30 loaded before any scrolling.
        assertEquals(90, grid.count)

        assertEquals(ids, MediaPickerDevice.tiles(MediaPickerDevice.scrollToEnd(grid)).map { it.id })

        // A row added after the end was reached does not show: the count stays 100.
        add("image/jpeg", 0)
        assertEquals(100, MediaPickerDevice.scrollToEnd(grid).count)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun rowsWithoutThumbnailAreLeftOut() {
        val photo = folder.newFile()
        photo.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val kept = add("image/jpeg", 1, photo)
        // This row's file is missing and the next one's is text, yet both are labelled image/jpeg;
        // both are left out.
        add("image/jpeg", 2, File(folder.root, "missing.jpg"))
        add("image/jpeg", 3, folder.newFile().apply { writeText("not an image") })
        val video = add("video/mp4", 4)

        val tiles = MediaPickerDevice.tiles(MediaPickerDevice.open(MediaPickerOptions(allowSourceCamera = false)))

        assertEquals(listOf(video, kept), tiles.map { it.id })
    }
}
