/*
 * Implements FormFieldUpdateEvent by holding the FormFieldUpdate given at construction.
 */
package com.cynovio.holmes.broadcast.event

class FormFieldCalculationCompleteEvent(override val update: FormFieldUpdate) : FormFieldUpdateEvent
