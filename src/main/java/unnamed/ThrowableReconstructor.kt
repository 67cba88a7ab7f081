package unnamed

import java.lang.reflect.Constructor

/**
 * Builds a new throwable from [target], a constructor whose parameter shape is chosen by [kind],
 * with the given throwable as its cause; yields null when that fails.
 */
class ThrowableReconstructor(private val kind: Int, private val target: Any?) : (Throwable) -> Throwable? {
    override fun invoke(e: Throwable): Throwable? {
        // Only kinds 0 to 3 are accepted; any other value throws instead of returning null.
        if (kind < 0 || kind > 3) throw NullPointerException()
        return try {
            val constructor = target as Constructor<*>
            return when(kind) {
                0 -> constructor.newInstance(e.message, e) as Throwable
                1 -> constructor.newInstance(e) as Throwable
                // Kinds 2 and 3 attach the cause after construction because their constructors
                // take no cause.
                2 -> (constructor.newInstance(e.message) as Throwable).apply { initCause(e) }
                else -> (constructor.newInstance() as Throwable).apply { initCause(e) }
            }
        } catch (error: Throwable) {
            null
        }
    }
}
