/*
 * Event reporting whether a task search found a matching task.
 */
package com.cynovio.holmes.presentation

class TaskSearchCompletedEvent(val hasTaskMatch : Boolean)
