package com.cynovio.holmes.commons.logs

import com.cynovio.holmes.commons.util.sinceFormatted
import java.util.Date
import java.util.concurrent.ConcurrentHashMap

/**
 * [DurationCalculator] is an utility to measure the duration of a operation.
 *
 * @param startTime The initial timestamp of the operation.
 * @param name The name of the calculation.
 */
class DurationCalculator(startTime: Long = 0, private val name: String = "") {

    val SECOND_IN_MILLIS = 1000L
    val MINUTE_IN_MILLIS = 1000L * 60
    var startTime: Long = startTime
        private set
    private var end: Long = 0L

    /**
     * Ends a calculation.
     */
    fun end(): DurationCalculator {
        // Without calling end() the duration is 0 minus startTime, a negative number.
        end = System.currentTimeMillis()
        return this
    }

    /**
     * Gets the duration of a measurement in millis.
     */
    fun getDurationInMillis() = end - startTime

    val durationInMillis: Long
        @JvmName("durationInMillis") get() = getDurationInMillis()

    /**
     * Gets the formatted duration of the measurement.
     */
    fun getFormattedTime() = getDurationInMillis().sinceFormatted()

    val formattedTime: String
        @JvmName("formattedTime") get() = getFormattedTime()

    /**
     * Gets the time passed since the measurement started in millis.
     */
    fun getMillisFromStart() = Date().time - startTime

    /**
     * Outputs the result to the [tag].
     * This will be sent to [Logger].
     */
    fun log(tag: String) {
        // Logs the time since start up to now, not the end() result, so calling end() first does
        // not change the output.
        Logger.d(tag, name + " duration: " + getMillisFromStart().sinceFormatted())
    }

    /**
     * Starts a calculation.
     */
    fun start(): DurationCalculator {
        startTime = System.currentTimeMillis()
        return this
    }

    /**
     * Companion object used to handle multiple calculations.
     */
    companion object {

        /**
         * Shared, thread-safe registry keyed by tag; it lives for the process, so calculators stay
         * until removeCalculator is called.
         */
        private val calculators = ConcurrentHashMap<String, DurationCalculator>()

        /**
         * Gets the duration on a tagged calculator.
         *
         * @param tag The tag of the calculator.
         * @return The result in milliseconds of the operation. null is returned if not available.
         */
        fun durationOf(tag: String): Long? {
            return calculators[tag]?.getMillisFromStart()
        }

        /**
         * Creates a new calculator with [tag].
         *
         * If there is a calculator with that tag, it will return without doing anything.
         */
        fun newCalculator(tag: String) {
            // The check and insert are two separate steps, so two threads racing on one new tag
            // may both insert; the later start time wins.
            if (calculators.containsKey(tag)) {
                return
            } else {
                // Calculators from this registry have an empty name, so their log() line starts
                // with " duration:".
                calculators[tag] = DurationCalculator(System.currentTimeMillis())
            }
        }

        /**
         * Removes a calculator.
         *
         * @param tag The tag of the calculator to remove.
         */
        fun removeCalculator(tag: String) {
            calculators.remove(tag)
        }

        /**
         * Resets the calculator.
         *
         * @param tag the tag of the calculator to reset.
         */
        fun resetCalculator(tag: String) {
            // A missing tag is ignored rather than creating a calculator.
            calculators[tag]?.apply {
                startTime = Date().time
            }
        }

        /**
         * Gets the calculator start time.
         *
         * @param tag The tag of the calculator.
         * @return The start time of the calculator. null is returned if the calculator is not available.
         */
        fun startTimeOf(tag: String): Long? {
            return calculators[tag]?.startTime
        }
    }
}
