/*
 * Lets callers read and write a FormField's columnSpan through a property-reference object that
 * states its owner class, name and int getter descriptor explicitly.
 */
package com.cynovio.holmes.dao.ormlite

import com.cynovio.holmes.model.repo.FormField
import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.reflect.KDeclarationContainer

/** Reflective reference to [FormField.columnSpan]. */
object FormFieldColumnSpanProperty : MutablePropertyReference1() {
  override fun getOwner(): KDeclarationContainer = FormField::class

  override val name: String get() = "columnSpan"

  override fun getSignature(): String = "getColumnSpan()I"

  override fun get(o: Any?): Any? = (o as FormField).columnSpan

  /**
   * Any Number is accepted and narrowed with toInt, so 3L stores 3 and 2.9 stores 2; a null value
   * fails the cast.
   */
  override fun set(o: Any?, value: Any?) {
    (o as FormField).columnSpan = (value as Number).toInt()
  }
}
