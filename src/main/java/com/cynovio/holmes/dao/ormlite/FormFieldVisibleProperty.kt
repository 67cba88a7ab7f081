/*
 * Lets callers read and write a FormField's isVisible flag through a property-reference object
 * with an explicit owner, name and boolean descriptor.
 */
package com.cynovio.holmes.dao.ormlite

import com.cynovio.holmes.model.repo.FormField
import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.reflect.KDeclarationContainer

/** Reflective reference to [FormField.isVisible]. */
object FormFieldVisibleProperty : MutablePropertyReference1() {
  override fun getOwner(): KDeclarationContainer = FormField::class

  /**
   * Both the name and the isVisible()Z signature keep the is-prefix, since a Kotlin Boolean
   * property named isVisible has a getter of that same name.
   */
  override val name: String get() = "isVisible"

  override fun getSignature(): String = "isVisible()Z"

  override fun get(o: Any?): Any? = (o as FormField).isVisible

  override fun set(o: Any?, value: Any?) {
    (o as FormField).isVisible = value as Boolean
  }
}
