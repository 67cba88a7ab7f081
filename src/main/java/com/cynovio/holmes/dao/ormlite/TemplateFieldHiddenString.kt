/*
 * Wraps TemplateField.hiddenString as a singleton mutable property reference, the TemplateField
 * counterpart of FormFieldHiddenString.
 */
package com.cynovio.holmes.dao.ormlite

import com.cynovio.holmes.model.repo.TemplateField
import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

object TemplateFieldHiddenString : MutablePropertyReference1() {
    override fun get(receiver: Any?): Any? {
        return (receiver as TemplateField).hiddenString
    }

    override val name: String
        get() {
            return "hiddenString"
        }

    /**
     * Accepts null or a String; any other value, or a receiver that is not a TemplateField, throws
     * ClassCastException.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as TemplateField).hiddenString = value as String?
    }

    /**
     * The owner TemplateField is what tells this reference apart from FormFieldHiddenString, whose
     * name and signature are identical.
     */
    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(TemplateField::class.java)
    }

    override fun getSignature(): String {
        return "getHiddenString()Ljava/lang/String;"
    }
}
