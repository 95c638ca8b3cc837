package com.example.screenrecorder.service

import android.app.Activity
import android.hardware.display.DisplayManager
import android.os.Looper
import android.provider.MediaStore
import com.example.screenrecorder.R
import com.example.screenrecorder.feed
import com.example.screenrecorder.stubs.AppStart
import com.example.screenrecorder.stubs.FakeMediaProjection
import java.io.File
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ScreenRecordServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val displays = app.getSystemService(DisplayManager::class.java)!!
    private val token = FakeMediaProjection()

    private fun start() = AppStart.launch(Activity.RESULT_OK, token.consentResult())!!

    private fun waitFor(condition: () -> Boolean) {
        val until = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < until)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** Sends the intent of the notification's action [index] to the service. */
    private fun ScreenRecordService.press(index: Int) {
        val action = shadowOf(this).lastForegroundNotification.actions[index].actionIntent
        onStartCommand(shadowOf(action).savedIntent, 0, 2)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun assertStopped(service: ScreenRecordService, displayId: Int) {
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertTrue(shadowOf(service).isForegroundStopped)
        assertNull(displays.getDisplay(displayId))
        assertNull(service.replayBuffer)
    }

    @Test
    fun consentStartsRecordingInTheForeground() {
        val service = start()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(
            listOf(R.string.action_save_highlight, R.string.action_screenshot, R.string.action_stop).map(app::getString),
            notification.actions.map { it.title.toString() }
        )
        assertNotNull(displays.getDisplay(service.virtualDisplay!!.display.displayId))
        waitFor { service.replayBuffer!!.videoFormat != null }
        service.stopRecording()
    }

    @Test
    fun refusedConsentStartsNothing() {
        assertNull(AppStart.launch(Activity.RESULT_CANCELED, token.consentResult()))
    }

    @Test
    fun projectionStoppedBySystemStopsRecording() {
        val service = start()
        val displayId = service.virtualDisplay!!.display.displayId
        token.callback!!.onStop()
        assertStopped(service, displayId)
    }

    @Test
    fun stopActionStopsRecording() {
        val service = start()
        val displayId = service.virtualDisplay!!.display.displayId
        service.press(2)
        assertStopped(service, displayId)
    }

    @Test
    fun uncaughtErrorStopsRecording() {
        val service = start()
        val displayId = service.virtualDisplay!!.display.displayId
        service.scope.launch { error("boom") }
        assertStopped(service, displayId)
    }

    @Test
    fun saveHighlightWithNothingBufferedShowsTheFailure() {
        val service = start()
        waitFor { service.replayBuffer!!.videoFormat != null }
        service.press(0)
        assertEquals(app.getString(R.string.toast_highlight_failed, "ยังไม่มีข้อมูลบันทึกในบัฟเฟอร์"), ShadowToast.getTextOfLatestToast())
        service.stopRecording()
    }

    @Test
    fun saveHighlightExportsTheBufferedRecording() {
        val service = start()
        waitFor { service.replayBuffer!!.videoFormat != null }
        service.replayBuffer!!.feed(0L, 10_000_000L)
        service.press(0)
        val videos = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        waitFor { app.contentResolver.query(videos, null, null, null, null)!!.use { it.count } == 1 }
        service.stopRecording()
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun screenshotIsSavedExportedAndAnnounced() {
        val service = start()
        service.press(1)
        // The virtual display renders nothing here: one frame is drawn on the screenshot's surface.
        val surface = service.virtualDisplay!!.surface!!
        surface.unlockCanvasAndPost(surface.lockCanvas(null))
        waitFor { ScreenRecordService._newScreenshotSavedEvent.value != null }
        val file = File(ScreenRecordService._newScreenshotSavedEvent.value!!)
        assertEquals(file.name, ShadowToast.getTextOfLatestToast())
        val images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        waitFor { app.contentResolver.query(images, null, null, null, null)!!.use { it.count } == 1 }
        service.stopRecording()
    }
}
