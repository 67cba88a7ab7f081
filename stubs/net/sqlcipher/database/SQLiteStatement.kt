// Stand-in for SQLCipher's net.sqlcipher.database.SQLiteStatement: hands on to
// android.database.sqlite.SQLiteStatement. NOT ENCRYPTED (see SQLiteDatabase).
package net.sqlcipher.database

/**
 * Unlike SQLCipher's class, this one offers no close, simpleQueryForLong or simpleQueryForString.
 */
class SQLiteStatement(private val stmt: android.database.sqlite.SQLiteStatement) {
    fun bindBlob(index: Int, value: ByteArray?) = stmt.bindBlob(index, value)
    fun bindDouble(index: Int, value: Double) = stmt.bindDouble(index, value)
    fun bindLong(index: Int, value: Long) = stmt.bindLong(index, value)
    fun bindNull(index: Int) = stmt.bindNull(index)
    fun bindString(index: Int, value: String?) = stmt.bindString(index, value)
    fun clearBindings() = stmt.clearBindings()
    fun execute() = stmt.execute()
    fun executeInsert(): Long = stmt.executeInsert()
    fun executeUpdateDelete(): Int = stmt.executeUpdateDelete()
}
