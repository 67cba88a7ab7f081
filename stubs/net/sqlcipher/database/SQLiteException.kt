// Stand-in for SQLCipher's net.sqlcipher.database.SQLiteException. The stand-in SQLiteDatabase hands on to
// android.database.sqlite, so its errors are android's SQLiteException: this name is that class.
package net.sqlcipher.database

typealias SQLiteException = android.database.sqlite.SQLiteException
