// Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabaseHook. Without encryption there is no key:
// the stand-in open helper calls preKey and then postKey each time a database is opened.
package net.sqlcipher.database

interface SQLiteDatabaseHook {
    fun preKey(database: SQLiteDatabase?)
    fun postKey(database: SQLiteDatabase?)
}
