package com.example.screenrecorder.util

import android.net.Uri
import android.provider.MediaStore
import com.example.screenrecorder.stubs.FakeDocumentsProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StorageLocationHelperTest {
    private val context = RuntimeEnvironment.getApplication()
    private val recording = File(context.filesDir, "highlight.mp4").apply { writeBytes(byteArrayOf(1, 2, 3)) }
    private val screenshot = File(context.filesDir, "screenshot.png").apply { writeBytes(byteArrayOf(4, 5)) }

    private fun assertInMediaStore(uri: Uri?, collection: Uri, file: File, folder: String) {
        assertTrue("$uri in $collection", uri.toString().startsWith(collection.toString()))
        assertArrayEquals(file.readBytes(), context.contentResolver.openInputStream(uri!!)!!.use { it.readBytes() })
        val columns = arrayOf(MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.RELATIVE_PATH)
        context.contentResolver.query(uri, columns, null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            assertEquals(file.name, it.getString(0))
            assertEquals("$folder/Screen Recorder", it.getString(1).trimEnd('/'))
        }
    }

    @Test
    fun exportsRecordingsToMoviesAndScreenshotsToPictures() = runBlocking {
        assertInMediaStore(
            StorageLocationHelper.exportRecording(context, recording, null),
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI, recording, "Movies"
        )
        assertInMediaStore(
            StorageLocationHelper.exportRecording(context, screenshot, null, isScreenshot = true),
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, screenshot, "Pictures"
        )
    }

    @Test
    fun exportsIntoTheGrantedTreeAndLogsATreeThatIsGone() = runBlocking {
        val provider = FakeDocumentsProvider.register()
        val tree = FakeDocumentsProvider.treeUri.toString()
        StorageLocationHelper.exportRecording(context, screenshot, tree, isScreenshot = true)
        assertArrayEquals(screenshot.readBytes(), File(provider.folder, screenshot.name).readBytes())

        assertNull(StorageLocationHelper.exportRecording(context, recording, tree.replace("stubs.documents", "gone")))
    }
}
