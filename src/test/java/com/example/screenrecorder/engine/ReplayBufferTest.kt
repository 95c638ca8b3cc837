package com.example.screenrecorder.engine

import android.media.MediaCodec
import android.media.MediaFormat
import com.example.screenrecorder.add
import com.example.screenrecorder.feed
import com.example.screenrecorder.packets
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ReplayBufferTest {
    private val context = RuntimeEnvironment.getApplication()
    private val cacheDir = File(context.cacheDir, "replay_buffer")
    private val output = File(context.filesDir, "highlight.mp4")

    private fun ReplayBuffer.withFormats() = apply {
        videoFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 240)
        audioFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44_100, 1)
    }

    private fun ReplayBuffer.save(): Throwable? {
        var error: Throwable? = null
        runBlocking { saveReplayToFile(output, this, onSuccess = {}, onError = { error = it }) }
        return error
    }

    @Test
    fun savesTheLastMinuteFromAKeyframeAndPrunesOldChunks() {
        val stale = File(cacheDir.apply { mkdirs() }, "chunk_stale.dat").apply { writeText("old") }
        val buffer = ReplayBuffer(context).withFormats()
        assertFalse(stale.exists())

        buffer.feed(0L, 120_000_000L)
        buffer.add('C', 120_000_000L, MediaCodec.BUFFER_FLAG_CODEC_CONFIG)
        buffer.feed(120_000_000L, 150_000_000L)
        // 30 chunks of 5 s were opened; those ending more than 90 s before the newest are gone.
        assertEquals(19, cacheDir.listFiles()!!.size)

        assertNull(buffer.save())
        val packets = output.packets()
        // The newest packet is audio at 149.85 s, so the highlight starts at the keyframe at 89 s.
        assertEquals('V' to 89_000_000L, packets.first())
        assertTrue(packets.all { it.second >= 89_000_000L && it.first != 'C' })
        assertEquals(244, packets.count { it.first == 'V' })
        assertEquals('A' to 149_850_000L, packets.last())
    }

    @Test
    fun saveErrorsReachOnErrorAndClearLeavesNothing() {
        val buffer = ReplayBuffer(context)
        buffer.add('V', 0L, MediaCodec.BUFFER_FLAG_KEY_FRAME)
        assertNotNull("no video format", buffer.save())

        buffer.withFormats().clear()
        // Nothing is kept before the first keyframe.
        buffer.add('V', 0L)
        buffer.add('A', 100_000L)
        assertNotNull("nothing buffered", buffer.save())

        buffer.feed(0L, 10_000_000L)
        buffer.clear()
        assertTrue(cacheDir.listFiles()!!.isEmpty())
        assertNotNull("cleared", buffer.save())
        assertFalse(output.exists())
    }
}
