package com.cynovio.holmes.commons.logs

/**
 * Anonymous classes have no simple name, so they get an empty tag.
 */
val <T : Any> T.TAG: String
    get() = this::class.simpleName ?: ""

/**
 * For example "Sender".withTopic("zip") gives "[Sender][zip]".
 */
fun String.withTopic(topic: String): String = "[$this][$topic]"
