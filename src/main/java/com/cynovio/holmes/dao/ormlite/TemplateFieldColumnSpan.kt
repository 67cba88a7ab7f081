/*
 * Wraps the Int TemplateField.columnSpan as a singleton mutable property reference.
 */
package com.cynovio.holmes.dao.ormlite

import com.cynovio.holmes.model.repo.TemplateField
import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

object TemplateFieldColumnSpan : MutablePropertyReference1() {
    override fun get(receiver: Any?): Any? =
        (receiver as TemplateField).columnSpan

    override val name: String
        get() {
            return "columnSpan"
        }

    /**
     * Any Number is accepted and converted with toInt, so 3L stores 3 and 2.7 stores 2; null
     * throws.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as TemplateField).columnSpan = (value as Number).toInt()
    }

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(TemplateField::class.java)
    }

    override fun getSignature(): String {
        return "getColumnSpan()I"
    }
}
