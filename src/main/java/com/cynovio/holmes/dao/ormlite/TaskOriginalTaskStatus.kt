/*
 * Wraps Task.originalTaskStatus as a singleton mutable property reference, exposing get and set of
 * that String through KMutableProperty1.
 */
package com.cynovio.holmes.dao.ormlite

import com.cynovio.holmes.model.repo.Task
import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

object TaskOriginalTaskStatus : MutablePropertyReference1() {
    override fun get(receiver: Any?): Any? {
        return (receiver as Task).originalTaskStatus
    }

    override val name: String
        get() {
            return "originalTaskStatus"
        }

    /**
     * The receiver must be a Task and the value null or a String; anything else throws
     * ClassCastException.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as Task).originalTaskStatus = value as String?
    }

    /**
     * Declaring class used when reflection resolves this reference.
     */
    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(Task::class.java)
    }

    override fun getSignature(): String {
        return "getOriginalTaskStatus()Ljava/lang/String;"
    }
}
