/*
 * Holds the Observer so a forever-registered handler can later be removed.
 */
package com.cynovio.holmes.commons.extensions.mvvm

import android.arch.lifecycle.Observer

class HandlerKey<T>(val observer: Observer<T>)
