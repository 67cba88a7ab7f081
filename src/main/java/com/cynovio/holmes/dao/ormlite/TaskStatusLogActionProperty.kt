/*
 * Lets callers read and write a TaskStatusLog's action through a property-reference object whose
 * owner, name and String getter descriptor are stated explicitly.
 */
package com.cynovio.holmes.dao.ormlite

import com.cynovio.holmes.model.repo.TaskStatusLog
import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.reflect.KDeclarationContainer

/** Reflective reference to [TaskStatusLog.action]. */
object TaskStatusLogActionProperty : MutablePropertyReference1() {
  override fun getOwner(): KDeclarationContainer = TaskStatusLog::class

  override val name: String get() = "action"

  override fun getSignature(): String = "getAction()Ljava/lang/String;"

  /**
   * The action is read as plain text, so no check is made that it belongs to any fixed set of
   * values.
   */
  override fun get(o: Any?): Any? = (o as TaskStatusLog).action

  override fun set(o: Any?, value: Any?) {
    (o as TaskStatusLog).action = value as String?
  }
}
