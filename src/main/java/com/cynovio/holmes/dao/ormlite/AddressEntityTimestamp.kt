/*
 * Wraps AddressEntity.timestamp as a singleton mutable property reference, so callers can get and
 * set it through KMutableProperty1 instead of a direct property access.
 */
package com.cynovio.holmes.dao.ormlite

import com.cynovio.holmes.model.repo.AddressEntity
import java.util.Date
import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

object AddressEntityTimestamp : MutablePropertyReference1() {
    override fun get(receiver: Any?): Any? {
        return (receiver as AddressEntity).timestamp
    }

    override val name: String
        get() {
            return "timestamp"
        }

    /**
     * Accepts null or a java.util.Date; any other type, such as a Long epoch value, throws
     * ClassCastException.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as AddressEntity).timestamp = value as Date?
    }

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(AddressEntity::class.java)
    }

    /**
     * Descriptor naming the getter that returns java.util.Date.
     */
    override fun getSignature(): String {
        return "getTimestamp()Ljava/util/Date;"
    }
}
