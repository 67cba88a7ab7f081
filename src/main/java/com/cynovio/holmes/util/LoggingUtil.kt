/*
 * Defines log topic names, and extension properties that give any object a tag built by withTopic
 * from its class's simple name and one topic.
 */
package com.cynovio.holmes.util

import com.cynovio.holmes.commons.logs.withTopic

const val TOPIC_TASK_SYNC = "task_sync"

const val TAG_TASK_SYNC = TOPIC_TASK_SYNC

const val TOPIC_FIELD_RULES = "field_rules"

const val TOPIC_COPY_HEADER = "copy_header"

/**
 * Anonymous classes have no simple name, so an empty name goes to withTopic.
 */
val <T : Any> T.TAG_TASK_SYNC: String get() = withTopic(this::class.simpleName ?: "", TOPIC_TASK_SYNC)

val <T : Any> T.TAG_RULES: String get() = withTopic(this::class.simpleName ?: "", TOPIC_FIELD_RULES)

val <T : Any> T.TAG_COPY_HEADER: String get() = withTopic(this::class.simpleName ?: "", TOPIC_COPY_HEADER)
