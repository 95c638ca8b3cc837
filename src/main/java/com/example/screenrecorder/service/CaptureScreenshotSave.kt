/*
 * Saves a captured screenshot: shows its file name in a long toast, exports it as a screenshot,
 * then publishes its absolute path.
 */
package com.example.screenrecorder.service

import android.widget.Toast
import com.example.screenrecorder.util.StorageLocationHelper
import java.io.File

internal suspend fun ScreenRecordService.captureScreenshotSave(file: File) {
    Toast.makeText(applicationContext, file.name, Toast.LENGTH_LONG).show()
    StorageLocationHelper.exportRecording(
        applicationContext,
        file,
        ScreenRecordService.activeConfig.customStorageTreeUri,
        isScreenshot = true
    )
    // This runs only after the export call returns, so observers receive the path afterwards.
    ScreenRecordService._newScreenshotSavedEvent.value = file.absolutePath
}
