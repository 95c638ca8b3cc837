/*
 * Ties the recording service to the media projection's lifecycle: when the projection stops, the
 * recording stops, and resize or visibility changes are only logged.
 */
package com.example.screenrecorder.service

import android.media.projection.MediaProjection
import android.util.Log

internal class RecordingProjectionCallback(
    private val service: ScreenRecordService
) : MediaProjection.Callback() {
    override fun onStop() {
        Log.w(service.TAG, "")
        // Exceptions from stopRecording are caught and logged, so they never escape the platform's
        // callback.
        try {
            service.stopRecording()
        } catch (e: Exception) {
            Log.e(service.TAG, "${e.message}")
        }
    }

    override fun onCapturedContentResize(width: Int, height: Int) {
        // Width and height are printed back to back, with no separator.
        Log.d(service.TAG, "MediaProjection onCapturedContentResize: $width$height")
    }

    override fun onCapturedContentVisibilityChanged(isVisible: Boolean) {
        Log.d(service.TAG, "MediaProjection onCapturedContentVisibilityChanged: isVisible=$isVisible")
    }
}
