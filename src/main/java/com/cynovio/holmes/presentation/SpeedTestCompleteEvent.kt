/*
 * Carries a finished speed test's outcome, one of four connection grades.
 */
package com.cynovio.holmes.presentation

class SpeedTestCompleteEvent(val result: SpeedTestResult) {

    enum class SpeedTestResult {
        NO_INTERNET,
        SLOW_CONNECTION,
        GOOD_CONNECTION,
        EXCELLENT_CONNECTION
    }
}
