/*
 * Checks which tile types each option and device condition leaves over one JPEG with date_added 1
 * and one MP4 with date_added 2, so VIDEO always precedes IMAGE. The camera tile needs both its
 * option and camera hardware; gallery tiles need both their option and a media permission.
 */
package com.vallenor.library.features.common.mediapicker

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

@RunWith(RobolectricTestRunner::class)
class MediaPickerOptionsTest {
    @get:Rule
    val folder = TemporaryFolder()

    /** The tiles shown over one JPEG and one newer MP4. */
    private fun tiles(options: MediaPickerOptions, camera: Boolean = true, permission: Boolean = true): List<MediaItem.MediaType> {
        // Each call sets up the device again, granting the media permissions only when permission
        // is true.
        val app = MediaPickerDevice.device(camera, permission)
        MediaStoreProvider.add(app.contentResolver, folder.newFile(), "image/jpeg", 1)
        MediaStoreProvider.add(app.contentResolver, folder.newFile(), "video/mp4", 2)
        return MediaPickerDevice.tiles(MediaPickerDevice.open(options)).map { it.type }
    }

    @Test
    fun imagesOnly() = assertEquals(listOf(CAMERA, IMAGE), tiles(MediaPickerOptions(allowTypeVideo = false)))

    @Test
    fun videosOnly() = assertEquals(listOf(CAMERA, VIDEO), tiles(MediaPickerOptions(allowedTypeImage = false)))

    @Test
    fun cameraOff() = assertEquals(listOf(VIDEO, IMAGE), tiles(MediaPickerOptions(allowSourceCamera = false)))

    @Test
    fun galleryOff() = assertEquals(listOf(CAMERA), tiles(MediaPickerOptions(allowSourceGallery = false)))

    @Test
    fun noMediaPermission() = assertEquals(listOf(CAMERA), tiles(MediaPickerOptions(), permission = false))

    /**
     * The camera is allowed by the options but absent on the device, so no camera tile.
     */
    @Test
    fun noCameraHardware() = assertEquals(listOf(VIDEO, IMAGE), tiles(MediaPickerOptions(), camera = false))
}
