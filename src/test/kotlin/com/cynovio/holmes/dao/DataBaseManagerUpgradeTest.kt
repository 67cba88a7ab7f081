package com.cynovio.holmes.dao

import android.database.sqlite.SQLiteDatabase
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DataBaseManagerUpgradeTest {

    @Test
    fun openingAnOlderDatabaseAddsTheEventDataColumn() {
        val context = RuntimeEnvironment.getApplication()
        // Opened and closed first so the database file exists before it is rewritten directly
        // below.
        DataBaseManager.newInstance(context, "agent-up").close()
        // Turn the fresh file into one of version 30110037, whose deviceEvent table had no eventData.
        SQLiteDatabase.openDatabase(context.getDatabasePath("agent-up-holmes.db").path, null, SQLiteDatabase.OPEN_READWRITE).use {
            it.execSQL("DROP TABLE deviceEvent")
            it.execSQL("CREATE TABLE deviceEvent (os VARCHAR)")
            // A version lower than the current one is what makes the next open through the helper
            // run the upgrade.
            it.version = 30110037
        }

        val manager = DataBaseManager.newInstance(context, "agent-up")
        val columns = manager.getDaoFor(com.cynovio.holmes.data.source.local.entity.DeviceEvent::class.java)
            .queryRaw("PRAGMA table_info(deviceEvent)").results.map { it[1] }
        manager.close()
        assertTrue(columns.toString(), "eventData" in columns)
    }
}
