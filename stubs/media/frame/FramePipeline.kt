// Stand-in for the missing pipeline types of the video library's domain package (media.frame):
// the node base, frame, command, marker types. Only the members the media/frame files use.
package media.frame

/** The library's command sent through a node's queues. */
enum class Event { NeedData, HasData, NextPair, EndOfFile }

/** A unit of media data passed between nodes; [depth] is the output track id. */
class Frame {
    @JvmField var depth: Int = 0

    fun accept(other: Frame) {
        depth = other.depth
    }

    companion object {
        /** The end-of-stream frame. */
        @JvmField val EMPTY = Frame()
    }
}

/** A pipeline node that can be started and stopped. */
interface Controllable {
    fun start()
    fun stop()
}

interface Resettable
interface Status
interface Listener
interface Config
interface Input
interface Settings
interface Format
interface FrameNode

/**
 * Base of a pipeline node: [output] holds the commands it asks of its source, [input] those it
 * offers downstream; [state] 3 means draining.
 */
abstract class AbstractFrameProducer : FrameNode, FrameChannel, Controllable {
    @JvmField protected var state = 0
    @JvmField protected var input = PairList(java.util.LinkedList())
    @JvmField protected var output = PairList(java.util.LinkedList())
    @JvmField protected var position = 0
    @JvmField protected var listener: Listener? = null

    abstract fun getOutputFormat(): Format?
    abstract fun seekTo(ms: Long)
    abstract fun setRenderMode(mode: Int)
    abstract fun getStatus(): Status?
    abstract fun signalEnd(seekUs: Int)
    abstract fun signalNextFrame()
    abstract fun onEnd()
    abstract fun refill()
    abstract fun setDepth(depth: Int)
    abstract fun onInputEnd()
    abstract fun pullFrame(): Frame
    abstract fun deliverTo(frame: Frame)

    override fun getConfig(): Config? = null

    override fun offer(input: Input): Boolean = true

    /** An end-of-stream frame starts draining. */
    override fun setOutputFrame(target: Frame) {
        if (target == Frame.EMPTY) signalEnd(0)
    }

    /** Asks the source for the next frame unless draining. */
    protected fun update() {
        if (state != 3) output.pairs.add(Pair(Event.NeedData, position))
    }
}
