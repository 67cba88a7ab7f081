/*
 * Lets callers read and write a TaskAttachment's correlationId through a property-reference object
 * whose owner, name and String getter descriptor are stated explicitly.
 */
package com.cynovio.holmes.dao.ormlite

import com.cynovio.holmes.model.repo.TaskAttachment
import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.reflect.KDeclarationContainer

/** Reflective reference to [TaskAttachment.correlationId]. */
object TaskAttachmentCorrelationIdProperty : MutablePropertyReference1() {
  override fun getOwner(): KDeclarationContainer = TaskAttachment::class

  override val name: String get() = "correlationId"

  override fun getSignature(): String = "getCorrelationId()Ljava/lang/String;"

  override fun get(o: Any?): Any? = (o as TaskAttachment).correlationId

  /**
   * Null is stored as is because the cast targets String?, while a receiver that is not a
   * TaskAttachment throws ClassCastException.
   */
  override fun set(o: Any?, value: Any?) {
    (o as TaskAttachment).correlationId = value as String?
  }
}
