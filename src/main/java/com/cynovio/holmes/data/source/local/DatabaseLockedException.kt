package com.cynovio.holmes.data.source.local

/**
 * Signals that the database is locked.
 */
class DatabaseLockedException : Exception() {
    /**
     * The message text is compared against database error text, so it must match exactly.
     */
    companion object {
        // This is SQL db error. Keep in English.
        const val DATABASE_LOCKED_MESSAGE = "database is locked"
    }
}
