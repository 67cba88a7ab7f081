/*
 * Wraps FormField.hiddenString as a singleton mutable property reference for code that reads or
 * writes the field through KMutableProperty1.
 */
package com.cynovio.holmes.dao.ormlite

import com.cynovio.holmes.model.repo.FormField
import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

object FormFieldHiddenString : MutablePropertyReference1() {
    override fun get(receiver: Any?): Any? {
        return (receiver as FormField).hiddenString
    }

    override val name: String
        get() {
            return "hiddenString"
        }

    /**
     * Null is passed through to the property; a non-String value or a non-FormField receiver
     * throws ClassCastException.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as FormField).hiddenString = value as String?
    }

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(FormField::class.java)
    }

    /**
     * Getter descriptor; TemplateFieldHiddenString returns the same string, because only the owner
     * class differs.
     */
    override fun getSignature(): String {
        return "getHiddenString()Ljava/lang/String;"
    }
}
