/*
 * Lets callers read and write a TemplateField's screenSettingsString through a property-reference
 * object with an explicit owner, name and String getter descriptor.
 */
package com.cynovio.holmes.dao.ormlite

import com.cynovio.holmes.model.repo.TemplateField
import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.reflect.KDeclarationContainer

/** Reflective reference to [TemplateField.screenSettingsString]. */
object TemplateFieldScreenSettingsStringProperty :
    MutablePropertyReference1() {
  override fun getOwner(): KDeclarationContainer = TemplateField::class

  override val name: String get() = "screenSettingsString"

  /**
   * The descriptor names a no-argument getter returning java.lang.String, so it has to change if
   * the property's type changes.
   */
  override fun getSignature(): String =
      "getScreenSettingsString()Ljava/lang/String;"

  override fun get(o: Any?): Any? = (o as TemplateField).screenSettingsString

  /**
   * The settings text is stored exactly as given, with no parsing or check of its content; null is
   * allowed by the cast.
   */
  override fun set(o: Any?, value: Any?) {
    (o as TemplateField).screenSettingsString = value as String?
  }
}
