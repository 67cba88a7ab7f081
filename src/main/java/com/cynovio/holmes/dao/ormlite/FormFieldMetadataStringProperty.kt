/*
 * Lets callers read and write a FormField's metadataString through a property-reference object
 * whose owner, name and descriptor are given explicitly.
 */
package com.cynovio.holmes.dao.ormlite

import com.cynovio.holmes.model.repo.FormField
import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.reflect.KDeclarationContainer

/** Reflective reference to [FormField.metadataString]. */
object FormFieldMetadataStringProperty : MutablePropertyReference1() {
  override fun getOwner(): KDeclarationContainer = FormField::class

  override val name: String get() = "metadataString"

  /**
   * In JVM method-descriptor form this names a getter that takes no arguments and returns
   * java.lang.String.
   */
  override fun getSignature(): String = "getMetadataString()Ljava/lang/String;"

  override fun get(o: Any?): Any? = (o as FormField).metadataString

  override fun set(o: Any?, value: Any?) {
    (o as FormField).metadataString = value as String?
  }
}
