/*
 * Carries only the option's value, which stays null until it is set.
 */
package com.cynovio.holmes.model

/**
 * One option of a template field, read from the template's JSON.
 */
class TemplateFieldOption {
    var value: String? = null
}
