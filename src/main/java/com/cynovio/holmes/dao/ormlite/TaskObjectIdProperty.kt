/*
 * Lets callers read and write a Task's objectId through a property-reference object with an
 * explicit owner, name and String descriptor.
 */
package com.cynovio.holmes.dao.ormlite

import com.cynovio.holmes.model.repo.Task
import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.reflect.KDeclarationContainer

/** Reflective reference to [Task.objectId]. */
object TaskObjectIdProperty : MutablePropertyReference1() {
  override fun getOwner(): KDeclarationContainer = Task::class

  override val name: String get() = "objectId"

  override fun getSignature(): String = "getObjectId()Ljava/lang/String;"

  override fun get(o: Any?): Any? = (o as Task).objectId

  /**
   * A null value is stored as is; a receiver that is not a Task fails the cast first.
   */
  override fun set(o: Any?, value: Any?) {
    (o as Task).objectId = value as String?
  }
}
