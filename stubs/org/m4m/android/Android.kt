// Stand-in for the Android layer of the Media for Mobile video library (org.m4m.android): the
// object factory, the Android-backed formats and the extractor (see org/m4m/MediaComposer.kt).
package org.m4m.android

import android.content.Context
import android.media.MediaExtractor
import java.io.IOException
import org.m4m.AudioFormat
import org.m4m.IProgressListener
import org.m4m.Uri
import org.m4m.VideoFormat
import org.m4m.domain.MediaFormat
import org.m4m.domain.MediaSource
import org.m4m.domain.ProgressTracker
import org.m4m.domain.Render

class AudioFormatAndroid(nativeFormat: android.media.MediaFormat) : AudioFormat(nativeFormat) {
    constructor(mimeType: String, sampleRate: Int, channelCount: Int) :
            this(android.media.MediaFormat.createAudioFormat(mimeType, sampleRate, channelCount))
}

class VideoFormatAndroid(nativeFormat: android.media.MediaFormat) : VideoFormat(nativeFormat) {
    constructor(mimeType: String, width: Int, height: Int) :
            this(android.media.MediaFormat.createVideoFormat(mimeType, width, height))
}

/** Reads the track formats of the file at [uri] through the device's media extractor, which cannot open a file without tracks. */
class MediaExtractorPlugin(val context: Context, val uri: Uri) {
    private val formats: List<MediaFormat>

    init {
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(context, android.net.Uri.parse(uri.getString()), null)
            if (extractor.trackCount == 0) throw IOException("Failed to instantiate extractor.")
            formats = (0 until extractor.trackCount).map {
                val format = extractor.getTrackFormat(it)
                if (format.getString(android.media.MediaFormat.KEY_MIME)!!.startsWith("video"))
                    VideoFormatAndroid(format) else AudioFormatAndroid(format)
            }
        } finally {
            extractor.release()
        }
    }

    fun getMediaFormats(): List<MediaFormat> = formats
}

class AndroidMediaObjectFactory(private val context: Context) {
    fun createMediaSource(uri: Uri) = MediaSource(MediaExtractorPlugin(context, uri))

    fun createSink(path: String, orientation: Int, progressListener: IProgressListener,
                   progressTracker: ProgressTracker) = Render(path, orientation, progressListener, progressTracker)
}
