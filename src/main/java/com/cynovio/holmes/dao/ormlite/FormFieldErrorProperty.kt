/*
 * Lets callers read and write a FormField's error text through a property-reference object with an
 * explicit owner, name and String getter descriptor.
 */
package com.cynovio.holmes.dao.ormlite

import com.cynovio.holmes.model.repo.FormField
import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.reflect.KDeclarationContainer

/** Reflective reference to [FormField.error]. */
object FormFieldErrorProperty : MutablePropertyReference1() {
  override fun getOwner(): KDeclarationContainer = FormField::class

  override val name: String get() = "error"

  override fun getSignature(): String = "getError()Ljava/lang/String;"

  override fun get(o: Any?): Any? = (o as FormField).error

  /**
   * Because the cast targets String?, null is stored as is, while a non-String value throws
   * ClassCastException before any write.
   */
  override fun set(o: Any?, value: Any?) {
    (o as FormField).error = value as String?
  }
}
