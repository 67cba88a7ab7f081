/*
 * Interface with one method that reports whether a progress bar should show.
 */
package com.cynovio.holmes.broadcast.event

interface ShowProgressEvent {
    fun showProgressBar(): Boolean
}
