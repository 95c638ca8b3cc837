package com.example.screenrecorder.util

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.util.Log
import com.example.screenrecorder.R
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object StorageLocationHelper {
    private const val TAG = "StorageLocationHelper"

    /**
     * Copies the file into the folder tree the user granted, or into MediaStore when no tree is set
     * (screenshots under Pictures, recordings under Movies). Failures are logged and give null.
     */
    suspend fun exportRecording(
        context: Context,
        file: File,
        customStorageTreeUri: String?,
        isScreenshot: Boolean = false
    ): Uri? = withContext(Dispatchers.IO) {
        val mimeType = if (isScreenshot) "image/png" else "video/mp4"
        val resolver = context.contentResolver
        try {
            val target = if (customStorageTreeUri != null) {
                val tree = Uri.parse(customStorageTreeUri)
                val parent = DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree))
                DocumentsContract.createDocument(resolver, parent, mimeType, file.name)
            } else {
                val directory = if (isScreenshot) Environment.DIRECTORY_PICTURES else Environment.DIRECTORY_MOVIES
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, file.name)
                    put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
                    put(MediaStore.MediaColumns.RELATIVE_PATH, "$directory/${context.getString(R.string.app_name)}")
                }
                val collection = if (isScreenshot) {
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                } else {
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                }
                resolver.insert(collection, values)
            } ?: throw IOException("Could not create ${file.name}")
            val output = resolver.openOutputStream(target) ?: throw IOException("Could not open $target")
            output.use { out -> file.inputStream().use { it.copyTo(out) } }
            Log.i(TAG, "Exported ${file.name} to $target")
            target
        } catch (e: Exception) {
            Log.e(TAG, "Export of ${file.name} failed: ${e.message}", e)
            null
        }
    }
}
