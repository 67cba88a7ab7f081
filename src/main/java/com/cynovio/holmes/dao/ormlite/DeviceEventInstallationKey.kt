/*
 * Wraps DeviceEvent.installationKey as a singleton mutable property reference, usable wherever a
 * KMutableProperty1 for that field is expected.
 */
package com.cynovio.holmes.dao.ormlite

import com.cynovio.holmes.data.source.local.entity.DeviceEvent
import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

object DeviceEventInstallationKey : MutablePropertyReference1() {
    override fun get(receiver: Any?): Any? {
        return (receiver as DeviceEvent).installationKey
    }

    override val name: String
        get() {
            return "installationKey"
        }

    /**
     * The receiver must be a DeviceEvent and the value null or a String, otherwise
     * ClassCastException is thrown.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as DeviceEvent).installationKey = value as String?
    }

    /**
     * Reports DeviceEvent as the declaring class for reflection lookups.
     */
    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(DeviceEvent::class.java)
    }

    override fun getSignature(): String {
        return "getInstallationKey()Ljava/lang/String;"
    }
}
