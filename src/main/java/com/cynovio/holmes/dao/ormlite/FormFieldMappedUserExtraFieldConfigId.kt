/*
 * Wraps FormField.mappedUserExtraFieldConfigId as a singleton mutable property reference, giving
 * reflective get and set access to that id on any FormField.
 */
package com.cynovio.holmes.dao.ormlite

import com.cynovio.holmes.model.repo.FormField
import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

object FormFieldMappedUserExtraFieldConfigId : MutablePropertyReference1() {
    override fun get(receiver: Any?): Any? {
        return (receiver as FormField).mappedUserExtraFieldConfigId
    }

    override val name: String
        get() {
            return "mappedUserExtraFieldConfigId"
        }

    /**
     * Null is allowed and passed through; a non-String value throws ClassCastException.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as FormField).mappedUserExtraFieldConfigId = value as String?
    }

    /**
     * Reports FormField as the class that declares the property.
     */
    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(FormField::class.java)
    }

    /**
     * Descriptor of the getter, which returns a String.
     */
    override fun getSignature(): String {
        return "getMappedUserExtraFieldConfigId()Ljava/lang/String;"
    }
}
