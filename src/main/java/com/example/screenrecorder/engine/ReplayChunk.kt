/*
 * Pairs a file with start and end PtsUs values, a keyframe flag and a packet count; only the end
 * value can change after creation.
 */
package com.example.screenrecorder.engine

import java.io.File

data class ReplayChunk(
    val file: File,
    val startPtsUs: Long,
    var endPtsUs: Long,
    val hasVideoKeyframe: Boolean,
    val packetCount: Int
)
