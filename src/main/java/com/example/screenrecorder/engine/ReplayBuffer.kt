/*
 * Keeps a rolling window of encoded screen video and audio on disk and turns its most recent part
 * into an MP4 on request. addVideoPacket and addAudioPacket copy each sample and, under one lock,
 * append it to the open chunk file. Chunks roll over at video keyframes about every five seconds,
 * and old chunks are deleted once they fall far enough behind the newest timestamp.
 * saveReplayToFile closes the open chunk and snapshots the finished list. Then, on Dispatchers.IO,
 * it finds a start keyframe and feeds the samples to MediaMuxer with timestamps shifted toward
 * zero, while isSavingInProgress pauses pruning.
 */
package com.example.screenrecorder.engine

import android.content.Context
import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import android.util.Log
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.ByteBuffer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * durationSec sets the length of the saved clip and, with 30 extra seconds added, how much history
 * pruning keeps.
 */
class ReplayBuffer(private val context: Context, val durationSec: Int = 60) {
    private val TAG = "ReplayBuffer"
    /**
     * Microseconds, matching MediaCodec timestamps: the default 60 becomes 60,000,000, computed in
     * Long because of the 1_000_000L factor.
     */
    private val maxDurationUs = durationSec * 1_000_000L
    
    // แยกแคชไฟล์เป็นก้อนๆ ความยาวก้อนละประมาณ 5 วินาที
    private val chunkIntervalUs = 5_000_000L // 5 วินาที ต่อ 1 ก้อน
    
    /**
     * Becomes the muxer's video track format. A save fails at once while it is null, and Volatile
     * makes a value set on one thread visible to a save on another.
     */
    @Volatile
    var videoFormat: MediaFormat? = null

    /**
     * Optional: when null, the output has no audio track and cached audio packets are skipped
     * during muxing.
     */
    @Volatile
    var audioFormat: MediaFormat? = null
    
    /**
     * True for the whole background save; pruneOldChunks checks it so chunk files the save is
     * reading are not deleted.
     */
    @Volatile
    var isSavingInProgress = false

    /**
     * Guards the open chunk stream, its counters and completedChunks; the background part of a
     * save works only on its own snapshot list, outside this lock.
     */
    private val lock = Any()
    private val cacheDir = File(context.cacheDir, "replay_buffer").apply { mkdirs() }

    /**
     * Metadata for one finished cache file: the timestamp the chunk was opened at, the last
     * timestamp written, whether it holds a video keyframe (used when choosing where a clip may
     * start) and a packet count that is above zero for every listed chunk.
     */
    data class ReplayChunk(
        val file: File,
        val startPtsUs: Long,
        val endPtsUs: Long,
        val hasVideoKeyframe: Boolean,
        val packetCount: Int
    )

    /**
     * Oldest first, because chunks are appended as they close; pruneOldChunks depends on that
     * order when it stops at the first unexpired entry.
     */
    private val completedChunks = mutableListOf<ReplayChunk>()
    private var currentChunkOut: DataOutputStream? = null
    private var currentChunkFile: File? = null
    /**
     * -1 means no chunk is open; addVideoPacket then treats the current duration as zero.
     */
    private var currentChunkStartPtsUs: Long = -1L
    private var currentChunkLastPtsUs: Long = -1L
    private var currentChunkHasKeyframe: Boolean = false
    private var currentChunkPacketCount: Int = 0
    /**
     * Appended to file names so two chunks opened in the same millisecond still get distinct
     * names.
     */
    private var chunkSequence: Long = 0L

    init {
        // ล้างไฟล์แคช Replay เก่าที่อาจค้างอยู่ในโฟลเดอร์
        cleanupCacheDir()
    }

    /**
     * Deletes each entry directly inside the cache folder; failures are only logged, so neither
     * construction nor clear() throws from here.
     */
    private fun cleanupCacheDir() {
        try {
            cacheDir.listFiles()?.forEach { it.delete() }
        } catch (e: Exception) {
            Log.w(TAG, "ไม่สามารถล้างแคชเก่า: ${e.message}")
        }
    }

    /**
     * The sample is copied out through a duplicate, so the caller's buffer position and limit stay
     * unchanged, and the copy happens before the lock is taken. Codec config buffers are never
     * cached; the muxer's video track comes from videoFormat.
     */
    fun addVideoPacket(buffer: ByteBuffer, info: MediaCodec.BufferInfo) {
        if ((info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) return
        if (info.size <= 0) return

        val isKeyframe = (info.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0
        val data = ByteArray(info.size)
        try {
            val duplicate = buffer.duplicate()
            duplicate.position(info.offset)
            duplicate.limit(info.offset + info.size)
            duplicate.get(data)
        } catch (e: Exception) {
            Log.e(TAG, "คัดลอก Video Buffer ล้มเหลว: ${e.message}")
            return
        }

        synchronized(lock) {
            // Example: a chunk opened at 10,000,000 µs and a keyframe at 15,000,000 µs give
            // 5,000,000, which meets chunkIntervalUs and rolls the chunk over.
            val currentDuration = if (currentChunkStartPtsUs >= 0) {
                info.presentationTimeUs - currentChunkStartPtsUs
            } else {
                0L
            }

            // ถ้าเจอ Keyframe และระยะเวลาของ chunk ปัจจุบันถึง 5 วินาทีแล้ว ให้ปิดแล้วสร้าง chunk ใหม่
            if (isKeyframe && currentChunkOut != null && currentDuration >= chunkIntervalUs) {
                // Rollover happens only on a keyframe, so the chunk opened right after it starts
                // with one; a chunk runs past five seconds when keyframes are sparse.
                closeCurrentChunk()
                // Pruning runs only at rollover, measured against the keyframe that opens the next
                // chunk.
                pruneOldChunks(info.presentationTimeUs)
            }

            // ถ้ายังไม่มี chunk ใดเลย ให้รอจนกว่าจะเจอ keyframe
            if (currentChunkOut == null) {
                // Once chunks exist, a non-keyframe may also open a chunk, for example after an
                // earlier file open failed, and that chunk keeps hasVideoKeyframe false until a
                // keyframe arrives.
                if (!isKeyframe) {
                    if (completedChunks.isEmpty()) {
                        return // รอให้เจอ Keyframe แรกก่อนจะเก็บข้อมูลลงไฟล์
                    }
                }
                startNewChunk(info.presentationTimeUs)
            }

            if (isKeyframe) {
                currentChunkHasKeyframe = true
            }
            // If startNewChunk failed, currentChunkOut is still null and this write returns
            // without storing the packet.
            writePacketToCurrentChunk(true, data, info.flags, info.presentationTimeUs)
        }
    }

    /**
     * Audio is stored only while a chunk is open, so audio that arrives before the first video
     * keyframe, or after a failed file open, is discarded.
     */
    fun addAudioPacket(buffer: ByteBuffer, info: MediaCodec.BufferInfo) {
        if ((info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) return
        if (info.size <= 0) return

        val data = ByteArray(info.size)
        try {
            val duplicate = buffer.duplicate()
            duplicate.position(info.offset)
            duplicate.limit(info.offset + info.size)
            duplicate.get(data)
        } catch (e: Exception) {
            Log.e(TAG, "คัดลอก Audio Buffer ล้มเหลว: ${e.message}")
            return
        }

        synchronized(lock) {
            if (currentChunkOut != null) {
                writePacketToCurrentChunk(false, data, info.flags, info.presentationTimeUs)
            }
        }
    }

    /**
     * Resets all per-chunk state for a new file. If the file cannot be opened, the error is only
     * logged and currentChunkOut stays null, which callers treat as no open chunk.
     */
    private fun startNewChunk(startPtsUs: Long) {
        try {
            val file = File(cacheDir, "chunk_${System.currentTimeMillis()}_${chunkSequence++}.dat")
            currentChunkFile = file
            currentChunkOut = DataOutputStream(BufferedOutputStream(FileOutputStream(file), 64 * 1024))
            currentChunkStartPtsUs = startPtsUs
            currentChunkLastPtsUs = startPtsUs
            currentChunkHasKeyframe = false
            currentChunkPacketCount = 0
        } catch (e: Exception) {
            Log.e(TAG, "ไม่สามารถสร้างไฟล์แคชใหม่: ${e.message}", e)
        }
    }

    /**
     * Record layout, repeated until end of file: a 1-byte video flag, 4-byte flags, 8-byte pts,
     * 4-byte length, then the payload. saveReplayToFile reads the fields back in exactly this
     * order, and a 1,000-byte frame takes 1,017 bytes. On an IO error the counters stay unchanged.
     */
    private fun writePacketToCurrentChunk(isVideo: Boolean, data: ByteArray, flags: Int, ptsUs: Long) {
        val out = currentChunkOut ?: return
        try {
            out.writeBoolean(isVideo)
            out.writeInt(flags)
            out.writeLong(ptsUs)
            out.writeInt(data.size)
            out.write(data)
            currentChunkLastPtsUs = ptsUs
            currentChunkPacketCount++
        } catch (e: Exception) {
            Log.e(TAG, "เขียน Packet ลงแคชล้มเหลว: ${e.message}", e)
        }
    }

    /**
     * The file is listed only if it received packets and is deleted otherwise. The finally block
     * clears the open-chunk state even when closing throws, so the next video packet opens a fresh
     * chunk.
     */
    private fun closeCurrentChunk() {
        val out = currentChunkOut ?: return
        val file = currentChunkFile ?: return
        try {
            out.flush()
            out.close()
            if (currentChunkPacketCount > 0 && file.exists()) {
                completedChunks.add(
                    ReplayChunk(
                        file = file,
                        startPtsUs = currentChunkStartPtsUs,
                        endPtsUs = currentChunkLastPtsUs,
                        hasVideoKeyframe = currentChunkHasKeyframe,
                        packetCount = currentChunkPacketCount
                    )
                )
            } else {
                file.delete()
            }
        } catch (e: Exception) {
            Log.e(TAG, "ปิด Chunk ล้มเหลว: ${e.message}", e)
        } finally {
            currentChunkOut = null
            currentChunkFile = null
            currentChunkStartPtsUs = -1L
            currentChunkLastPtsUs = -1L
            currentChunkHasKeyframe = false
            currentChunkPacketCount = 0
        }
    }

    /**
     * Example with 60 s: a newest pts of 200,000,000 µs gives a threshold of 110,000,000. A chunk
     * ending at 109,000,000 is deleted, and one ending at 112,000,000 stops the loop.
     */
    private fun pruneOldChunks(newestPtsUs: Long) {
        // ห้ามลบ chunk ขณะกำลังบันทึกไฟล์ Replay อยู่
        if (isSavingInProgress) return

        // เก็บเผื่อไว้เกินระยะเวลาเป้าหมายอีก 30 วินาที เพื่อให้หา Keyframe ก่อนจุดเริ่มได้
        val expireThresholdPts = newestPtsUs - (maxDurationUs + 30_000_000L)
        val iterator = completedChunks.iterator()
        while (iterator.hasNext()) {
            val chunk = iterator.next()
            if (chunk.endPtsUs < expireThresholdPts) {
                iterator.remove()
                try {
                    chunk.file.delete()
                } catch (_: Exception) {}
            } else {
                break // ก้อนไหนมีเวลาใหม่ ไม่ต้องตรวจต่อ
            }
        }
    }

    /**
     * ปิด chunk ปัจจุบันแล้วรวม chunk ที่เก็บไว้เป็นไฟล์ MP4 บน Dispatchers.IO
     * โดยอ่านข้อมูลจากไฟล์แคชลง Direct ByteBuffer ที่ใช้ซ้ำ
     */
    fun saveReplayToFile(outputFile: File, scope: CoroutineScope, onSuccess: (File) -> Unit, onError: (Throwable) -> Unit) {
        // This check and the empty-buffer check below call onError synchronously on the caller's
        // thread; every later result comes from the IO coroutine.
        val vFormat = videoFormat ?: run {
            onError(IllegalStateException("ยังไม่ได้รับสัญญาณวิดีโอจากหน้าจอ"))
            return
        }

        // Closing and reopening makes everything written so far readable from finished files while
        // recording continues in a new chunk opened at the last timestamp. That chunk may begin on
        // a non-keyframe, which is one reason the start search can backtrack.
        val chunksSnapshot = synchronized(lock) {
            val hadCurrentChunk = currentChunkOut != null
            val currentLastPts = currentChunkLastPtsUs
            if (hadCurrentChunk) {
                closeCurrentChunk()
                startNewChunk(currentLastPts)
            }
            // The filtered copy is taken under the lock, so later additions to or pruning of
            // completedChunks do not change the list being saved.
            completedChunks.filter { it.file.exists() && it.file.length() > 0L }.toList()
        }

        if (chunksSnapshot.isEmpty()) {
            onError(IllegalStateException("ยังไม่มีข้อมูลบันทึกในบัฟเฟอร์"))
            return
        }

        scope.launch(Dispatchers.IO) {
            isSavingInProgress = true
            var muxer: MediaMuxer? = null
            try {
                // คำนวณ PTS ปลายทางสูงสุด
                var newestPtsUs = chunksSnapshot.first().endPtsUs
                for (chunk in chunksSnapshot) {
                    if (newestPtsUs < chunk.endPtsUs) {
                        newestPtsUs = chunk.endPtsUs
                    }
                }

                // คำนวณ PTS เริ่มต้นเป้าหมาย
                // With 60 s and the newest PTS at 200,000,000 µs, the target start is 140,000,000
                // µs.
                val targetStartPtsUs = newestPtsUs - maxDurationUs

                Log.i(TAG, "saveReplay: newestPts=$newestPtsUs, targetStartPts=$targetStartPtsUs, targetDurationSec=$durationSec")

                // หา chunk สุดท้ายที่จบก่อนหรือตรงกับจุดเริ่มเป้าหมาย
                var firstChunkIndex = chunksSnapshot.indexOfLast { it.endPtsUs <= targetStartPtsUs }
                if (firstChunkIndex == -1) firstChunkIndex = 0
                
                // ถ้า chunk แรกไม่มี keyframe ให้ถอยกลับไปทีละก้อน ไม่เกิน 4 ก้อน (และไม่ต่ำกว่า index 0)
                var safeStartIndex = firstChunkIndex
                var backtracks = 0
                // Limited to four steps back, so a long run of chunks without keyframes can still
                // leave the start chunk without one; the base choice below then falls back to a
                // later keyframe.
                while (safeStartIndex > 0 && !chunksSnapshot[safeStartIndex].hasVideoKeyframe && backtracks < 4) {
                    safeStartIndex--
                    backtracks++
                }

                val selectedChunks = chunksSnapshot.subList(safeStartIndex, chunksSnapshot.size)
                Log.i(TAG, "saveReplay: เลือก ${selectedChunks.size} ก้อน จาก ${chunksSnapshot.size} ก้อน")
                
                // สแกนหา PTS ของ Keyframe ใน chunk ที่เลือก
                val sortedKeyframes = mutableListOf<Long>()
                
                // First pass: it reads only the headers, skipping payloads, to collect keyframe
                // timestamps. A length outside 1 byte to 10 MiB ends the reading of that chunk,
                // and the bytes after it are ignored.
                for (chunk in selectedChunks) {
                    val file = chunk.file
                    if (!file.exists()) continue
                    val input = DataInputStream(BufferedInputStream(FileInputStream(file), 64 * 1024))
                    try {
                        while (true) {
                            val isVideo = input.readBoolean()
                            val flags = input.readInt()
                            val ptsUs = input.readLong()
                            val size = input.readInt()
                            if (size <= 0 || size > 10 * 1024 * 1024) break
                            input.skipBytes(size) // Skip data only
                            if (isVideo && (flags and MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) {
                                sortedKeyframes.add(ptsUs)
                            }
                        }
                    } catch (_: EOFException) {
                    } finally {
                        input.close()
                    }
                }

                // Returning here still runs the finally block, so pruning resumes; no muxer or
                // output file exists yet.
                if (sortedKeyframes.isEmpty()) {
                    onError(IllegalStateException("ไม่พบ Video Keyframe ในช่วงไฮไลท์"))
                    return@launch
                }
                
                // Example with the newest pts at 200,000,000: keyframes at 138,000,000 and
                // 143,000,000 and a target of 140,000,000 give base 138,000,000, a clip of about
                // 62 s; with only 143,000,000 the clip is about 57 s.
                val candidateBefore = sortedKeyframes.filter { it <= targetStartPtsUs }.maxOrNull()
                val candidateAfter = sortedKeyframes.filter { it > targetStartPtsUs }.minOrNull()
                
                // ใช้ keyframe ล่าสุดก่อนจุดเริ่มเป้าหมาย ถ้าไม่มีให้ใช้ keyframe แรกหลังจุดนั้น
                val basePtsUs = when {
                    candidateBefore != null -> candidateBefore
                    candidateAfter != null -> candidateAfter
                    else -> sortedKeyframes.first()
                }

                Log.i(TAG, "saveReplay: พบ ${sortedKeyframes.size} keyframes, เลือก basePtsUs = $basePtsUs (targetStartPts=$targetStartPtsUs)")

                // Every track must be added before start(); aTrackIndex stays -1 without an audio
                // format, and the audio branch checks for that.
                muxer = MediaMuxer(outputFile.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
                val vTrackIndex = muxer.addTrack(vFormat)
                val aTrackIndex = audioFormat?.let { muxer.addTrack(it) } ?: -1
                muxer.start()

                var lastWriteVideoPtsUs = -1L
                var lastWriteAudioPtsUs = -1L
                var firstKeyFrameFound = false
                var videoCount = 0
                var audioCount = 0

                // One 4 MiB direct buffer holds most samples, and larger ones up to the 10 MiB
                // limit get a one-off buffer. Bytes pass through a 64 KiB array because
                // DataInputStream reads into arrays.
                val reusableBuffer = ByteBuffer.allocateDirect(4 * 1024 * 1024)
                val reusableBufferInfo = MediaCodec.BufferInfo()
                val tempReadBuffer = ByteArray(64 * 1024)

                for (chunk in selectedChunks) {
                    val file = chunk.file
                    if (!file.exists()) continue
                    val input = DataInputStream(BufferedInputStream(FileInputStream(file), 64 * 1024))
                    try {
                        while (true) {
                            val isVideo = input.readBoolean()
                            val flags = input.readInt()
                            val ptsUs = input.readLong()
                            val size = input.readInt()

                            if (size <= 0 || size > 10 * 1024 * 1024) break

                            // อ่านข้อมูลลง Direct ByteBuffer ที่ใช้ซ้ำ ถ้าแพ็กเก็ตใหญ่เกินความจุให้จองบัฟเฟอร์ใหม่
                            val targetBuffer = if (size <= reusableBuffer.capacity()) {
                                // clear() resets position and limit so the copy starts at 0; the
                                // flip below then limits the buffer to exactly this sample's size.
                                reusableBuffer.clear()
                                reusableBuffer
                            } else {
                                ByteBuffer.allocateDirect(size)
                            }

                            var bytesRead = 0
                            while (bytesRead < size) {
                                val toRead = minOf(size - bytesRead, tempReadBuffer.size)
                                input.readFully(tempReadBuffer, 0, toRead)
                                targetBuffer.put(tempReadBuffer, 0, toRead)
                                bytesRead += toRead
                            }
                            targetBuffer.flip() // เปลี่ยนสถานะเตรียม muxer เขียนดิสก์

                            if (isVideo) {
                                val isVideoKeyframe = (flags and MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0
                                // Video is skipped until a keyframe at or after basePtsUs is
                                // reached, so the file opens on that keyframe; when it is
                                // basePtsUs itself, it lands at relative time 0.
                                if (!firstKeyFrameFound) {
                                    if (ptsUs < basePtsUs) continue
                                    if (isVideoKeyframe) {
                                        firstKeyFrameFound = true
                                    } else {
                                        continue
                                    }
                                }
                                // Example: base 138,000,000 and a frame at 138,033,333 give 33,333
                                // µs.
                                var relPtsUs = maxOf(0L, ptsUs - basePtsUs)
                                
                                // ป้องกัน PTS ซ้ำหรือถอยหลัง โดยเลื่อนไปหลังค่าก่อนหน้า 1000 us
                                if (relPtsUs <= lastWriteVideoPtsUs) {
                                    relPtsUs = lastWriteVideoPtsUs + 1000L
                                }
                                lastWriteVideoPtsUs = relPtsUs
                                
                                // Offset 0 because the flipped buffer starts at the sample. The
                                // flags pass through unchanged, so keyframe marks reach the muxer.
                                reusableBufferInfo.set(0, size, relPtsUs, flags)
                                muxer.writeSampleData(vTrackIndex, targetBuffer, reusableBufferInfo)
                                videoCount++
                            } else {
                                // Audio needs its own track, a video keyframe already written and
                                // a timestamp not before the base, so the audio never starts ahead
                                // of the video.
                                if (aTrackIndex != -1 && firstKeyFrameFound && ptsUs >= basePtsUs) {
                                    var relPtsUs = maxOf(0L, ptsUs - basePtsUs)
                                    if (relPtsUs <= lastWriteAudioPtsUs) {
                                        relPtsUs = lastWriteAudioPtsUs + 1000L
                                    }
                                    lastWriteAudioPtsUs = relPtsUs
                                    
                                    reusableBufferInfo.set(0, size, relPtsUs, flags)
                                    muxer.writeSampleData(aTrackIndex, targetBuffer, reusableBufferInfo)
                                    audioCount++
                                }
                            }
                        }
                    } catch (_: EOFException) {
                    } finally {
                        input.close()
                    }
                }

                // With no video written, this throws into the catch below, which releases the muxer,
                // deletes the output file and reports the error.
                if (videoCount == 0) {
                    throw IllegalStateException("ไม่มีเฟรมวิดีโอที่สามารถบันทึกได้")
                }

                // Reached only after at least one video sample was written; the catch block
                // handles stopping and releasing when anything fails.
                muxer.stop()
                muxer.release()
                
                // Taken from the last relative video timestamp: 59,966,000 µs is logged as 60.0 s.
                val finalDurationSec = if (lastWriteVideoPtsUs > 0) lastWriteVideoPtsUs / 1_000_000.0 else 0.0
                Log.i(TAG, "บันทึกไฮไลท์สำเร็จ (Direct Streaming): ${outputFile.name} (วิดีโอ $videoCount เฟรม, เสียง $audioCount เฟรม, ความยาว ${"%.1f".format(finalDurationSec)}s)")
                
                // Runs on the IO coroutine, not on the thread that called saveReplayToFile.
                onSuccess(outputFile)
            } catch (t: Throwable) {
                Log.e(TAG, "เกิดข้อผิดพลาดในการสร้าง Replay File: ${t.message}", t)
                // A started muxer is stopped on its own first: a stop that throws inside release
                // would skip freeing it.
                try {
                    muxer?.stop()
                } catch (_: Exception) {}
                try {
                    muxer?.release()
                } catch (_: Exception) {}
                try {
                    outputFile.delete()
                } catch (_: Exception) {}
                onError(t)
            } finally {
                // In finally, so pruning resumes after success, failure and the early return
                // alike.
                isSavingInProgress = false
            }
        }
    }

    /**
     * Closes the open stream, empties the chunk list and deletes the cached files. Recording then
     * resumes only at the next video keyframe, because no chunk is open and none is listed. A save
     * already running keeps its snapshot and skips chunks whose files no longer exist.
     */
    fun clear() {
        synchronized(lock) {
            try {
                currentChunkOut?.flush()
                currentChunkOut?.close()
            } catch (_: Exception) {}
            currentChunkOut = null
            currentChunkFile = null
            completedChunks.clear()
            cleanupCacheDir()
        }
    }
}
