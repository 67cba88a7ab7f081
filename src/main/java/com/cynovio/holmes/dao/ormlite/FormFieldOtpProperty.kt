/*
 * Lets callers read and write a FormField's otp flag through a property-reference object with an
 * explicit owner, name and boolean descriptor.
 */
package com.cynovio.holmes.dao.ormlite

import com.cynovio.holmes.model.repo.FormField
import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.reflect.KDeclarationContainer

/** Reflective reference to [FormField.otp]. */
object FormFieldOtpProperty : MutablePropertyReference1() {
  override fun getOwner(): KDeclarationContainer = FormField::class

  override val name: String get() = "otp"

  override fun getSignature(): String = "getOtp()Z"

  override fun get(o: Any?): Any? = (o as FormField).otp

  /**
   * The value must be a non-null Boolean; a null fails the cast, so the field is left unchanged.
   */
  override fun set(o: Any?, value: Any?) {
    (o as FormField).otp = value as Boolean
  }
}
