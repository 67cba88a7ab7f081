/*
 * An empty class whose type alone serves as the event.
 */
package com.cynovio.holmes.presentation

class TaskChangedEvent
