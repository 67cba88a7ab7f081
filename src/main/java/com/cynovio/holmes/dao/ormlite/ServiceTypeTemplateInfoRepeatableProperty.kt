/*
 * Lets callers read and write a ServiceTypeTemplateInfo's repeatable flag through a
 * property-reference object with an explicit owner, name and boolean descriptor.
 */
package com.cynovio.holmes.dao.ormlite

import com.cynovio.holmes.model.repo.ServiceTypeTemplateInfo
import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.reflect.KDeclarationContainer

/** Reflective reference to [ServiceTypeTemplateInfo.repeatable]. */
object ServiceTypeTemplateInfoRepeatableProperty :
    MutablePropertyReference1() {
  override fun getOwner(): KDeclarationContainer =
      ServiceTypeTemplateInfo::class

  override val name: String get() = "repeatable"

  /**
   * Unlike FormRepeatableProperty, this descriptor ends in Z, a primitive boolean, so null cannot
   * be stored and set rejects it at the cast.
   */
  override fun getSignature(): String = "getRepeatable()Z"

  override fun get(o: Any?): Any? = (o as ServiceTypeTemplateInfo).repeatable

  override fun set(o: Any?, value: Any?) {
    (o as ServiceTypeTemplateInfo).repeatable = value as Boolean
  }
}
