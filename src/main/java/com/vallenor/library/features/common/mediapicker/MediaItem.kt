package com.vallenor.library.features.common.mediapicker

import android.net.Uri

/**
 * One tile of the picker: the camera, or a gallery image or video with its content uri.
 */
data class MediaItem(
    val type: MediaType,
    val id: Long,
    val uri: Uri?,
    val path: String?,
    val durationMs: Long?,
    val size: Long?,
    val latitude: Double?,
    val longitude: Double?
) {
    enum class MediaType { CAMERA, IMAGE, VIDEO, UNKNOWN }
}
