/*
 * Lets callers read and write a ServiceGroup's backgroundColor through a property-reference object
 * that gives its owner, name and String getter descriptor explicitly.
 */
package com.cynovio.holmes.dao.ormlite

import com.cynovio.holmes.model.repo.ServiceGroup
import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.reflect.KDeclarationContainer

/** Reflective reference to [ServiceGroup.backgroundColor]. */
object ServiceGroupBackgroundColorProperty : MutablePropertyReference1() {
  override fun getOwner(): KDeclarationContainer = ServiceGroup::class

  override val name: String get() = "backgroundColor"

  override fun getSignature(): String = "getBackgroundColor()Ljava/lang/String;"

  override fun get(o: Any?): Any? = (o as ServiceGroup).backgroundColor

  /**
   * The value is stored exactly as given, with no format check on the colour text; null is
   * allowed, and a non-String throws ClassCastException.
   */
  override fun set(o: Any?, value: Any?) {
    (o as ServiceGroup).backgroundColor = value as String?
  }
}
