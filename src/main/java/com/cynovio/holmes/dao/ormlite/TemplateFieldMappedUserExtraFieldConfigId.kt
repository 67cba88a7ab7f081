/*
 * Wraps TemplateField.mappedUserExtraFieldConfigId as a singleton mutable property reference,
 * matching FormFieldMappedUserExtraFieldConfigId for the TemplateField type.
 */
package com.cynovio.holmes.dao.ormlite

import com.cynovio.holmes.model.repo.TemplateField
import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

object TemplateFieldMappedUserExtraFieldConfigId : MutablePropertyReference1() {
    override fun get(receiver: Any?): Any? = (receiver as TemplateField).mappedUserExtraFieldConfigId

    override val name: String
        get() {
            return "mappedUserExtraFieldConfigId"
        }

    /**
     * Null is passed through; a non-String value throws ClassCastException.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as TemplateField).mappedUserExtraFieldConfigId = value as String?
    }

    /**
     * Only this owner class differs from the FormField version of the reference.
     */
    override fun getOwner(): KDeclarationContainer =
        Reflection.getOrCreateKotlinClass(TemplateField::class.java)

    override fun getSignature(): String =
        "getMappedUserExtraFieldConfigId()Ljava/lang/String;"
}
