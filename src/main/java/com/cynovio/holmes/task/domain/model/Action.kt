/*
 * String action identifiers for hiding or showing a form field.
 */
package com.cynovio.holmes.task.domain.model

const val ACTION_HIDE_FIELD = "hide_field"
const val ACTION_SHOW_FIELD = "show_field"
