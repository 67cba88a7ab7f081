package com.cynovio.holmes.commons.extensions.eventbus

import k.j.b.d.d

fun d.safeUnregister(`object`: Any) {
    // Any Throwable thrown while unregistering is swallowed, so repeated or unmatched calls never
    // propagate.
    try {
        e.h(`object`)
    } catch (ignored: Throwable) {
    }
}
