/*
 * Declares an empty marker type whose instances carry no data.
 */
package com.cynovio.holmes.presentation.tasklist.event

interface ActionModeCancelEvent
