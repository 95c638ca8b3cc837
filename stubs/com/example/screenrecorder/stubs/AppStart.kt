package com.example.screenrecorder.stubs

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.display.DisplayManager
import com.example.screenrecorder.MainActivity
import com.example.screenrecorder.service.ScreenRecordService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The app's start in its host, Robolectric, standing in for the device's launcher and the
 * screen-capture consent dialog: `mvn -q test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val service = requireNotNull(launch(Activity.RESULT_OK, FakeMediaProjection().consentResult()))
        val notification = requireNotNull(shadowOf(service).lastForegroundNotification)
        val display = requireNotNull(service.virtualDisplay).display
        val started = System.currentTimeMillis()
        while (service.replayBuffer?.videoFormat == null && System.currentTimeMillis() - started < 10_000) Thread.sleep(20)
        println("ScreenRecordService in the foreground: ${notification.extras.getCharSequence("android.title")}")
        println("Actions: ${notification.actions.joinToString { it.title }}")
        println("Virtual display ${display.displayId} (${display.name}) listed by DisplayManager: " +
            "${RuntimeEnvironment.getApplication().getSystemService(DisplayManager::class.java)!!.getDisplay(display.displayId) != null}")
        println("Replay buffer video format: ${service.replayBuffer?.videoFormat}")
        service.stopRecording()
    }

    companion object {
        /**
         * Launches MainActivity, grants what it asks for, answers the consent with [resultCode] and
         * [data], and creates the service that the activity started, if any.
         */
        fun launch(resultCode: Int, data: Intent): ScreenRecordService? {
            val app = RuntimeEnvironment.getApplication()
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val request = shadowOf(activity).lastRequestedPermission
            shadowOf(app).grantPermissions(*request.requestedPermissions)
            activity.onRequestPermissionsResult(
                request.requestCode, request.requestedPermissions,
                IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED }
            )
            val consent = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(consent.intent, resultCode, data)
            val intent = shadowOf(app).nextStartedService ?: return null
            return Robolectric.buildService(ScreenRecordService::class.java, intent).create().startCommand(0, 1).get()
        }
    }
}
