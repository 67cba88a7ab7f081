/*
 * Holds server and browser map keys that only this class can set.
 */
package com.cynovio.holmes.model

class GoogleMaps {
    var serverKey: String? = null
        private set
    var browserKey: String? = null
        private set
}
