/*
 * Holds a widget's visibility decision; null means undecided.
 */
package com.cynovio.holmes.presentation.formdetail

data class State(
        var isDisplayed: Boolean? = null)
