/*
 * Event type that must be constructed with an Int value.
 */
package com.cynovio.holmes.presentation

class TaskSavedEvent(value : Int)
