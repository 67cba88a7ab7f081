/*
 * Reports whether the time since start, an elapsedRealtime value, reached the shared limit.
 */
@file:JvmName("TaskIntentServiceKt")

package com.cynovio.holmes.service.intent

import android.os.SystemClock

fun hasExceededSubmissionTime(start: Long): Boolean {
    return SystemClock.elapsedRealtime() - start >= TaskIntentService.backgroundSubmissionTime
}
