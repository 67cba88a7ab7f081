/*
 * Wraps UserExtraField.refDataValueId as a singleton mutable property reference for reading and
 * writing that id through reflection.
 */
package com.cynovio.holmes.dao.ormlite

import com.cynovio.holmes.model.repo.UserExtraField
import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

object UserExtraFieldRefDataValueId : MutablePropertyReference1() {
    override fun get(receiver: Any?): Any? {
        return (receiver as UserExtraField).refDataValueId
    }

    override val name: String
        get() {
            return "refDataValueId"
        }

    /**
     * The value must be null or a String; any other type throws ClassCastException.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as UserExtraField).refDataValueId = value as String?
    }

    /**
     * Reports UserExtraField as the class that declares the property.
     */
    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(UserExtraField::class.java)
    }

    override fun getSignature(): String {
        return "getRefDataValueId()Ljava/lang/String;"
    }
}
