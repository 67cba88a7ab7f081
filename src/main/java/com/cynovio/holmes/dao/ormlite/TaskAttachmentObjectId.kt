/*
 * Wraps TaskAttachment.objectId as a singleton mutable property reference for reading and writing
 * that id through KMutableProperty1.
 */
package com.cynovio.holmes.dao.ormlite

import com.cynovio.holmes.model.repo.TaskAttachment
import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

object TaskAttachmentObjectId : MutablePropertyReference1() {
    override fun get(receiver: Any?): Any? =
        (receiver as TaskAttachment).objectId

    override val name: String
        get() {
            return "objectId"
        }

    /**
     * Null is passed through to the property; a non-String value throws ClassCastException.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as TaskAttachment).objectId = value as String?
    }

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(TaskAttachment::class.java)
    }

    /**
     * Descriptor of the getter, which returns a String.
     */
    override fun getSignature(): String {
        return "getObjectId()Ljava/lang/String;"
    }
}
