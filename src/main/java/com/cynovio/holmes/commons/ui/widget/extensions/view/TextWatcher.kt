/*
 * Lets an implementer, often an object expression, override only the text callbacks it needs while
 * the others do nothing.
 */
package com.cynovio.holmes.commons.ui.widget.extensions.view

import android.text.Editable

/**
 * [android.text.TextWatcher] with empty default implementations.
 */
interface TextWatcher: android.text.TextWatcher {
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable) {}
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
}
