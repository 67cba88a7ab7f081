// Stand-in for the domain package of the Media for Mobile video library (org.m4m.domain): media
// formats, the source, the multi-file source, the pipeline and the file sink (see MediaComposer.kt).
package org.m4m.domain

import media.frame.Controllable
import org.m4m.IProgressListener
import org.m4m.MediaFile
import org.m4m.android.MediaExtractorPlugin
import java.io.File
import java.io.FileOutputStream
import java.util.LinkedList

enum class MediaFormatType(private val prefix: String) {
    VIDEO("video"), AUDIO("audio");

    override fun toString() = prefix
}

abstract class MediaFormat(val nativeFormat: android.media.MediaFormat) {
    val mimeType: String get() = nativeFormat.getString(android.media.MediaFormat.KEY_MIME)!!

    fun getInteger(key: String): Int = nativeFormat.getInteger(key)

    fun setInteger(key: String, value: Int) = nativeFormat.setInteger(key, value)
}

class Resolution(val width: Int, val height: Int)

class ProgressTracker {
    var finish = 0L
    var current = 0L

    fun getProgress(): Float = if (finish == 0L) 1f else current.toFloat() / finish
}

/** One input file: its tracks come from [mediaExtractor]; stopping it ends its data early. */
class MediaSource(val mediaExtractor: MediaExtractorPlugin) : Controllable {
    @Volatile private var stopped = false

    fun getMediaFormats(): List<MediaFormat> = mediaExtractor.getMediaFormats()

    /** The copy takes every track, so selecting one changes nothing. */
    fun selectTrack(index: Int) {
    }

    fun getMediaFormatByType(type: MediaFormatType): MediaFormat? =
            getMediaFormats().firstOrNull { it.mimeType.startsWith(type.toString()) }

    fun length(): Long = File(mediaExtractor.uri.getString()).length()

    /** Hands the file's data to [write] in chunks until the end or a stop. */
    fun read(write: (ByteArray, Int) -> Unit) {
        File(mediaExtractor.uri.getString()).inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (!stopped) {
                val count = input.read(buffer)
                if (count < 0) break
                write(buffer, count)
            }
        }
    }

    override fun start() {
        stopped = false
    }

    override fun stop() {
        stopped = true
    }
}

class MultipleMediaSource {
    var mediaFiles = LinkedList<MediaFile>()
    lateinit var mediaFileIterator: Iterator<MediaFile>
    var currentMediaFile: MediaFile? = null
    var isLastFile = true
}

/** Writes the target file and reports each step of progress. */
class Render(private val path: String, val orientation: Int,
             private val progressListener: IProgressListener, private val progressTracker: ProgressTracker) {
    private var output: FileOutputStream? = null

    fun write(data: ByteArray, count: Int) {
        val output = output ?: FileOutputStream(path).also { output = it }
        output.write(data, 0, count)
        progressTracker.current += count
        progressListener.onMediaProgress(progressTracker.getProgress())
    }

    fun close() {
        output?.close()
        output = null
    }
}

class TopologySolver(val sources: List<MediaSource>)

class Pipeline(sources: List<MediaSource>, private val sink: Render?) {
    val topologySolver = TopologySolver(sources)

    fun process() {
        val sink = sink ?: throw IllegalStateException("Target file not set")
        for (source in topologySolver.sources) {
            source.start()
            source.read(sink::write)
        }
    }

    fun release() {
        sink?.close()
    }
}
