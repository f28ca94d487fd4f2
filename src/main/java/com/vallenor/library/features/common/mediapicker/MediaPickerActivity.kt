/*
 * Fills the screen with a three-column grid of picker tiles drawn from a PagedList of MediaItem.
 * onCreate reads the options and builds the list over MediaPickerDataSource, with pages fetched on
 * FETCH_EXECUTOR and change notices posted to the main thread, then hands it to MediaAdapter. The
 * adapter asks for the pages around each position it draws and redraws the whole grid whenever a
 * page changes the list, so the grid's count grows as the user scrolls.
 */
package com.vallenor.library.features.common.mediapicker

import android.app.Activity
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.ImageView
import androidx.paging.PagedList
import com.vallenor.library.features.common.mediapicker.MediaItem.MediaType
import java.io.Serializable
import java.util.concurrent.Executors

/**
 * Shows the camera tile and the gallery's media, page by page, in a grid.
 */
class MediaPickerActivity : Activity() {

    data class MediaPickerOptions(
        val allowSourceCamera: Boolean = true,
        val allowSourceGallery: Boolean = true,
        val allowedTypeImage: Boolean = true,
        val allowTypeVideo: Boolean = true
    ) : Serializable

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra, or one of another class, falls back to every source and type allowed.
        val options = intent.getSerializableExtra(EXTRA_OPTIONS) as? MediaPickerOptions ?: MediaPickerOptions()
        val mainHandler = Handler(Looper.getMainLooper())
        // Placeholders are off, so media.size counts only loaded rows; the default initial load
        // hint is three pages, 90 rows, the count the scrolling test expects with the camera off.
        val media = PagedList.Builder(
            MediaPickerDataSource(application, contentResolver, options),
            PagedList.Config.Builder().setPageSize(PAGE_SIZE).setEnablePlaceholders(false).build()
        )
            .setFetchExecutor(FETCH_EXECUTOR)
            .setNotifyExecutor { mainHandler.post(it) }
            .build()
        setContentView(GridView(this).apply {
            numColumns = COLUMNS
            adapter = MediaAdapter(media)
        })
    }

    /** A shown position loads the pages around it; each page that arrives refreshes the grid. */
    private class MediaAdapter(private val media: PagedList<MediaItem>) : BaseAdapter() {
        private val pageCallback = object : PagedList.Callback() {
            override fun onChanged(position: Int, count: Int) = notifyDataSetChanged()
            override fun onInserted(position: Int, count: Int) = notifyDataSetChanged()
            override fun onRemoved(position: Int, count: Int) = notifyDataSetChanged()
        }

        init {
            // The list holds this callback only weakly, so the pageCallback field keeps it alive
            // as long as the adapter; null means no earlier changes are replayed.
            media.addWeakCallback(null, pageCallback)
        }

        override fun getCount() = media.size

        override fun getItem(position: Int): MediaItem? = media[position]

        override fun getItemId(position: Int) = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Requesting before reading lets a tile near the end of the loaded rows start fetching
            // the next page.
            media.loadAround(position)
            val item = getItem(position)
            val tile = convertView as? ImageView ?: ImageView(parent.context).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                layoutParams = AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, resources.displayMetrics.widthPixels / COLUMNS
                )
            }
            // A null item, VIDEO and UNKNOWN all get the play icon.
            when (item?.type) {
                MediaType.CAMERA -> tile.setImageResource(android.R.drawable.ic_menu_camera)
                MediaType.IMAGE -> tile.setImageBitmap(
                    parent.context.contentResolver.openInputStream(item.uri!!)?.use(BitmapFactory::decodeStream)
                )
                else -> tile.setImageResource(android.R.drawable.ic_media_play)
            }
            return tile
        }
    }

    /**
     * FETCH_EXECUTOR is public so tests can submit an empty task and wait on it; with one thread,
     * its completion means every earlier page load has finished.
     */
    companion object {
        const val EXTRA_OPTIONS = "media_picker_options"
        private const val PAGE_SIZE = 30
        private const val COLUMNS = 3

        /** Loads the pages after the first, one at a time, off the main thread. */
        val FETCH_EXECUTOR = Executors.newSingleThreadExecutor()
    }
}
