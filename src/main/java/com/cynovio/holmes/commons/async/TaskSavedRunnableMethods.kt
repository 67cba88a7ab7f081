/*
 * The save runnable reads result, registers its thread and passes one of TaskSaveRunnable's
 * SAVE_STATE codes.
 */
package com.cynovio.holmes.commons.async

/**
 * What a [TaskSaveRunnable] reads from and reports back to its task.
 */
interface TaskSavedRunnableMethods<T> {

  val result: T?

  fun setSaveDbThread(thread: Thread)

  fun handleSaveDbState(state: Int)
}
