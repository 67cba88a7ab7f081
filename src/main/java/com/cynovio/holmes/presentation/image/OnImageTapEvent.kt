/*
 * Defines the single event value posted on the event bus when an image is tapped.
 */
package com.cynovio.holmes.presentation.image

/**
 * It has no fields, so subscribers tell it apart only by its type.
 */
object OnImageTapEvent
