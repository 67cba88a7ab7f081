/*
 * Reads and writes reference values through an ORMLite RuntimeExceptionDao. Several finders only
 * fill in the arguments of the general find method. That method builds one WHERE clause from an
 * optional id, column ids, row ids and substring filter, drops null or empty values and sorts by
 * value ascending. Parent lookups, the count and findAll build their own simpler queries.
 * withChildTable chains a lookup by id with findByColumnIdAndRowId.
 */
package com.cynovio.holmes.dao.ormlite.refdata

import com.cynovio.holmes.dao.DataNotFoundException
import com.cynovio.holmes.dao.refdata.RefDataValueDao
import com.cynovio.holmes.model.repo.refdata.RefDataValue
import com.j256.ormlite.dao.RuntimeExceptionDao
import com.j256.ormlite.stmt.SelectArg

import java.sql.SQLException

import org.apache.commons.lang3.NotImplementedException

class RefDataValueOrmLiteDao (private val refDataValueDao: RuntimeExceptionDao<RefDataValue, String>)
    : RefDataValueDao {

    @Throws(SQLException::class)
    override fun create(src: RefDataValue) {
        throw NotImplementedException("Method not yet implemented")
    }

    @Throws(SQLException::class)
    override fun delete(src: RefDataValue): Int {
        return refDataValueDao.delete(src)
    }

    @Throws(SQLException::class)
    override fun find(id: String): RefDataValue? {
        return refDataValueDao.queryForId(id)
    }

    @Throws(SQLException::class, DataNotFoundException::class)
    override fun get(id: String): RefDataValue {
        throw NotImplementedException("Method not yet implemented")
    }

    @Throws(SQLException::class)
    override fun save(src: RefDataValue) {
        throw NotImplementedException("Method not yet implemented")
    }

    @Throws(SQLException::class)
    override fun save(src: MutableList<RefDataValue>) {
        throw NotImplementedException("Method not yet implemented")
    }

    @Throws(SQLException::class)
    override fun createOrUpdate(refDataValues: List<RefDataValue>) {
        try {
            refDataValueDao.callBatchTasks {
                refDataValues.forEach { refDataValue ->
                    refDataValueDao.createOrUpdate(refDataValue)
                }
                null
            }
        } catch (e:Exception) {
            // Wraps the RuntimeException from the batch in the declared SQLException.
            throw SQLException(e)
        }
    }

    @Throws(SQLException::class)
    override fun findByColumnIdValue(columnId: String, value: String?): MutableList<RefDataValue> {
        // A null or blank value adds no filter, so every non-empty value of the column is
        // returned.
        return find(null, listOf(columnId), null, value, -1)
    }

    @Throws(SQLException::class)
    override fun findByParentRowId(rowId: String): MutableList<RefDataValue> {
        val refDataQueryBuilder = refDataValueDao.queryBuilder()
        // No value or empty-value filtering here, unlike find.
        refDataQueryBuilder.where().eq("parentRowId", rowId)
        return refDataQueryBuilder.query()
    }

    @Throws(SQLException::class)
    override fun findByParentValueId(parentValueId: String): MutableList<RefDataValue> {
        val refDataQueryBuilder = refDataValueDao.queryBuilder()
        refDataQueryBuilder.where().eq("parentValueId", parentValueId)
        return refDataQueryBuilder.query()
    }

    @Throws(SQLException::class)
    override fun find(id: String?, columnIds: List<String>?, rowIds: List<String>?, value: String?, limit: Long): MutableList<RefDataValue> {
        val refDataValueQueryBuilder =
                refDataValueDao.queryBuilder().apply {
                    // Zero or a negative limit, as passed by the shorthand finders, means no row
                    // limit.
                    if (limit>0)
                        limit(limit)
                    orderBy("value", true)
                }



        val where = refDataValueQueryBuilder.where()
        // When id is given, column ids are not used as a filter in this step.
        if (id!=null) {
            where.eq("id", id)
        } else if (columnIds!=null && !columnIds.isEmpty()) {
            where.`in`("columnId", columnIds)
        }
        // Row ids are joined with AND to a preceding column-id clause, and they open the clause
        // when there are no column ids.
        if (columnIds!=null && !columnIds.isEmpty() && rowIds!=null && !rowIds.isEmpty()) {
            where.and().`in`("rowId", rowIds)
        } else if (rowIds!=null && !rowIds.isEmpty()) {
            where.`in`("rowId", rowIds)
        }
        
        // Tells the later steps whether an and() is needed before another condition is appended.
        val hasClause = id!=null || (columnIds!=null && !columnIds.isEmpty()) || (rowIds!=null && !rowIds.isEmpty())
        var valueArg: SelectArg? = null
        if (value != null && !value.isBlank()) {
            // Binding the pattern through a SelectArg keeps the filter text out of the SQL string;
            // any % or _ in it still act as LIKE wildcards.
            valueArg = SelectArg()
            if (hasClause)
                where.and()
            where.like("value", valueArg)
        }
        // The not-null and not-empty conditions are appended to every query built here.
        if (hasClause || valueArg != null)
            where.and()
        where.isNotNull("value")
        where.and().not().eq("value", "")
        val preparedQuery = where.prepare()

        // The pattern is set after prepare, because ORMLite reads the argument when the query
        // runs; "ab" becomes "%ab%".
        valueArg?.setValue("%${value}%")
        return refDataValueDao.query(preparedQuery)
    }

    @Throws(SQLException::class)
    override fun findByColumnIdAndRowId(columnId: String, rowId: String?, limit: Long): MutableList<RefDataValue> {
        return find(null, listOf(columnId), rowId?.let { listOf(it) }, null, limit)
    }

    @Throws(SQLException::class)
    override fun findAll(): MutableList<RefDataValue> {
        return refDataValueDao.queryForAll()
    }

    @Throws(SQLException::class)
    override fun getRefDataValueCountByColumnId(columnId: String): Long {
        // Counts with the same non-empty rule as find, but without row or value filters.
        val refDataValueQueryBuilder = refDataValueDao.queryBuilder()
        refDataValueQueryBuilder.where()
                .eq("columnId", columnId)
                .and()
                .isNotNull("value")
                .and()
                .not().eq("value", "")
        return refDataValueQueryBuilder.countOf()
    }


    @Throws(SQLException::class)
    override fun findById(id: String): MutableList<RefDataValue> {
        return find(id, null, null, null, -1)
    }

    @Throws(SQLException::class)
    override fun withChildTable(rawValue: String?, columnId: String): Boolean {
        // rawValue is treated as a value id; a null or empty rawValue gives false without
        // querying.
        val parentRefDataValue = if ((rawValue ?: "").isNotEmpty()) {
            this@RefDataValueOrmLiteDao.find(rawValue ?: "")
        } else {
            null
        }
        return parentRefDataValue?.let {
            // Limit 0 means no limit; the result is true when the parent's row holds at least one
            // non-empty value for columnId.
            ! this@RefDataValueOrmLiteDao.findByColumnIdAndRowId(columnId, it.rowId, 0).isNullOrEmpty()
        } ?: false
    }

    @Throws(SQLException::class)
    override fun findByColumnIdsRowIdsValue(columnIds: List<String>?, rowId: List<String>?, filter: String?, limit: Long): MutableList<RefDataValue> {
        return find(null, columnIds, rowId, filter, limit)
    }


}
