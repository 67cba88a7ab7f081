/*
 * Holds a single FormLock as the payload of a lock-created event.
 */
package com.cynovio.holmes.presentation.formdetail.broadcast.event

import com.cynovio.holmes.presentation.taskdetail.model.FormLock

class LockCreatedEvent(val formLock: FormLock)
