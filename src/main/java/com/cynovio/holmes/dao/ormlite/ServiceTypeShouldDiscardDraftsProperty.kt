/*
 * Lets callers read and write a ServiceType's shouldDiscardDrafts flag through a
 * property-reference object with an explicit owner, name and primitive boolean descriptor.
 */
package com.cynovio.holmes.dao.ormlite

import com.cynovio.holmes.model.repo.ServiceType
import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.reflect.KDeclarationContainer

/** Reflective reference to [ServiceType.shouldDiscardDrafts]. */
object ServiceTypeShouldDiscardDraftsProperty :
    MutablePropertyReference1() {
  override fun getOwner(): KDeclarationContainer = ServiceType::class

  override val name: String get() = "shouldDiscardDrafts"

  override fun getSignature(): String = "getShouldDiscardDrafts()Z"

  override fun get(o: Any?): Any? = (o as ServiceType).shouldDiscardDrafts

  /**
   * Only a non-null Boolean passes the cast, so passing null or any other type throws before the
   * flag changes.
   */
  override fun set(o: Any?, value: Any?) {
    (o as ServiceType).shouldDiscardDrafts = value as Boolean
  }
}
