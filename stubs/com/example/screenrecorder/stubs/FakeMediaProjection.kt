package com.example.screenrecorder.stubs

import android.app.ActivityOptions
import android.content.Intent
import android.media.projection.IMediaProjection
import android.media.projection.IMediaProjectionCallback
import android.media.projection.MediaProjectionManager
import android.os.Bundle

/**
 * Stand-in for the system's MediaProjection token, which Robolectric lacks: the binder that the
 * screen-capture consent hands back. MediaProjectionManager.getMediaProjection turns it into a real
 * MediaProjection; stop() tells the registered callback, as the system does.
 */
class FakeMediaProjection : IMediaProjection.Stub() {
    var callback: IMediaProjectionCallback? = null

    /** The consent's result data, carrying this token as the system's does. */
    fun consentResult(): Intent = Intent().putExtras(Bundle().apply {
        putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, this@FakeMediaProjection)
    })

    override fun start(callback: IMediaProjectionCallback?) {
        this.callback = callback
    }

    override fun stop() {
        callback?.onStop()
    }

    override fun canProjectAudio() = true
    override fun canProjectVideo() = true
    override fun canProjectSecureVideo() = false
    override fun applyVirtualDisplayFlags(flags: Int) = flags
    override fun registerCallback(callback: IMediaProjectionCallback?) {}
    override fun unregisterCallback(callback: IMediaProjectionCallback?) {}
    override fun getLaunchCookie(): ActivityOptions.LaunchCookie? = null
    override fun getTaskId() = -1
    override fun setLaunchCookie(cookie: ActivityOptions.LaunchCookie?) {}
    override fun setTaskId(taskId: Int) {}
    override fun isValid() = true
    override fun notifyVirtualDisplayCreated(displayId: Int) {}
}
