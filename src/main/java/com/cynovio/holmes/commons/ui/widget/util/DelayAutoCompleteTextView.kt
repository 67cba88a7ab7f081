/*
 * Debounces autocomplete filtering: each text change shows the optional loading indicator and
 * reschedules one pending handler message, so the inherited filtering runs only once typing pauses
 * for the delay. Hiding the indicator is left to callers through showLoadingIndicator.
 */
package com.cynovio.holmes.commons.ui.widget.util

import android.content.Context
import android.support.design.widget.TextInputLayout
import android.support.v7.widget.AppCompatAutoCompleteTextView
import android.util.AttributeSet
import android.view.View
import android.view.ViewParent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.ProgressBar

/**
 * [AppCompatAutoCompleteTextView] with a delay text change notifications
 */
class DelayAutoCompleteTextView(context: Context, attrs: AttributeSet) : AppCompatAutoCompleteTextView(context, attrs) {
    /**
     * Runs on the looper of the thread that builds the view and hands the delayed text to the
     * inherited filtering.
     */
    private val messageHandler = MessageHandler {
        super.performFiltering(it.obj as CharSequence, it.arg1)
    }

    var minimumCharacterThreshold: Int = 0

    /**
     * this is loading indicator
     */
    private var loadingIndicator: ProgressBar? = null

    companion object {
        val MINIMUM_CHARACTER_THRESHOLD = 2
        val MAX_RESULTS = 5
        private val DEFAULT_AUTOCOMPLETE_DELAY = 1500
        private val MESSAGE_TEXT_CHANGED = 1500
    }

    override fun onCreateInputConnection(outAttrs: EditorInfo?) = super.onCreateInputConnection(outAttrs)?.apply {
        // An existing editor hint is replaced by the enclosing TextInputLayout's hint; with no
        // hint or no such parent, outAttrs is left as it is.
        outAttrs?.hintText?.let {
            val parent : ViewParent? = parent
            if (parent is TextInputLayout) {
                outAttrs.hintText = parent.hint
            }
        }
    }

    /**
     * Always true, so every change is filtered; the length check in performFiltering only decides
     * whether the indicator shows.
     */
    override fun enoughToFilter() = true

    override fun performFiltering(text: CharSequence, keyCode: Int) {
        val stn = text
        when {
            stn.length >= minimumCharacterThreshold -> showLoadingIndicator(true)
        }
        // Dropping the pending message first means that three keys typed 200 ms apart filter once,
        // 1500 ms after the last key.
        messageHandler.removeMessages(MESSAGE_TEXT_CHANGED)
        messageHandler.sendMessageDelayed(messageHandler.obtainMessage(MESSAGE_TEXT_CHANGED, text), DEFAULT_AUTOCOMPLETE_DELAY.toLong())
    }

    fun setLoadingIndicator(progressBar: ProgressBar) {
        loadingIndicator = progressBar
    }

    fun showLoadingIndicator(show: Boolean) {
        loadingIndicator?.visibility = if (show) View.VISIBLE else View.GONE
    }
}
