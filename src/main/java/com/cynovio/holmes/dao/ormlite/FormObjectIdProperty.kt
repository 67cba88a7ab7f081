/*
 * Lets callers read and write a Form's objectId through a property-reference object whose owner,
 * name and String descriptor are stated explicitly.
 */
package com.cynovio.holmes.dao.ormlite

import com.cynovio.holmes.model.repo.Form
import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.reflect.KDeclarationContainer

/** Reflective reference to [Form.objectId]. */
object FormObjectIdProperty : MutablePropertyReference1() {
  /**
   * The owner is Form, not FormField, even though the name and descriptor match those in
   * FormFieldObjectIdProperty.
   */
  override fun getOwner(): KDeclarationContainer = Form::class

  override val name: String get() = "objectId"

  override fun getSignature(): String = "getObjectId()Ljava/lang/String;"

  override fun get(o: Any?): Any? = (o as Form).objectId

  override fun set(o: Any?, value: Any?) {
    (o as Form).objectId = value as String?
  }
}
