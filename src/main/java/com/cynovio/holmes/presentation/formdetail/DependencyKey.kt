/*
 * Pairs a template field id with an optional scope, serving as an equality-based map key.
 */
package com.cynovio.holmes.presentation.formdetail

data class DependencyKey(val templateFieldId: String, val contextId: String?)
