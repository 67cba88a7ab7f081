/*
 * Declares a stateless type; instances hold no fields to read.
 */
package com.cynovio.holmes.presentation.tasklist.event

class TaskActionRequestFailureEvent
