/*
 * Holds how many days the mobile history is kept.
 */
package com.cynovio.holmes.model

class PurgeSetup {
    val purgeMobileHistoryRetentionInDays: Int = 0
}
