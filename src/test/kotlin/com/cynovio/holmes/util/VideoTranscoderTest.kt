/*
 * Runs VideoTranscoder on a file of random bytes that Robolectric's media shadows describe, and
 * records every listener callback. recordedVideo writes 300 KB to a temporary file. When asked, it
 * also registers a video track, an audio track and a rotation of 90 for that file. Recorder
 * collects events and progress and releases a latch on done or error, so each test waits up to ten
 * seconds before it checks. With tracks, the output must equal the input and progress must climb
 * from 0 to 1. Without tracks, stop then error must be reported and no output written.
 */
package com.cynovio.holmes.util

import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.m4m.IProgressListener
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class VideoTranscoderTest {

    @get:Rule
    val folder = TemporaryFolder()

    private val context = RuntimeEnvironment.getApplication()

    /**
     * The latch counts down only on done or error, so await returns true once either end is
     * reached; start and stop only add to events.
     */
    private class Recorder : IProgressListener {
        val events = mutableListOf<String>()
        val progress = mutableListOf<Float>()
        var error: Exception? = null
        val finished = CountDownLatch(1)
        override fun onMediaStart() { events += "start" }
        override fun onMediaProgress(progress: Float) { this.progress += progress }
        override fun onMediaDone() { events += "done"; finished.countDown() }
        override fun onMediaStop() { events += "stop" }
        override fun onError(exception: Exception) { error = exception; events += "error"; finished.countDown() }
    }

    private fun recordedVideo(withTracks: Boolean): File {
        // Random bytes fix the size but not the content, so the tests compare against bytes read
        // back, never a constant.
        val file = folder.newFile("VID_1.mp4").apply { writeBytes(Random.nextBytes(300 * 1024)) }
        if (withTracks) {
            // Extractor tracks are keyed by the data source built from the file path; the metadata
            // below is keyed by the overload without headers.
            val source = DataSource.toDataSource(context, Uri.parse(file.path), null)
            ShadowMediaExtractor.addTrack(source, MediaFormat.createVideoFormat("video/avc", 640, 480), ByteArray(0))
            ShadowMediaExtractor.addTrack(source, MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2), ByteArray(0))
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(context, Uri.parse(file.path)),
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "90")
        }
        return file
    }

    @Test
    fun transcodesTheRecordedVideoIntoTheOutputFileAndReportsProgressAndCompletion() {
        val original = recordedVideo(withTracks = true)
        val output = File(folder.root, "VID_1_transcoded.mp4")
        val listener = Recorder()

        VideoTranscoder(context, original.path, org.m4m.Uri(output.path)).transcode(listener)

        assertTrue(listener.finished.await(10, TimeUnit.SECONDS))
        assertEquals(listOf("start", "done"), listener.events)
        // The transcoded file must hold the same bytes as the recorded one.
        assertArrayEquals(original.readBytes(), output.readBytes())
        assertEquals(0f, listener.progress.first())
        assertEquals(1f, listener.progress.last())
        // Progress must never go down and must be reported more than three times.
        assertTrue(listener.progress.zipWithNext().all { (a, b) -> a <= b } && listener.progress.size > 3)
    }

    @Test
    fun aFileThatCannotBeTranscodedIsReportedAndTheOriginalKept() {
        val original = recordedVideo(withTracks = false)
        // The original bytes are read before the transcode, so any change it makes to the file
        // would show.
        val bytes = original.readBytes()
        val output = File(folder.root, "VID_1_transcoded.mp4")
        val listener = Recorder()

        VideoTranscoder(context, original.path, org.m4m.Uri(output.path)).transcode(listener)

        assertTrue(listener.finished.await(10, TimeUnit.SECONDS))
        assertEquals(listOf("stop", "error"), listener.events)
        // A failed transcode must leave no output file behind.
        assertFalse(output.exists())
        assertArrayEquals(bytes, original.readBytes())
    }
}
