/*
 * Defines three singleton validation error kinds: required, length and format.
 */
package com.cynovio.holmes.validator

sealed class ValidationError {
    object Required : ValidationError()
    object Length : ValidationError()
    object Format : ValidationError()
}
