/*
 * Lets callers read and write a Task's syncStatusInt through a property-reference object with an
 * explicit owner, name and int descriptor.
 */
package com.cynovio.holmes.dao.ormlite

import com.cynovio.holmes.model.repo.Task
import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.reflect.KDeclarationContainer

/** Reflective reference to [Task.syncStatusInt]. */
object TaskSyncStatusIntProperty : MutablePropertyReference1() {
  override fun getOwner(): KDeclarationContainer = Task::class

  override val name: String get() = "syncStatusInt"

  override fun getSignature(): String = "getSyncStatusInt()I"

  override fun get(o: Any?): Any? = (o as Task).syncStatusInt

  /**
   * toInt keeps only the low 32 bits of a Long and truncates fractions, so 4294967297L stores 1
   * and 2.5 stores 2.
   */
  override fun set(o: Any?, value: Any?) {
    (o as Task).syncStatusInt = (value as Number).toInt()
  }
}
