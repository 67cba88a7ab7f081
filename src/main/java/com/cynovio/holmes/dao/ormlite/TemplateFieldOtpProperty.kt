/*
 * Exposes a TemplateField's otp flag as a read-only property reference: it extends
 * PropertyReference1 and defines get but no set.
 */
package com.cynovio.holmes.dao.ormlite

import com.cynovio.holmes.model.repo.TemplateField
import kotlin.jvm.internal.PropertyReference1
import kotlin.reflect.KDeclarationContainer

/** Read-only reflective reference to [TemplateField.otp]. */
object TemplateFieldOtpProperty : PropertyReference1() {
  override fun getOwner(): KDeclarationContainer = TemplateField::class

  override val name: String get() = "otp"

  override fun getSignature(): String = "getOtp()Z"

  /**
   * The receiver is cast to TemplateField and its boolean is returned boxed; any other receiver
   * throws ClassCastException.
   */
  override fun get(o: Any?): Any? = (o as TemplateField).otp
}
