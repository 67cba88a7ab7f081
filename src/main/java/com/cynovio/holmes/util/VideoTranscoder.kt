/*
 * Transcodes one video file to H.264 video and AAC-LC audio with the m4m MediaComposer. transcode
 * builds the factory and composer and stores them in fields, then setTranscodeParameters opens the
 * source, selects all its tracks and adds it to the composer's multiple media source. It then
 * reads the rotation to create the sink, and configures the video encoder from the first file's
 * frame size and then the audio encoder. Only after that is the composer started. Any exception on
 * this path goes to stopTranscoding, which stops the pipeline's source nodes, and then to the
 * listener's onError.
 */
package com.cynovio.holmes.util

import android.content.Context
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.util.collection.CollectionUtil
import java.io.IOException
import org.m4m.AudioFormat
import org.m4m.IProgressListener
import org.m4m.MediaComposer
import org.m4m.MediaFile
import org.m4m.MediaFileInfo
import org.m4m.Uri
import org.m4m.android.AndroidMediaObjectFactory
import org.m4m.android.AudioFormatAndroid
import org.m4m.android.VideoFormatAndroid
import org.m4m.domain.MediaFormatType
import media.frame.Controllable

/**
 * Transcodes a video file into [transcodedFileUri].
 */
class VideoTranscoder(
        private val context: Context,
        mediaPath: String,
        private var transcodedFileUri: Uri) {

    /**
     * The same source Uri is opened twice: once for mediaFileInfo and once as the composer's media
     * source.
     */
    private val originalFileUri: Uri = Uri(mediaPath)

    private val videoMimeType = "video/avc"
    private val videoBitRateInKBytes = 3000
    private val videoFrameRate = 30
    private val videoIFrameInterval = 1
    private val audioMimeType = "audio/mp4a-latm"
    /**
     * 96 * 1024 = 98,304, stored under the "bitrate" key.
     */
    private val audioBitRate = 96 * 1024

    /**
     * Null until transcode runs, so calling stopTranscoding before that does nothing.
     */
    private var factory: AndroidMediaObjectFactory? = null
    private var mediaComposer: MediaComposer? = null
    private var mediaFileInfo: MediaFileInfo? = null
    private var audioFormat: AudioFormat? = null

    companion object {
        private val TAG: String = VideoTranscoder::class.java.simpleName
    }


    fun configureAudioEncoder(mediaComposer: MediaComposer) {
        // This must run after setTranscodeParameters has filled mediaFileInfo; without an audio
        // format the audio encoder is left unconfigured.
        val format = mediaFileInfo?.audioFormat as AudioFormat? ?: return
        audioFormat = format
        val sampleRate = format.getAudioSampleRateInHz()
        // A missing channel count surfaces as a RuntimeException, which transcode catches and
        // reports.
        val channelCount = try {
            format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
        } catch (e: NullPointerException) {
            throw RuntimeException("No info available.")
        }

        val config = AudioFormatAndroid(audioMimeType, sampleRate, channelCount)
        config.nativeFormat.setInteger("bitrate", audioBitRate)
        config.nativeFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC) // where MediaCodecInfo.CodecProfileLevel.AACObjectLC == 2
        mediaComposer.audioFormat = config
    }

    fun configureVideoEncoder(mediaComposer: MediaComposer, width: Int, height: Int) {
        val config = VideoFormatAndroid(videoMimeType, width, height)
        // The bit rate is lowered for small frames.
        val videoBitRateInBits = 1024 * videoBitRateInKBytes.let { bitRateInBytes ->
            val totalBitRateInBits = bitRateInBytes.toDouble()
            // Worked numbers: 1280x720 gives 1280*720*30*2 = 55,296,000 and ppb = 3870.72, which
            // is not below 3000, so 3000*1024 = 3,072,000. 640x480 gives 18,432,000 and ppb =
            // 1290.24, so 1290*1024 = 1,320,960.
            val totalPixelRate = (config.width * config.height * videoFrameRate * 2).toDouble()
            val ppb = totalPixelRate * 0.00007
            if (ppb < totalBitRateInBits) ppb.toInt() else bitRateInBytes
        }
        config.setInteger("bitrate", videoBitRateInBits)
        config.setInteger("frame-rate", videoFrameRate)
        // With an interval of 1, a key frame is requested every second.
        config.setInteger("i-frame-interval", videoIFrameInterval)
        config.nativeFormat.setInteger(MediaFormat.KEY_WIDTH, width)
        config.nativeFormat.setInteger(MediaFormat.KEY_HEIGHT, height)
        config.width = width
        config.height = height
        mediaComposer.videoFormat = config
    }

    @Throws(IOException::class)
    fun setTranscodeParameters(mediaComposer: MediaComposer) {
        val info = MediaFileInfo(AndroidMediaObjectFactory(context))
        mediaFileInfo = info
        info.let {
            val source = it.factory.createMediaSource(originalFileUri)
            it.source = source
            it.file = MediaFile(source)
            var index = 0
            // Selects every track by position, in the order that getMediaFormats returns them.
            for (format in source.getMediaFormats()) {
                it.source.selectTrack(index++)
            }
            // VideoStreamId.
            it.file.getVideoFormat(0)

            // AudioStreamId.
            it.audioFormat = it.file.mediaSource.getMediaFormatByType(MediaFormatType.AUDIO) as AudioFormat?
        }
        // Adds the original file to the composer's sources.
        val fileSource = MediaFile(mediaComposer.factory.createMediaSource(originalFileUri))
        val sources = mediaComposer.multipleMediaSource
        // Rejects a file without audio when the first file already added has audio.
        if (sources.mediaFiles.size != 0) {
            val audioTrack = fileSource.mediaSource.getMediaFormatByType(MediaFormatType.AUDIO) as AudioFormat?
            if (sources.mediaFiles.first.mediaSource.getMediaFormatByType(MediaFormatType.AUDIO) as AudioFormat? != null && audioTrack == null) {
                throw RuntimeException("The stream you are trying to add has no audio track, but the first added stream has audio track. Please select a stream with audio track.")
            }
        }
        sources.mediaFiles.add(fileSource)
        // The iterator restarts at the head, so currentMediaFile is the first file; isLastFile is
        // true only when this is the sole file.
        sources.mediaFileIterator = sources.mediaFiles.iterator()
        sources.currentMediaFile = sources.mediaFileIterator.next()
        sources.isLastFile = sources.mediaFiles.size == 1
        val orientation = mediaFileInfo?.let { mediaFileInfo ->
            val dataSource = mediaFileInfo.file.mediaSource.mediaExtractor
            MediaMetadataRetriever().run {
                // Throws IllegalStateException when the extractor has no Uri.
                setDataSource(dataSource.context, android.net.Uri.parse((dataSource.uri ?: throw IllegalStateException("File not set")).getString()))
                val result = extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
                // The retriever is released before the rotation string is parsed.
                release()
                result
            }.toInt()
        }
        // The sink is created only when a rotation was obtained, and it is passed the composer's
        // progress listener and tracker.
        orientation?.let {
            mediaComposer.sink =
                    mediaComposer.factory.createSink(
                            transcodedFileUri.getString(),
                            orientation,
                            mediaComposer.progressListener,
                            mediaComposer.progressTracker)
        }
        // Both dimensions come from the first file in the composer's list. The !! operators throw
        // when there is no file or video format, and transcode catches that.
        val width = CollectionUtil.getFirst<MediaFile>(mediaComposer.multipleMediaSource.mediaFiles)!!.getVideoFormat(0)!!.getVideoFrameSize().width
        val height = CollectionUtil.getFirst<MediaFile>(mediaComposer.multipleMediaSource.mediaFiles)!!.getVideoFormat(0)!!.getVideoFrameSize().height
        configureVideoEncoder(mediaComposer, width, height)
        // Audio comes last because it reads the mediaFileInfo filled in above.
        configureAudioEncoder(mediaComposer)
    }

    fun stopTranscoding() {
        try {
            mediaComposer?.let {
                it.pipeline?.let {
                    // Each source node is cast to Controllable. A failed cast or stop ends the
                    // loop, and the exception is only logged.
                    for (node in it.topologySolver.sources) {
                        (node as Controllable).stop()
                    }
                }
                // The stop is reported after the sources have been stopped.
                it.progressListener.onMediaStop()
            }
        } catch (exception: Exception) {
            Logger.e(TAG, "Error stopping video transcoding.")
        }
    }

    fun transcode(iProgressListener: IProgressListener) {
        try {
            val androidFactory = AndroidMediaObjectFactory(context)
            // Both fields are assigned before setTranscodeParameters so that stopTranscoding in
            // the catch can reach the composer.
            factory = androidFactory
            val composer = MediaComposer(androidFactory, iProgressListener)
            mediaComposer = composer
            setTranscodeParameters(composer)
            mediaComposer?.start()
        } catch (exception: Exception) {
            Logger.e(TAG, "Error transcoding video file.", exception)
            // Stops first and then notifies the listener, so onError comes after onMediaStop when
            // a composer exists.
            stopTranscoding()
            iProgressListener.onError(exception)
        }
    }
}
