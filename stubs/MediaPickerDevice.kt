/*
 * Stand-in for the device, the start (see README; its name has no Test, so `mvn test` skips it): adds each
 * file of -Dmedia=DIR to the stand-in MediaStore, grants the media permission, gives the device a camera,
 * opens MediaPickerActivity, scrolls to the end of its grid and prints the tiles and their count.
 */
package com.vallenor.library.stubs

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.ViewGroup
import android.widget.GridView
import com.vallenor.library.features.common.mediapicker.MediaItem
import com.vallenor.library.features.common.mediapicker.MediaPickerActivity
import com.vallenor.library.features.common.mediapicker.MediaPickerActivity.MediaPickerOptions
import com.vallenor.library.util.FileUtils
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.URLConnection

@RunWith(RobolectricTestRunner::class)
class MediaPickerDevice {

    @Test
    fun start() {
        val app = device(camera = true, permission = true)
        File(System.getProperty("media") ?: error("give the folder as -Dmedia=DIR")).listFiles()!!.forEach {
            MediaStoreProvider.add(app.contentResolver, it, URLConnection.guessContentTypeFromName(it.name), it.lastModified() / 1000)
        }
        fun flag(name: String) = System.getProperty(name)?.toBoolean() ?: true
        val grid = open(MediaPickerOptions(flag("camera"), flag("gallery"), flag("images"), flag("videos")))
        tiles(scrollToEnd(grid)).forEachIndexed { i, item ->
            println("$i ${item.type} ${item.uri?.let { FileUtils.getPath(app, it) }.orEmpty()}")
        }
        println("${grid.count} tiles")
    }

    companion object {
        fun device(camera: Boolean, permission: Boolean): Application {
            Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")
            val app = RuntimeEnvironment.getApplication()
            shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, camera)
            if (permission) shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
            return app
        }

        /** Opens the picker as Android does and returns its grid. */
        fun open(options: MediaPickerOptions): GridView =
            Robolectric.buildActivity(MediaPickerActivity::class.java, Intent().putExtra(MediaPickerActivity.EXTRA_OPTIONS, options))
                .setup().get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as GridView

        /** Scrolls to the last tile until no further page arrives. */
        fun scrollToEnd(grid: GridView): GridView {
            do {
                val count = grid.count
                grid.setSelection(count - 1)
                shadowOf(Looper.getMainLooper()).idle()
                MediaPickerActivity.FETCH_EXECUTOR.submit {}.get()
                shadowOf(Looper.getMainLooper()).idle()
            } while (grid.count != count)
            return grid
        }

        fun tiles(grid: GridView) = (0 until grid.count).map { grid.adapter.getItem(it) as MediaItem }
    }
}
