package com.cynovio.holmes.commons.data.source.remote

import android.support.v4.app.Fragment
import android.view.View

/**
 * Interface to manage fragment for displaying current network errors(No Connections) in the app.
 */
interface NoNetworkNotificationManager {
  /**
   * Displays any notification fragment indicating no connection is available.
   */
  fun showNoNetworkNotification()

  /**
   * Prepares the notification inside the given view; the overload lets a caller supply its own
   * fragment.
   */
  fun init(target: View)

  fun init(target: View, notification: Fragment)

  fun destroy(notification: Fragment)
}
