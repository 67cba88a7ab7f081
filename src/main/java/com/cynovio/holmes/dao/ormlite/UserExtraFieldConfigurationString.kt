/*
 * Wraps UserExtraField.configurationString as a singleton mutable property reference, letting
 * callers read or replace that String through KMutableProperty1.
 */
package com.cynovio.holmes.dao.ormlite

import com.cynovio.holmes.model.repo.UserExtraField
import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

object UserExtraFieldConfigurationString : MutablePropertyReference1() {
    override fun get(receiver: Any?): Any? {
        return (receiver as UserExtraField).configurationString
    }

    override val name: String
        get() {
            return "configurationString"
        }

    /**
     * Null is accepted; a non-String value, or a receiver other than a UserExtraField, throws
     * ClassCastException.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as UserExtraField).configurationString = value as String?
    }

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(UserExtraField::class.java)
    }

    /**
     * Descriptor of the getter, which returns java.lang.String.
     */
    override fun getSignature(): String {
        return "getConfigurationString()Ljava/lang/String;"
    }
}
