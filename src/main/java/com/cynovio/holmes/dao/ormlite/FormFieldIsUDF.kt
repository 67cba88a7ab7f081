/*
 * Wraps the Boolean FormField.isUDF as a singleton mutable property reference.
 */
package com.cynovio.holmes.dao.ormlite

import com.cynovio.holmes.model.repo.FormField
import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

object FormFieldIsUDF : MutablePropertyReference1() {
    override fun get(receiver: Any?): Any? {
        return (receiver as FormField).isUDF
    }

    override val name: String get() = "isUDF"

    /**
     * The cast is to a non-null Boolean, so passing null throws rather than clearing the flag.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as FormField).isUDF = value as Boolean
    }

    override fun getOwner(): KDeclarationContainer =
        Reflection.getOrCreateKotlinClass(FormField::class.java)


    /**
     * The getter is isUDF rather than getIsUDF, and Z marks a primitive boolean return.
     */
    override fun getSignature(): String = "isUDF()Z"
}
