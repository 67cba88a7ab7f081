package com.cynovio.holmes.commons.ui.widget.util.action

/**
 * Listener to clicks on title view of action item
 */
interface ActionItemClickListener {
    /**
     * On click on key or value, return key and value (value can be null on key click)
     */
    fun onItemValueClick(name: String, value: String?)
}
