/*
 * Checks that the remote-config data source loads its defaults from the XML resource it is given.
 * loadDefaults reports success through the callback, and after that the getters return the values
 * from remote_config_defaults.
 */
package com.cynovio.holmes.data.source.remote

import com.cynovio.holmes.R
import com.cynovio.holmes.commons.data.source.LoadDataCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FirebaseRemoteConfigDataSourceTest {

    @Test
    fun defaultsAreReadFromTheXmlResource() {
        val dataSource = FirebaseRemoteConfigDataSource(R.xml.remote_config_defaults)
        var loaded = false
        dataSource.loadDefaults(object : LoadDataCallback<Void> {
            override fun onSuccess(model: Void?) { loaded = true }
        })

        // Checked right after loadDefaults, so the callback must have run before loadDefaults
        // returned.
        assertTrue(loaded)
        assertEquals("http://localhost:8091", dataSource.authUrls.single().url)
        assertEquals(15L, dataSource.connectionRequestTimeoutInSeconds)
        assertEquals(300000L, dataSource.locationMaxAgeInMillis)
        assertFalse(dataSource.isAnalyticsEnabled)
        assertEquals(true, dataSource.showLogInLinks)
    }
}
