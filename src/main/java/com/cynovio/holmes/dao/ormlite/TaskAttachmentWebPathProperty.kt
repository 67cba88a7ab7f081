/*
 * Lets callers read and write a TaskAttachment's webPath through a property-reference object whose
 * owner, name and String getter descriptor are stated explicitly.
 */
package com.cynovio.holmes.dao.ormlite

import com.cynovio.holmes.model.repo.TaskAttachment
import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.reflect.KDeclarationContainer

/** Reflective reference to [TaskAttachment.webPath]. */
object TaskAttachmentWebPathProperty : MutablePropertyReference1() {
  override fun getOwner(): KDeclarationContainer = TaskAttachment::class

  override val name: String get() = "webPath"

  /**
   * The descriptor names a no-argument getter returning java.lang.String, so the property must
   * stay a String for the two to match.
   */
  override fun getSignature(): String = "getWebPath()Ljava/lang/String;"

  override fun get(o: Any?): Any? = (o as TaskAttachment).webPath

  override fun set(o: Any?, value: Any?) {
    (o as TaskAttachment).webPath = value as String?
  }
}
