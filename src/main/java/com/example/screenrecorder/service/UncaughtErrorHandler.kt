/*
 * Acts as the recording service's coroutine exception handler: each uncaught coroutine failure is
 * logged with its stack trace, then recording is stopped.
 */
package com.example.screenrecorder.service

import android.util.Log
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

internal class UncaughtErrorHandler(
    private val service: ScreenRecordService
) : AbstractCoroutineContextElement(CoroutineExceptionHandler),
    CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        Log.e(service.TAG, "Uncaught coroutine error: ${exception.message}", exception)
        // Any Throwable from stopping is caught and logged, so the handler itself does not throw.
        try { service.stopRecording() } catch (stopErr: Throwable) {
            Log.e(service.TAG, "Failed to stop recording on uncaught error", stopErr)
        }
    }
}
