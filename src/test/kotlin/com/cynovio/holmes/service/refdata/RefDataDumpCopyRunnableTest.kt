/*
 * Builds a zip in memory whose first entry is a folder and whose second is the database file. It
 * unzips it through RefDataDumpCopyRunnable to a path under the app's databases folder. The
 * notification source is a dynamic proxy that answers every call with null, so only the unzip is
 * exercised. The file on disk must hold exactly the zipped entry's bytes.
 */
package com.cynovio.holmes.service.refdata

import com.cynovio.holmes.data.source.NotificationDataSource
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.lang.reflect.Proxy
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class RefDataDumpCopyRunnableTest {

    // A dump whose database file follows a folder entry is written whole to the database path.
    @Test
    fun theDumpsDatabaseFileIsWrittenAfterAFolderEntry() {
        val dump = ByteArrayOutputStream().also { bytes ->
            ZipOutputStream(bytes).use { zip ->
                zip.putNextEntry(ZipEntry("dump/"))
                zip.closeEntry()
                zip.putNextEntry(ZipEntry("dump/ref.db"))
                zip.write("ref rows".toByteArray())
                zip.closeEntry()
            }
        }.toByteArray()
        // mkdirs creates the databases folder before the unzip writes into it.
        val db = File(RuntimeEnvironment.getApplication().filesDir, "databases/ref.db").apply { parentFile!!.mkdirs() }
        val notifications = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(NotificationDataSource::class.java)) { _, _, _ -> null } as NotificationDataSource
        RefDataDumpCopyRunnable(db.parent, db.name, "", notifications).unzip(ByteArrayInputStream(dump), db.path)
        // The folder entry must be skipped over, not stop the copy, for the database file to hold
        // these bytes.
        assertEquals("ref rows", db.readText())
    }
}
