/*
 * Process-wide registry of saves still in progress, keyed by correlation id and mapped to an
 * integer fragment tag. Callers push an entry when a save starts, pop it when the save finishes,
 * and peek to ask whether any save for a tag is still pending. Every access locks the shared map.
 */
package com.cynovio.holmes.domain.usecase

import com.cynovio.holmes.commons.logs.Logger

object TaskQueue {

    private val TAG = TaskQueue::class.java.simpleName
    private val savingInProgress = mutableMapOf<String, Int>()

    fun pushTask(correlationId: String,fragmentTag:Int) {
        synchronized(savingInProgress) {
            // Pushing an existing correlation id overwrites its tag, so each id is counted once.
            savingInProgress[correlationId] = fragmentTag
        }
    }

    fun popTask(correlationId: String) {
        synchronized(savingInProgress) {
            savingInProgress.remove(correlationId)
        }
    }

    fun peek(fragmentTag:Int): Boolean {
        synchronized(savingInProgress) {
            // Several correlation ids may share one tag, and peek is true if any of them is still
            // present.
            val taskQueue: Map<String,Int> = savingInProgress.filterValues{it == fragmentTag}
            if (!taskQueue.isEmpty()) {
                Logger.d(TAG, " Task $fragmentTag is still being saved.")
                return true
            } else {
                return false
            }
        }
    }

    fun popAll() {
        synchronized(savingInProgress) {
            if (!savingInProgress.isEmpty()) {
                Logger.w(TAG, "Task saving queue is not empty: ${savingInProgress.values}")
            }
            savingInProgress.clear()
        }
    }
}
