// Stand-in for the Media for Mobile video library (org.m4m), whose composer transcodes through the
// device's codecs and is not served. This one copies the source files to the target file as they
// are (no re-encoding) and reports start, progress, completion and errors as the real one does.
package org.m4m

import org.m4m.android.AndroidMediaObjectFactory
import org.m4m.domain.MediaFormat
import org.m4m.domain.MediaFormatType
import org.m4m.domain.MediaSource
import org.m4m.domain.MultipleMediaSource
import org.m4m.domain.Pipeline
import org.m4m.domain.ProgressTracker
import org.m4m.domain.Render
import org.m4m.domain.Resolution
import kotlin.concurrent.thread

class Uri(private val uri: String) {
    fun getString(): String = uri
}

interface IProgressListener {
    fun onMediaStart()
    fun onMediaProgress(progress: Float)
    fun onMediaDone()
    fun onMediaStop()
    fun onError(exception: Exception)
}

open class AudioFormat(nativeFormat: android.media.MediaFormat) : MediaFormat(nativeFormat) {
    fun getAudioSampleRateInHz(): Int = getInteger(android.media.MediaFormat.KEY_SAMPLE_RATE)
}

open class VideoFormat(nativeFormat: android.media.MediaFormat) : MediaFormat(nativeFormat) {
    var width = nativeFormat.getInteger(android.media.MediaFormat.KEY_WIDTH)
    var height = nativeFormat.getInteger(android.media.MediaFormat.KEY_HEIGHT)

    fun getVideoFrameSize() = Resolution(width, height)
}

class MediaFile(val mediaSource: MediaSource) {
    /**
     * The index is ignored here: this returns the first video track's format, whereas the
     * library's composer picks the track by its index.
     */
    fun getVideoFormat(index: Int): VideoFormat? =
            mediaSource.getMediaFormatByType(MediaFormatType.VIDEO) as VideoFormat?
}

class MediaFileInfo(val factory: AndroidMediaObjectFactory) {
    lateinit var file: MediaFile
    lateinit var source: MediaSource
    var audioFormat: AudioFormat? = null
}

class MediaComposer(var factory: AndroidMediaObjectFactory, var progressListener: IProgressListener) {
    var multipleMediaSource = MultipleMediaSource()
    var progressTracker = ProgressTracker()
    var sink: Render? = null
    var pipeline: Pipeline? = null
    var audioFormat: AudioFormat? = null
    var videoFormat: VideoFormat? = null

    /**
     * Unlike the library's composer, this one has no stop method, so onMediaStop is never called
     * on the progress listener.
     */
    fun start() {
        val pipeline = Pipeline(multipleMediaSource.mediaFiles.map { it.mediaSource }, sink)
        this.pipeline = pipeline
        thread {
            try {
                progressListener.onMediaStart()
                progressListener.onMediaProgress(0f)
                progressTracker.finish = multipleMediaSource.mediaFiles.sumOf { it.mediaSource.length() }
                pipeline.process()
                pipeline.release()
            } catch (e: Exception) {
                pipeline.release()
                progressListener.onError(e)
                return@thread
            }
            progressListener.onMediaProgress(1f)
            progressListener.onMediaDone()
        }
    }
}
