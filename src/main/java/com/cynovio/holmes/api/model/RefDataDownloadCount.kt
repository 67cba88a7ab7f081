/*
 * Holds a count that defaults to 0 and can only be set inside this class.
 */
package com.cynovio.holmes.api.model

class RefDataDownloadCount {
    var count: Int = 0
        private set
}
