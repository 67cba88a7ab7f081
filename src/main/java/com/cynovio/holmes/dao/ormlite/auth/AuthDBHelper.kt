/*
 * Opens a SQLCipher-encrypted database that holds LoginInfoModel rows, using a password from
 * DeviceManager and the shared DatabaseHook. The private constructor is reachable only through
 * newInstance, which loads the SQLCipher native libraries first. On first creation the single
 * table is made. On any version change the table is dropped and recreated, so stored logins do not
 * survive an upgrade.
 */
package com.cynovio.holmes.dao.ormlite.auth

import android.content.Context
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.util.DeviceManager
import com.cynovio.holmes.dao.ormlite.DatabaseHook
import com.cynovio.holmes.model.repo.auth.LoginInfoModel
import com.j256.ormlite.sqlcipher.android.apptools.OrmLiteSqliteOpenHelper
import com.j256.ormlite.support.ConnectionSource
import com.j256.ormlite.table.TableUtils
import net.sqlcipher.database.SQLiteDatabase
import java.sql.SQLException

internal class AuthDBHelper private constructor(context: Context, password: String) :
        OrmLiteSqliteOpenHelper(context, DATABASE_NAME, DATABASE_VERSION, password, DatabaseHook) {

    private val TAG = AuthDBHelper::class.java.simpleName

    override fun onCreate(sqLiteDatabase: SQLiteDatabase, connectionSource: ConnectionSource) {
        try {
            // SQL errors are logged rather than thrown, so creation can finish with the table
            // still missing.
            TableUtils.createTable(connectionSource, LoginInfoModel::class.java)
        } catch (e: SQLException) {
            Logger.e(TAG, "Error occurred while creating database", e)
        }

    }

    override fun onUpgrade(sqLiteDatabase: SQLiteDatabase, connectionSource: ConnectionSource, oldVersion: Int, newVersion: Int) {
        try {
            // The false flag means a failed drop raises an error instead of being ignored. That
            // error then skips the create below.
            TableUtils.dropTable<LoginInfoModel, String>(connectionSource, LoginInfoModel::class.java, false)
            TableUtils.createTable(connectionSource, LoginInfoModel::class.java)
        } catch (e: SQLException) {
            Logger.e(TAG, "Error occurred while updating database", e)
        }

    }

    companion object {

        private var DATABASE_NAME = "users-holmes.db"
        private var DATABASE_VERSION = 1

        internal fun newInstance(context: Context): AuthDBHelper {
            // The native SQLCipher libraries must be loaded before the helper opens the encrypted
            // database.
            SQLiteDatabase.loadLibs(context)
            return AuthDBHelper(context, DeviceManager.getEncryptedDbPassword(context))

        }

    }

}
