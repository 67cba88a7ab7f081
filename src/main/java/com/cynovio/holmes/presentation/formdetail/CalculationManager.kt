package com.cynovio.holmes.presentation.formdetail

import com.cynovio.holmes.commons.logs.Logger

/**
 * Log tag used for calculation messages.
 */
val Logger.TAG_CALCULATION: String get() = "Calculation"
