/*
 * Handler that forwards every delivered message to the supplied callback.
 */
package com.cynovio.holmes.commons.ui.widget.util

import android.os.Handler
import android.os.Message

class MessageHandler(private val onHandleMessage: (Message) -> Unit) : Handler() {
    override fun handleMessage(msg: Message) {
        onHandleMessage(msg)
    }
}
