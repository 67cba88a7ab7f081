/*
 * Lets callers read and write a ServiceGroup's foregroundColor through a property-reference object
 * that gives its owner, name and String getter descriptor explicitly.
 */
package com.cynovio.holmes.dao.ormlite

import com.cynovio.holmes.model.repo.ServiceGroup
import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.reflect.KDeclarationContainer

/** Reflective reference to [ServiceGroup.foregroundColor]. */
object ServiceGroupForegroundColorProperty : MutablePropertyReference1() {
  override fun getOwner(): KDeclarationContainer = ServiceGroup::class

  override val name: String get() = "foregroundColor"

  override fun getSignature(): String = "getForegroundColor()Ljava/lang/String;"

  /**
   * The receiver must be a ServiceGroup, otherwise the cast throws; the String or null read from
   * it is returned as Any?.
   */
  override fun get(o: Any?): Any? = (o as ServiceGroup).foregroundColor

  override fun set(o: Any?, value: Any?) {
    (o as ServiceGroup).foregroundColor = value as String?
  }
}
