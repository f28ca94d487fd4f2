package com.vallenor.library.util

import android.content.Context
import android.content.pm.PackageManager

object DeviceUtil {
    /**
     * Whether the device has a camera, front or back.
     */
    fun checkCameraHardware(context: Context): Boolean =
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
}
