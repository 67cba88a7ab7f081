/*
 * Wraps AddressEntity.accuracy as a singleton mutable property reference, so callers can read and
 * write it through the KMutableProperty1 interface.
 */
package com.cynovio.holmes.dao.ormlite

import com.cynovio.holmes.model.repo.AddressEntity
import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

object AddressEntityAccuracy : MutablePropertyReference1() {
    override fun get(receiver: Any?): Any? {
        return (receiver as AddressEntity).accuracy
    }

    override val name: String
        get() {
            return "accuracy"
        }

    /**
     * Null or a Float is accepted; a Double value, or a receiver that is not an AddressEntity,
     * throws ClassCastException.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as AddressEntity).accuracy = value as Float?
    }

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(AddressEntity::class.java)
    }

    /**
     * JVM descriptor of the getter: it takes no arguments and returns a boxed java.lang.Float.
     */
    override fun getSignature(): String {
        return "getAccuracy()Ljava/lang/Float;"
    }
}
