/*
 * Carries a template field id, its new nullable value and context id, and a skip-calculation flag
 * that defaults to false.
 */
package com.cynovio.holmes.presentation.formdetail.broadcast.event

class ValueChangedEvent(val templateFieldId: String,
                        val value: String?,
                        val contextId: String?,
                        val shouldSkipCalculation: Boolean = false)
