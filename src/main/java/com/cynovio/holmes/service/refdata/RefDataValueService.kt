/*
 * Reads, writes and deletes reference data values through a value DAO, and records sync progress
 * through a data log DAO. createOrUpdate copies parent link ids onto each synced value, saves the
 * batch, then stores the highest version seen. getMaxVersion reads that stored version back. Hint
 * lookups run in two passes: the first finds rows whose hint columns match the search text, and
 * the second fetches those rows' reference field values, trimmed to the query limit. Most methods
 * catch SQLException, log it, and return an empty list, null, 0 or false instead of throwing.
 */
package com.cynovio.holmes.service.refdata

import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.util.collection.CollectionUtil
import com.cynovio.holmes.commons.util.collection.Transformer
import com.cynovio.holmes.dao.refdata.DataLogDao
import com.cynovio.holmes.dao.refdata.RefDataValueDao
import com.cynovio.holmes.data.source.DataLogDataSource
import com.cynovio.holmes.model.RefDataQuery
import com.cynovio.holmes.model.repo.refdata.RefDataValue
import com.cynovio.holmes.service.HolmesService
import com.cynovio.holmes.service.refdata.model.RefDataValueSyncLogs
import java.sql.SQLException

class RefDataValueService : HolmesService(), RefDataServiceContract<RefDataValueSyncLogs> {
	/**
	 * Both DAOs are taken from referenceDaoFactory when the service is constructed, so the factory
	 * must already be set or the !! throws.
	 */
	private val refDataValueDao: RefDataValueDao = referenceDaoFactory!!.refDataValueDao
	private val refDataLogDao: DataLogDao = referenceDaoFactory!!.dataLogDao

	/**
	 * Works like the private findByHint(query), but the first pass is limited to the given rowIds.
	 * The second pass uses the row ids matched in the first pass, not the ones passed in.
	 */
	private fun findByHintRowId(query: RefDataQuery, rowIds: List<String>): List<RefDataValue> {
		// The LinkedHashSet drops duplicate values while keeping the DAO's order, and it is
		// cleared and reused for the second pass.
		val linkedHashSet = LinkedHashSet<RefDataValue>()

		try {
			linkedHashSet.addAll(refDataValueDao.findByColumnIdsRowIdsValue(query.hintList, rowIds, query.field.value, query.limit.toLong())!!)

			val list = CollectionUtil.transform(linkedHashSet, object : Transformer<String, RefDataValue> {
				override fun transform(value: RefDataValue): String {
					return value.rowId!!
				}
			})

			//If hint matches field values of data set find the field value of the link.
			if (list.isNotEmpty()) {
				val referenceField = query.referenceField
				// When the query has no referenceField, null is passed as the column ids for the
				// second pass.
				val columnIds = if (referenceField != null) listOf(referenceField) else null

				linkedHashSet.clear()
				linkedHashSet.addAll(refDataValueDao.findByColumnIdsRowIdsValue(columnIds, list, null, query.limit.toLong())!!)

				var values: MutableList<RefDataValue> = ArrayList(linkedHashSet)

				val limit = query.limit

				// A limit of 0 or less means no cap. With limit 10 and 14 distinct values, the
				// first 10 in DAO order are returned.
				if (linkedHashSet.size > limit && limit > 0) {
					values = values.subList(0, limit)
				}
				return values
			}
		} catch (e: SQLException) {
			Logger.e(TAG, "Querying all RefDataColumn By Column ", e)
		}

		// Reached when the first pass matched no rows or an SQLException was logged.
		return listOf<RefDataValue>()
	}

	/**
	 * Fetches reference field values inside the given rows, filtered by the search text when one
	 * is present.
	 */
	private fun findByValueRowId(query: RefDataQuery, rowIds: List<String>): List<RefDataValue> {
		try {
			val value = query.field.value
			val refDataValue = ArrayList<RefDataValue>()


			val referenceField = query.referenceField
			val columnIds = if (referenceField != null) listOf(referenceField) else null

			val refDataValues: List<RefDataValue>?

			if (value != null && value.length > 0) {
				refDataValues = refDataValueDao.findByColumnIdsRowIdsValue(columnIds, rowIds, value, query.limit.toLong())
			} else {
				refDataValues = refDataValueDao.findByColumnIdsRowIdsValue(columnIds, rowIds, null, query.limit.toLong())
			}

			if (refDataValues != null) {
				refDataValue.addAll(refDataValues)
			}

			return refDataValue
		} catch (e: SQLException) {
			Logger.e(TAG, "Fetching RefDataValue By Column , Search Text And Value", e)
		}

		return listOf<RefDataValue>()
	}

	/**
	 * Values are saved before the version is recorded. If the save throws SQLException, the stored
	 * version is left unchanged, so the same batch can be synced again.
	 */
	override fun createOrUpdate(refDataValueSyncLogs: List<RefDataValueSyncLogs>) {
		if (refDataValueSyncLogs.isNotEmpty()) {
			try {
				val list = CollectionUtil.transform(refDataValueSyncLogs, object : Transformer<RefDataValue, RefDataValueSyncLogs> {
					override fun transform(value: RefDataValueSyncLogs): RefDataValue {
						// The value object is changed in place. Parent ids are copied only when
						// the link carries non-empty ones, so an existing parentRowId or
						// parentValueId is never replaced with a blank.
						val refDataValue = value.data!!
						if (refDataValue.parentLink != null
								&& refDataValue.parentLink!!.rowId != null
								&& refDataValue.parentLink!!.rowId!!.length > 0) {
							refDataValue.parentRowId = refDataValue.parentLink!!.rowId
						}

						if (refDataValue.parentLink != null
								&& refDataValue.parentLink!!.valueId != null
								&& refDataValue.parentLink!!.valueId!!.length > 0) {
							refDataValue.parentValueId = refDataValue.parentLink!!.valueId
						}

						return refDataValue
					}
				})

				refDataValueDao.createOrUpdate(list)

				// The comparator ranks a higher version ahead of a lower one. For example,
				// versions 3 and 7 compare with 7 first.
				val max = CollectionUtil.findOne(refDataValueSyncLogs, object : Comparator<RefDataValueSyncLogs> {
					override fun compare(lhs: RefDataValueSyncLogs, rhs: RefDataValueSyncLogs): Int {
						val rhsVersion = rhs.version
						val lhsVersion = lhs.version
						return if (rhsVersion < lhsVersion) -1 else if (rhsVersion == lhsVersion) 0 else 1
					}
				})

				// This runs only after refDataValueDao.createOrUpdate returned without an
				// SQLException.
				refDataLogDao.updateLastVersion(DataLogDataSource.REF_DATA_VALUE_ENTITY_TYPE, max!!.version)

			} catch (e: SQLException) {
				Logger.e(TAG, "Replacing RefDataValues ", e)
			}

		} else {
			// An empty batch writes nothing and leaves the stored version unchanged.
			Logger.i(TAG, "Unable to Replace all : Empty Reference Data Value List")
		}
	}

	fun delete(refDataValue: RefDataValue): Int {
		var response = 0
		try {
			response = refDataValueDao.delete(refDataValue)
		} catch (e: SQLException) {
			Logger.e(TAG, "Deleting RefDataValue ", e)
		}

		return response
	}

	/**
	 * response holds the count returned by the last delete call in the loop. When the column has
	 * no values, it stays 0.
	 */
	fun deleteByColumnId(columnId: String): Int {
		var response = 0

		try {
			val refDataValues = findByColumnId(columnId, 0)

			for (refDataValue in refDataValues) {
				response = refDataValueDao.delete(refDataValue)
			}
		} catch (e: SQLException) {
			Logger.e(TAG, "Deleting RefDataValue ", e)
		}

		return response
	}

	/**
	 * Returns a fresh list holding the DAO results, or an empty list when there are no results or
	 * an SQLException occurs.
	 */
	fun findByColumnId(columnId: String, rowId: Long): List<RefDataValue> {
		val data = ArrayList<RefDataValue>()
		try {
			val refDataValues = refDataValueDao.findByColumnIdAndRowId(columnId, null, rowId)
			if (refDataValues != null && refDataValues.isNotEmpty()) {
				data.addAll(refDataValues)
			}

		} catch (e: SQLException) {
			Logger.e(TAG, "Fetching RefDataValue by Column ", e)
			return listOf<RefDataValue>()
		}

		return data
	}

	/**
	 * Returns the first match for the column and row id, or null when there is none or an
	 * SQLException occurs.
	 */
	fun findByColumnIdRowId(columnId: String, rowId: String): RefDataValue? {
		var refDataValue: RefDataValue? = null
		try {
			val refDataValues = refDataValueDao.findByColumnIdAndRowId(columnId, rowId, 0)!!
			if (refDataValues.isNotEmpty()) {
				refDataValue = CollectionUtil.getFirst<RefDataValue>(refDataValues)
			}
		} catch (e: SQLException) {
			Logger.e(TAG, "Fetching RefDataValue Column and rowid ", e)
		}

		return refDataValue
	}

	fun findByColumnIdsRowIds(columnIds: List<String>, rowIds: List<String>): List<RefDataValue> {
		val data = ArrayList<RefDataValue>()

		try {
			// A limit of 0 is passed to the DAO here, the same value the in-memory trimming
			// elsewhere treats as no cap.
			val refDataValues = refDataValueDao.findByColumnIdsRowIdsValue(columnIds, rowIds, null, 0)!!

			if (refDataValues.isNotEmpty()) {
				data.addAll(refDataValues)
			}

		} catch (e: SQLException) {
			Logger.e(TAG, "Fetching RefDataValue Columns and rowids ", e)
			return listOf<RefDataValue>()
		}

		return data
	}

	/**
	 * A non-empty rowIds list narrows the search to those rows; null or empty searches every row.
	 */
	fun findByHint(refDataQuery: RefDataQuery, rowIds: List<String>?): List<RefDataValue> {
		return if (rowIds != null && rowIds.isNotEmpty())
			findByHintRowId(refDataQuery, rowIds)
		else
			findByHint(refDataQuery)
	}

	fun findById(id: String?): RefDataValue? {
		var refDataValue: RefDataValue? = null
		try {
			// When id is null, the DAO is skipped and null is passed to getFirst.
			val columns = if (id != null) refDataValueDao.findById(id) else null

			refDataValue = CollectionUtil.getFirst(columns)
		} catch (e: SQLException) {
			Logger.e(TAG, "Querying all RefDataValue By RefDataValue Id ", e)
		}

		return refDataValue
	}

	fun findByParentField(parentFieldId: String): List<RefDataValue> {
		val dataValues: List<RefDataValue>

		try {
			// parentFieldId is first treated as a parent value id. If no children match, it is
			// loaded as a value's own id and children are looked up by that value's row id.
			dataValues = refDataValueDao.findByParentValueId(parentFieldId)!!

			//Dependency may be on a synced object. Which means it's value would be the row id.
			if (dataValues.isEmpty()) {
				val value = refDataValueDao.find(parentFieldId)
				if (value != null) {
					return refDataValueDao.findByParentRowId(value.rowId!!)!!
				}
			}

			return dataValues
		} catch (e: SQLException) {
			Logger.e(TAG, "Querying RefDataValue by Parent id ", e)
			return listOf<RefDataValue>()
		}

	}

	fun findByValue(refDataQuery: RefDataQuery, rowIds: List<String>?): List<RefDataValue> {
		// The row-limited search runs only when the query has a link or parent field. Otherwise
		// the search falls back to referenceField and the search text across all rows.
		return if (rowIds != null && rowIds.isNotEmpty() && (refDataQuery.hasLinkField || refDataQuery.hasParentField()))
			findByValueRowId(refDataQuery, rowIds)
		else
			findByValue(refDataQuery)
	}

	/**
	 * Any exception, not only SQLException, is swallowed here without logging. A result of 0
	 * therefore also covers a missing log entry or a missing lastVersion.
	 */
	override fun getMaxVersion(): Int {
		var data = 0

		try {
			val refDataLogValue = refDataLogDao.findByDataType(DataLogDataSource.REF_DATA_VALUE_ENTITY_TYPE)

			if (refDataLogValue != null) {
				val lastVersion = refDataLogValue.lastVersion
				if (lastVersion != null) {
					data = lastVersion
				}
			}
		} catch (e: Exception) {
			// Falls back to version 0.
		}

		return data
	}

	fun getRefDataValueCountByColumnId(columnId: String): Long {
		var data: Long = 0

		try {
			data = refDataValueDao.getRefDataValueCountByColumnId(columnId)
		} catch (e: SQLException) {
			Logger.e(TAG, "Getting the total number of reference data.", e)
		}

		return data
	}

	/**
	 * Returns false when either id is null or when the DAO check throws SQLException.
	 */
	fun shouldPopulateList(columnId: String?, rowId: String?): Boolean {
		var response = false

		if (columnId != null && rowId != null) {
			try {
				response = refDataValueDao.withChildTable(columnId, rowId)
			} catch (e: SQLException) {
				Logger.e(TAG, "Checking if Population Of Reference Value List should continue.", e)
			}

		}

		return response
	}

	/**
	 * Searches every row: hint columns are matched against the search text, then the reference
	 * field values of the matched rows are returned.
	 */
	private fun findByHint(query: RefDataQuery): List<RefDataValue> {

		try {
			val linkedHashSet = LinkedHashSet<RefDataValue>()
			linkedHashSet.addAll(refDataValueDao.findByColumnIdsRowIdsValue(query.hintList, null, query.field.value, query.limit.toLong())!!)

			// If no hint matches, the method returns early, so the second query never runs with an
			// empty row id list.
			if (linkedHashSet.isEmpty()) {
				return listOf<RefDataValue>()
			}

			val rowIds = CollectionUtil.transform(linkedHashSet, object : Transformer<String, RefDataValue> {
				override fun transform(value: RefDataValue): String {
					return value.rowId!!
				}
			})

			linkedHashSet.clear()

			//If hint matches field values of data set find the field value of the link.
			val referenceField = query.referenceField
			val columnIds = if (referenceField != null) listOf(referenceField) else null
			linkedHashSet.addAll(refDataValueDao.findByColumnIdsRowIdsValue(columnIds, rowIds, null, query.limit.toLong())!!)

			var values: MutableList<RefDataValue> = ArrayList(linkedHashSet)

			val limit = query.limit
			if (linkedHashSet.size > limit && limit > 0) {
				values = values.subList(0, limit)
			}

			return values
		} catch (e: SQLException) {
			Logger.e(TAG, "Querying all RefDataColumn By Column ", e)
			return listOf<RefDataValue>()
		}

	}

	/**
	 * Matches the search text against the reference field column only, with no row restriction and
	 * no limit.
	 */
	fun findByValue(refDataQuery: RefDataQuery): List<RefDataValue> {
		try {
			return refDataValueDao.findByColumnIdValue(refDataQuery.referenceField, refDataQuery.field.value)!!
		} catch (e: SQLException) {
			Logger.e(TAG, "Querying all RefDataColumn By Column And Search Text.", e)
			return listOf<RefDataValue>()
		}

	}

	companion object {

		/**
		 * Tag that the service's log calls share.
		 */
		private val TAG = RefDataValueService::class.java!!.getSimpleName()
	}


}
