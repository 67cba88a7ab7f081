/*
 * Lets callers read and write a Form's repeatable flag through a property-reference object with an
 * explicit owner, name and descriptor.
 */
package com.cynovio.holmes.dao.ormlite

import com.cynovio.holmes.model.repo.Form
import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.reflect.KDeclarationContainer

/** Reflective reference to [Form.repeatable]. */
object FormRepeatableProperty : MutablePropertyReference1() {
  override fun getOwner(): KDeclarationContainer = Form::class

  override val name: String get() = "repeatable"

  /**
   * The boxed java/lang/Boolean descriptor marks a nullable Boolean, so set accepts null and get
   * may return null.
   */
  override fun getSignature(): String = "getRepeatable()Ljava/lang/Boolean;"

  override fun get(o: Any?): Any? = (o as Form).repeatable

  override fun set(o: Any?, value: Any?) {
    (o as Form).repeatable = value as Boolean?
  }
}
