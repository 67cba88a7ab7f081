/*
 * Lets callers read and write a TaskStatusLog's isOnline flag through a property-reference object
 * with an explicit owner, name and boolean descriptor.
 */
package com.cynovio.holmes.dao.ormlite

import com.cynovio.holmes.model.repo.TaskStatusLog
import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.reflect.KDeclarationContainer

/** Reflective reference to [TaskStatusLog.isOnline]. */
object TaskStatusLogOnlineProperty : MutablePropertyReference1() {
  override fun getOwner(): KDeclarationContainer = TaskStatusLog::class

  override val name: String get() = "isOnline"

  override fun getSignature(): String = "isOnline()Z"

  override fun get(o: Any?): Any? = (o as TaskStatusLog).isOnline

  /**
   * Only a non-null Boolean passes the cast, so null or a String such as "true" throws instead of
   * being converted.
   */
  override fun set(o: Any?, value: Any?) {
    (o as TaskStatusLog).isOnline = value as Boolean
  }
}
