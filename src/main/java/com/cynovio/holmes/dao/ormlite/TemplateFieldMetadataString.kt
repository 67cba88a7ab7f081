/*
 * Wraps TemplateField.metadataString as a singleton mutable property reference for get and set
 * through KMutableProperty1.
 */
package com.cynovio.holmes.dao.ormlite

import com.cynovio.holmes.model.repo.TemplateField
import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

object TemplateFieldMetadataString : MutablePropertyReference1() {
    override fun get(receiver: Any?): Any? = (receiver as TemplateField).metadataString

    override val name: String get() = "metadataString"

    /**
     * The receiver must be a TemplateField and the value null or a String, else ClassCastException
     * is thrown.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as TemplateField).metadataString = value as String?
    }

    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(TemplateField::class.java)

    /**
     * Descriptor of the getter, which returns a String.
     */
    override fun getSignature(): String = "getMetadataString()Ljava/lang/String;"
}
