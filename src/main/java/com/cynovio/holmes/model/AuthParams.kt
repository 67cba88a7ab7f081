/*
 * Holds an authentication URL, and a priority that defaults to 1 unless set.
 */
package com.cynovio.holmes.model

class AuthParams {
    var url: String? = null
    var priority: Int = 1
}
