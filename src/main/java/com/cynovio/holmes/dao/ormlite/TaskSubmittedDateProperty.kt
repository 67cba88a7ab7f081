/*
 * Lets callers read and write a Task's submittedDate through a property-reference object with an
 * explicit owner, name and String getter descriptor.
 */
package com.cynovio.holmes.dao.ormlite

import com.cynovio.holmes.model.repo.Task
import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.reflect.KDeclarationContainer

/** Reflective reference to [Task.submittedDate]. */
object TaskSubmittedDateProperty : MutablePropertyReference1() {
  override fun getOwner(): KDeclarationContainer = Task::class

  override val name: String get() = "submittedDate"

  override fun getSignature(): String = "getSubmittedDate()Ljava/lang/String;"

  override fun get(o: Any?): Any? = (o as Task).submittedDate

  /**
   * The date is stored as text exactly as given, with no parsing; null is allowed by the String?
   * cast.
   */
  override fun set(o: Any?, value: Any?) {
    (o as Task).submittedDate = value as String?
  }
}
