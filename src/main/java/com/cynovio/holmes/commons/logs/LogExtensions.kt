/*
 * A shortcut so callers need not construct and start a DurationCalculator themselves.
 */
package com.cynovio.holmes.commons.logs

object LogExtensions {

    /** A duration calculator started now. */
    fun start(): DurationCalculator = DurationCalculator().start()
}
