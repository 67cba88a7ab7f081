/*
 * Wraps User.userName as a singleton mutable property reference, so the name can be read and set
 * through KMutableProperty1.
 */
package com.cynovio.holmes.dao.ormlite

import com.cynovio.holmes.model.repo.User
import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

object UserUserName : MutablePropertyReference1() {
    override fun get(receiver: Any?): Any? {
        return (receiver as User).userName
    }

    override val name: String
        get() {
            return "userName"
        }

    /**
     * The receiver must be a User and the value null or a String; otherwise ClassCastException is
     * thrown.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as User).userName = value as String?
    }

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(User::class.java)
    }

    /**
     * Descriptor of getUserName, which returns a String.
     */
    override fun getSignature(): String {
        return "getUserName()Ljava/lang/String;"
    }
}
