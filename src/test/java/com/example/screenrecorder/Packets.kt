package com.example.screenrecorder

import android.media.MediaCodec
import com.example.screenrecorder.engine.ReplayBuffer
import java.io.File
import java.nio.ByteBuffer

/** A packet whose 9 bytes name its kind ('V' video, 'A' audio, 'C' codec config) and its PTS. */
fun ReplayBuffer.add(kind: Char, ptsUs: Long, flags: Int = 0) {
    val bytes = ByteBuffer.allocate(9).put(kind.code.toByte()).putLong(ptsUs).flip() as ByteBuffer
    val info = MediaCodec.BufferInfo().apply { set(0, 9, ptsUs, flags) }
    if (kind == 'A') addAudioPacket(bytes, info) else addVideoPacket(bytes, info)
}

/** Video each 250 ms from [fromUs] to [toUs] with a keyframe each second, audio 100 ms after each. */
fun ReplayBuffer.feed(fromUs: Long, toUs: Long) {
    for (ptsUs in fromUs until toUs step 250_000L) {
        add('V', ptsUs, if (ptsUs % 1_000_000L == 0L) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0)
        add('A', ptsUs + 100_000L)
    }
}

/** The packets in a saved file: Robolectric's MediaMuxer writes the samples' bytes in order. */
fun File.packets(): List<Pair<Char, Long>> {
    val bytes = ByteBuffer.wrap(readBytes())
    return List(bytes.remaining() / 9) { bytes.get().toInt().toChar() to bytes.getLong() }
}
