package com.cynovio.holmes.util

import android.content.Context
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.util.collection.CollectionUtil
import java.io.IOException
import r.c.a_2
import r.c.b
import r.c.d
import r.c.e
import r.c.f_2
import r.c.g
import r.c.i.n_2
import media.frame.f0
import media.frame.q0

/**
 * Transcodes a video file into [transcodedFileUri].
 */
class VideoTranscoder(
        private val context: Context,
        mediaPath: String,
        private var transcodedFileUri: g) {

    private val originalFileUri: g = g(mediaPath)

    private val videoMimeType = "video/avc"
    private val videoBitRateInKBytes = 3000
    private val videoFrameRate = 30
    private val videoIFrameInterval = 1
    private val audioMimeType = "audio/mp4a-latm"
    private val audioBitRate = 96 * 1024

    private var factory: r.c.i.a_2? = null
    private var mediaComposer: d? = null
    private var mediaFileInfo: f_2? = null
    private var audioFormat: a_2? = null

    companion object {
        private val TAG: String = VideoTranscoder::class.java.simpleName
    }


    fun configureAudioEncoder(mediaComposer: d) {
        // This must run after setTranscodeParameters has filled mediaFileInfo; otherwise the cast
        // fails on null.
        val format = mediaFileInfo?.d as a_2
        audioFormat = format
        val sampleRate = format.g()
        // A missing channel count surfaces as a NullPointerException here and is rethrown with a
        // clearer message.
        val channelCount = try {
            format.b(MediaFormat.KEY_CHANNEL_COUNT)
        } catch (e: NullPointerException) {
            throw RuntimeException("No info available.")
        }

        val config = r.c.i.b(audioMimeType, sampleRate, channelCount)
        config.b.setInteger("bitrate", audioBitRate)
        config.b.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC) // where MediaCodecInfo.CodecProfileLevel.AACObjectLC == 2
        mediaComposer.q = config
    }

    fun configureVideoEncoder(mediaComposer: d, width: Int, height: Int) {
        val config = n_2(videoMimeType, width, height)
        // The bit rate is lowered for small frames.
        val videoBitRateInBits = 1024 * videoBitRateInKBytes.let { bitRateInBytes ->
            val totalBitRateInBits = bitRateInBytes.toDouble()
            // The pixel rate is width × height × frame rate × 2, scaled by 0.00007 and compared
            // with the configured rate; e.g. 640×480 gives 640·480·30·2·0.00007 ≈ 1290, below
            // 3000, so 1290 is used.
            val totalPixelRate = (config.a * config.b * videoFrameRate * 2).toDouble()
            val ppb = totalPixelRate * 0.00007
            // Both branches are multiplied by 1024, so the result is in bits per second.
            if (ppb < totalBitRateInBits) ppb.toInt() else bitRateInBytes
        }
        config.f("bitrate", videoBitRateInBits)
        config.f("frame-rate", videoFrameRate)
        config.f("i-frame-interval", videoIFrameInterval)
        config.c.setInteger(MediaFormat.KEY_WIDTH, width)
        config.c.setInteger(MediaFormat.KEY_HEIGHT, height)
        // The width and height are written back after the bit rate has been derived from the
        // values the config had at construction.
        config.a = width
        config.b = height
        mediaComposer.r_3 = config
    }

    @Throws(IOException::class)
    fun setTranscodeParameters(mediaComposer: d) {
        val info = f_2(r.c.i.a_2(context))
        mediaFileInfo = info
        info.let {
            val source = it.a.a(originalFileUri)
            it.c = source
            it.b = e(source)
            var index = 0
            for (format in source.D()) {
                it.c.P(index++)
            }
            // VideoStreamId.
            it.b.a()

            // AudioStreamId.
            it.d = it.b.a.m(q0.AUDIO) as a_2?
        }
        // Adds the original file to the composer's sources.
        val fileSource = e(mediaComposer.f.a(originalFileUri))
        val sources = mediaComposer.g
        // A new source without audio is rejected when the first source has audio, so the composed
        // tracks stay consistent.
        if (sources.f.size != 0) {
            val audioTrack = fileSource.a.m(q0.AUDIO) as a_2?
            if (sources.f.first.a.m(q0.AUDIO) as a_2? != null && audioTrack == null) {
                throw RuntimeException("The stream you are trying to add has no audio track, but the first added stream has audio track. Please select a stream with audio track.")
            }
        }
        sources.f.add(fileSource)
        // The iterator is rebuilt after every add so that it starts again at the first source.
        sources.g = sources.f.iterator()
        sources.h = sources.g.next()
        sources.l = sources.f.size == 1
        // The rotation is read from the file's metadata; the retriever is released before the
        // value is parsed.
        val orientation = mediaFileInfo?.let { mediaFileInfo ->
            val dataSource = mediaFileInfo.b.a.f
            MediaMetadataRetriever().run {
                setDataSource(dataSource.b, Uri.parse((dataSource.c ?: throw IllegalStateException("File not set")).a))
                val result = extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
                release()
                // A file with no rotation entry yields null, and toInt() then throws, which
                // transcode catches.
                result
            }.toInt()
        }
        orientation?.let {
            mediaComposer.l =
                    mediaComposer.f.c(
                            transcodedFileUri.a,
                            orientation,
                            mediaComposer.o,
                            mediaComposer.p)
        }
        // Width and height come from the first added source, not necessarily the file just added.
        val width = CollectionUtil.getFirst<e>(mediaComposer.g.f)!!.a().g().f
        val height = CollectionUtil.getFirst<e>(mediaComposer.g.f)!!.a().g().g
        // The video encoder is configured before the audio encoder; both need the source state set
        // above.
        configureVideoEncoder(mediaComposer, width, height)
        configureAudioEncoder(mediaComposer)
    }

    fun stopTranscoding() {
        try {
            mediaComposer?.let {
                it.m?.let {
                    for (node in it.a.f()) {
                        (node as f0).stop()
                    }
                }
                // onMediaStop is always called, even when there are no nodes to stop.
                it.o.onMediaStop()
            }
        } catch (exception: Exception) {
            Logger.e(TAG, "Error stopping video transcoding.")
        }
    }

    fun transcode(iProgressListener: b) {
        try {
            val androidFactory = r.c.i.a_2(context)
            factory = androidFactory
            val composer = d(androidFactory, iProgressListener)
            mediaComposer = composer
            setTranscodeParameters(composer)
            mediaComposer?.a()
        } catch (exception: Exception) {
            Logger.e(TAG, "Error transcoding video file.", exception)
            // Partial work is stopped before the listener is told about the error.
            stopTranscoding()
            iProgressListener.onError(exception)
        }
    }
}
