/*
 * Pairs a message with the mobile task ids it applies to.
 */
package com.cynovio.holmes.presentation.tasklist.event

class TaskRemarkUpdateEvent(val mobileTaskIds: List<Int>, val message: String)
