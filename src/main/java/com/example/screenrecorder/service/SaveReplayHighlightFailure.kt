/*
 * Shows a short toast for a failed replay highlight save, with the error message or an empty
 * string.
 */
package com.example.screenrecorder.service

import android.widget.Toast
import com.example.screenrecorder.R

internal suspend fun ScreenRecordService.saveReplayHighlightFailure(err: Throwable) {
    Toast.makeText(
        applicationContext,
        getString(R.string.toast_highlight_failed, err.message ?: ""),
        Toast.LENGTH_SHORT
    ).show()
}
