/*
 * Lets callers read and write a Task's mobileLastModifiedDate through a property-reference object
 * with an explicit owner, name and String getter descriptor.
 */
package com.cynovio.holmes.dao.ormlite

import com.cynovio.holmes.model.repo.Task
import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.reflect.KDeclarationContainer

/** Reflective reference to [Task.mobileLastModifiedDate]. */
object TaskMobileLastModifiedDateProperty : MutablePropertyReference1() {
  override fun getOwner(): KDeclarationContainer = Task::class

  override val name: String get() = "mobileLastModifiedDate"

  override fun getSignature(): String =
      "getMobileLastModifiedDate()Ljava/lang/String;"

  /**
   * The date is held as a String, so the value is returned as text, with no parsing or conversion
   * to a date type.
   */
  override fun get(o: Any?): Any? = (o as Task).mobileLastModifiedDate

  override fun set(o: Any?, value: Any?) {
    (o as Task).mobileLastModifiedDate = value as String?
  }
}
