/*
 * Combines a separate video file and audio file into one MPEG-4 file. It copies the compressed
 * samples through MediaExtractor into MediaMuxer without re-encoding them. mux wraps the work so
 * that any exception is logged by class name and reported as false. Samples go to a ".muxing" file
 * beside the output, interleaved by timestamp, and that file is renamed onto the output only when
 * both tracks wrote samples and it is non-empty. The finally block stops and releases everything
 * under runCatching and deletes any leftover temporary file.
 */
package app.mdm.mobile.core

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.util.Log
import java.io.File
import java.nio.ByteBuffer

object StreamMuxer {
    /**
     * Every sample buffer is at least this size, even when the track format reports a smaller
     * maximum input size.
     */
    private const val DEFAULT_SAMPLE_BUFFER = 8 * 1024 * 1024
    /**
     * A format declaring a maximum input size above this is rejected instead of allocating a
     * larger buffer.
     */
    private const val MAX_SAMPLE_BUFFER = 32 * 1024 * 1024

    @JvmStatic
    fun mux(videoPath: String, audioPath: String, outputPath: String): Boolean =
        try {
            muxInternal(videoPath, audioPath, outputPath)
        } catch (error: Exception) {
            // Only the exception's class name is logged, not its message or the file paths.
            Log.w(
                "MDM",
                "Separate-track mux failed (${error.javaClass.simpleName})",
            )
            false
        }

    private fun muxInternal(
        videoPath: String,
        audioPath: String,
        outputPath: String,
    ): Boolean {
        val video = File(videoPath)
        val audio = File(audioPath)
        val output = File(outputPath)
        // Failed require and check calls throw exceptions that mux turns into a false result.
        require(video.isFile && audio.isFile) {
            "A downloaded video or audio track is missing."
        }
        output.parentFile?.let { folder ->
            require(folder.isDirectory || folder.mkdirs()) {
                "Could not create the video output folder."
            }
        }
        // The temporary file sits in the output's folder, so the final renameTo stays within one
        // directory.
        val temporary = File(output.parentFile ?: File("."), "${output.name}.muxing")
        // A stale temporary file from an earlier run is removed first, so the new muxer starts
        // from an empty file.
        check(!temporary.exists() || temporary.delete()) {
            "Could not clear the unfinished mux file."
        }

        var muxer: MediaMuxer? = null
        // Marks that stop() is still owed; the finally block calls stop only while this is true.
        var started = false
        val videoExtractor = MediaExtractor()
        val audioExtractor = MediaExtractor()
        try {
            videoExtractor.setDataSource(video.absolutePath)
            audioExtractor.setDataSource(audio.absolutePath)
            // Only the first track whose MIME type starts with the prefix is copied; any other
            // tracks are ignored.
            val videoTrack = findTrack(videoExtractor, "video/")
                ?: throw IllegalArgumentException(
                    "The downloaded video track has no supported video stream."
                )
            val audioTrack = findTrack(audioExtractor, "audio/")
                ?: throw IllegalArgumentException(
                    "The downloaded audio track has no supported audio stream."
                )
            val videoFormat = videoExtractor.getTrackFormat(videoTrack)
            val audioFormat = audioExtractor.getTrackFormat(audioTrack)
            videoExtractor.selectTrack(videoTrack)
            audioExtractor.selectTrack(audioTrack)

            val createdMuxer = MediaMuxer(
                temporary.absolutePath,
                MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4,
            )
            muxer = createdMuxer
            // Both tracks must be added before start(), which is why the sample loop begins only
            // after these calls.
            val videoOutputTrack = createdMuxer.addTrack(videoFormat)
            val audioOutputTrack = createdMuxer.addTrack(audioFormat)
            createdMuxer.start()
            started = true

            val videoBuffer = sampleBuffer(videoFormat)
            val audioBuffer = sampleBuffer(audioFormat)
            val sampleInfo = MediaCodec.BufferInfo()
            var hasVideo = false
            var hasAudio = false
            var nextVideoTime = videoExtractor.sampleTime
            var nextAudioTime = audioExtractor.sampleTime
            // Interleave both tracks by timestamp; a time of -1 marks an exhausted track.
            while (nextVideoTime >= 0 || nextAudioTime >= 0) {
                // Ties go to video. For example, video times 0 and 33000 with audio times 0 and
                // 21000 are written as video 0, audio 0, audio 21000, video 33000. Once one time
                // is -1, the other track is always chosen.
                val writeVideo = nextAudioTime < 0 ||
                    (nextVideoTime >= 0 && nextVideoTime <= nextAudioTime)
                val extractor = if (writeVideo) videoExtractor else audioExtractor
                val buffer = if (writeVideo) videoBuffer else audioBuffer
                val outputTrack = if (writeVideo) videoOutputTrack else audioOutputTrack
                // Resets the position so readSampleData fills the buffer from offset 0.
                buffer.clear()
                val size = extractor.readSampleData(buffer, 0)
                // A negative size means the track has no more samples, so it is marked exhausted
                // and the loop picks the other track.
                if (size < 0) {
                    if (writeVideo) nextVideoTime = -1L else nextAudioTime = -1L
                    continue
                }
                // Time and flags are read before advance(), so they describe the sample that was
                // just read.
                sampleInfo.set(0, size, extractor.sampleTime, extractor.sampleFlags)
                createdMuxer.writeSampleData(outputTrack, buffer, sampleInfo)
                if (writeVideo) {
                    hasVideo = true
                    videoExtractor.advance()
                    nextVideoTime = videoExtractor.sampleTime
                } else {
                    hasAudio = true
                    audioExtractor.advance()
                    nextAudioTime = audioExtractor.sampleTime
                }
            }

            // If either track wrote nothing, this throws, and the finally block deletes the
            // partial temporary file.
            check(hasVideo && hasAudio) {
                "The downloaded tracks contain no media samples."
            }
            createdMuxer.stop()
            // Clearing these flags before release keeps the finally block from calling stop or
            // release on this muxer a second time.
            started = false
            createdMuxer.release()
            muxer = null
            videoExtractor.release()
            audioExtractor.release()

            check(temporary.isFile && temporary.length() != 0L) {
                "The combined video is empty."
            }
            if (temporary.renameTo(output)) {
                return true
            }

            // The direct rename failed: move the existing output aside, then retry.
            val backup = File(output.parentFile ?: File("."), "${output.name}.previous")
            // An existing backup is left untouched, and the mux fails instead of overwriting it.
            check(!backup.exists()) {
                "A previous mux backup needs recovery."
            }
            val hadOutput = output.exists()
            if (hadOutput) {
                check(output.renameTo(backup)) {
                    "Could not preserve the existing video file."
                }
            }
            // Second attempt after the old output was moved aside; on success the backup is
            // discarded.
            if (temporary.renameTo(output)) {
                if (hadOutput) backup.delete()
                return true
            }
            // Puts the old output back before reporting failure.
            if (hadOutput) backup.renameTo(output)
            throw IllegalStateException("Could not finish writing the combined video.")
        } finally {
            // Runs on success too, where the extractors were already released; runCatching keeps
            // one failing cleanup from skipping the rest.
            if (started) runCatching { muxer?.stop() }
            runCatching { muxer?.release() }
            runCatching { videoExtractor.release() }
            runCatching { audioExtractor.release() }
            // After a successful rename the temporary file no longer exists, so this removes only
            // unfinished output.
            if (temporary.exists()) temporary.delete()
        }
    }

    /**
     * Returns null when no track has a MIME string starting with the prefix, including tracks with
     * no MIME at all.
     */
    private fun findTrack(extractor: MediaExtractor, prefix: String): Int? {
        for (index in 0 until extractor.trackCount) {
            val mime = extractor.getTrackFormat(index).getString(MediaFormat.KEY_MIME)
            if (mime?.startsWith(prefix) == true) return index
        }
        return null
    }

    private fun sampleBuffer(format: MediaFormat): ByteBuffer {
        // A missing or unreadable maximum input size falls back to 8 MiB.
        val inputSize = if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
            runCatching { format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) }
                .getOrDefault(DEFAULT_SAMPLE_BUFFER)
        } else {
            DEFAULT_SAMPLE_BUFFER
        }
        // Rejects zero, negative or over-32-MiB sizes.
        require(inputSize in 1..MAX_SAMPLE_BUFFER) {
            "A media sample is larger than the safe mux buffer limit."
        }
        // For example, a reported size of 100000 allocates 8 MiB, while a reported size of 16 MiB
        // allocates 16 MiB.
        return ByteBuffer.allocateDirect(inputSize.coerceAtLeast(DEFAULT_SAMPLE_BUFFER))
    }
}
