/*
 * Lets callers read and write a FormField's objectId through a property-reference object with an
 * explicit owner, name and String getter descriptor.
 */
package com.cynovio.holmes.dao.ormlite

import com.cynovio.holmes.model.repo.FormField
import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.reflect.KDeclarationContainer

/** Reflective reference to [FormField.objectId]. */
object FormFieldObjectIdProperty : MutablePropertyReference1() {
  override fun getOwner(): KDeclarationContainer = FormField::class

  override val name: String get() = "objectId"

  override fun getSignature(): String = "getObjectId()Ljava/lang/String;"

  /**
   * The receiver is cast first, so passing anything other than a FormField throws
   * ClassCastException rather than returning null.
   */
  override fun get(o: Any?): Any? = (o as FormField).objectId

  override fun set(o: Any?, value: Any?) {
    (o as FormField).objectId = value as String?
  }
}
