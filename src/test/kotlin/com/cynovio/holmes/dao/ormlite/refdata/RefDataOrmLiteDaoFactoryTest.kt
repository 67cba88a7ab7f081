/*
 * Checks the ref-data value lookup. Values for two columns are parsed from JSON and stored.
 * findByColumnIdValue returns only the given column's values, sorted by value. With a search text
 * it matches anywhere in the value regardless of case, so "ani" matches both Animas and Manila.
 */
package com.cynovio.holmes.dao.ormlite.refdata

import com.cynovio.holmes.commons.util.GsonUtil
import com.cynovio.holmes.model.repo.refdata.RefDataValue
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RefDataOrmLiteDaoFactoryTest {

    @Test
    fun valuesOfOneColumnAreFoundBySubstringInOrder() {
        val valueDao = RefDataOrmLiteDaoFactory.getInstance(RuntimeEnvironment.getApplication(), "tenant-1").refDataValueDao
        val values = GsonUtil.listFromJson("""[
            {"id":"v1","columnId":"city","rowId":"r1","value":"Manila"},
            {"id":"v2","columnId":"city","rowId":"r2","value":"Animas"},
            {"id":"v3","columnId":"city","rowId":"r3","value":"Cebu"},
            {"id":"v4","columnId":"city","rowId":"r4","value":""},
            {"id":"v5","columnId":"street","rowId":"r1","value":"Manila Bay Road"}]""", Array<RefDataValue>::class.java)
        valueDao.createOrUpdate(values)

        // The street value also contains the text but belongs to another column, so it is left
        // out.
        assertEquals(listOf("Animas", "Manila"), valueDao.findByColumnIdValue("city", "ani")!!.map { it.value })
        assertEquals(listOf("Animas", "Cebu", "Manila"), valueDao.findByColumnIdValue("city", null)!!.map { it.value })
    }
}
