/*
 * Relays the touch events and permission results this activity receives to listeners registered
 * through the add and remove methods. Listeners sit in two plain lists until removed, so one added
 * twice is notified twice. Each dispatch loops over a snapshot copy, so a listener may add or
 * remove listeners during its callback without disturbing the loop.
 */
package com.cynovio.holmes.presentation

import android.support.v7.app.AppCompatActivity
import android.view.MotionEvent

/**
 * A common activity to emit touch events and permission results to registered listeners.
 */
class CormantActivity : AppCompatActivity() {

  private val touchEventListeners = mutableListOf<TouchEventListener>()

  private val permissionsResultListeners = mutableListOf<PermissionsResultListener>()

  interface TouchEventListener {

    fun onTouchEvent(event: MotionEvent)
  }

  interface PermissionsResultListener {

    fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    )
  }

  override fun onRequestPermissionsResult(
      requestCode: Int,
      permissions: Array<out String>,
      grantResults: IntArray
  ) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    // The superclass handles the result first, then listeners run in registration order.
    permissionsResultListeners.toList().forEach { it.onRequestPermissionsResult(requestCode, permissions, grantResults) }
  }

  fun addTouchEventListener(listener: TouchEventListener) {
    touchEventListeners.add(listener)
  }

  fun removeTouchEventListener(listener: TouchEventListener) {
    // Removes only the first matching entry.
    touchEventListeners.remove(listener)
  }

  fun addPermissionsResultListeners(listener: PermissionsResultListener) {
    permissionsResultListeners.add(listener)
  }

  fun removePermissionsResultListeners(listener: PermissionsResultListener) {
    permissionsResultListeners.remove(listener)
  }

  override fun dispatchTouchEvent(event: MotionEvent): Boolean {
    // Runs before child views see the event. Android also calls onTouchEvent when no view consumes
    // it, so listeners may then get the same event twice.
    touchEventListeners.toList().forEach { it.onTouchEvent(event) }
    return super.dispatchTouchEvent(event)
  }

  override fun onTouchEvent(event: MotionEvent): Boolean {
    touchEventListeners.toList().forEach { it.onTouchEvent(event) }
    return super.onTouchEvent(event)
  }
}
