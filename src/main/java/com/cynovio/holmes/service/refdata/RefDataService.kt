/*
 * Builds RefDataQuery objects for form fields and runs reference-data searches synchronously,
 * returning the result. createRefDataQuery reads a template field's reference settings: the
 * reference column, the parent field, the link column and its key, and the hint columns. It keeps
 * one query per template field id in a cache shared by all instances, which later calls reuse and
 * update. search narrows to rows under the parent and picks a text match, a column listing or a
 * row-restricted listing. It then adds hint matches, applies the count and limit rules, and passes
 * the kept values to enrichedValueWithHints.
 */
package com.cynovio.holmes.service.refdata

import com.cynovio.holmes.commons.ui.model.ValueHint
import com.cynovio.holmes.commons.util.collection.CollectionUtil
import com.cynovio.holmes.commons.util.collection.Transformer
import com.cynovio.holmes.data.source.TemplateFieldDataSource
import com.cynovio.holmes.model.RefDataQuery
import com.cynovio.holmes.model.RefDataQueryResult
import com.cynovio.holmes.model.repo.FormField
import com.cynovio.holmes.model.repo.refdata.RefDataValue
import com.cynovio.holmes.service.HolmesService

class RefDataService(private val templateFieldDataSource: TemplateFieldDataSource) : HolmesService() {

    /**
     * Each instance creates its own column and value services rather than receiving them.
     */
    private val refDataColumnService = RefDataColumnService()
    private val refDataValueService = RefDataValueService()


    /**
     * Maps each value stored under the given parent to its row id; every such value needs a rowId.
     */
    private fun findRowIdsByParentField(parentField: String): List<String> {
        val refDataValues = refDataValueService.findByParentField(parentField)

        return CollectionUtil.transform(refDataValues, object : Transformer<String, RefDataValue> {
            override fun transform(objectToTransform: RefDataValue): String = objectToTransform.rowId!!
        })
    }

    /**
     * Returns the cached query for the template field if present, replacing its field and parent
     * value so the current form values are used; link settings keep what they held when first
     * cached.
     */
    fun createRefDataQuery(formField: FormField, parentValueIdMap: Map<String, String>): RefDataQuery? {
        // A cached query is mutated in place and returned, so every holder of it sees the new
        // field and parent value. hasLinkField, keyId and hints stay as they were first computed.
        var refDataQuery: RefDataQuery? = refDataQueryCache[formField.templateFieldId]

        if (refDataQuery != null) {
            refDataQuery.field = formField
            val cachedParentField = refDataQuery.parentField
            // Without a cached parent field, the previous parentValueId is kept.
            if (cachedParentField != null && cachedParentField.isNotEmpty()) {
                refDataQuery.parentValueId = parentValueIdMap[cachedParentField]
            }
            return refDataQuery
        }

        val parentFieldRefData = templateFieldDataSource.getTemplateFieldRefData(formField)

        if (parentFieldRefData != null) {

            val refferenceColumnId = parentFieldRefData.columnId
            // With no reference column no query is built. Every later ?. step does nothing,
            // nothing is cached and null is returned.
            if (refferenceColumnId != null) {
                refDataQuery = RefDataQuery(refferenceColumnId, formField)
            }

            val parentTemplateFieldId = parentFieldRefData.parentTemplateFieldId
            // A parent field missing from the map sets parentValueId to null.
            if (parentTemplateFieldId != null && parentTemplateFieldId.isNotEmpty()) {
                refDataQuery?.parentField = parentFieldRefData.parentTemplateFieldId
                refDataQuery?.parentValueId = parentValueIdMap[parentFieldRefData.parentTemplateFieldId]
            }

            val linkId = parentFieldRefData.linkId

            if (linkId != null && linkId.isNotEmpty()) {
                refDataQuery?.hasLinkField = linkId.isNotEmpty()
                val linkRefColumn = refDataColumnService.findById(linkId)

                if (linkRefColumn != null) {
                    val parentColumnId = linkRefColumn.parentColumnId

                    if (parentColumnId != null && parentColumnId.isNotEmpty()) {
                        val parentColumn = refDataColumnService.findById(parentColumnId)

                        if (parentColumn != null) {
                            // keyId is the link column's parent when that parent is a key,
                            // otherwise the key column of the parent's table. If neither is found,
                            // keyId is left as it was.
                            if (parentColumn.isKey) {
                                refDataQuery?.keyId = parentColumn.id
                            } else {
                                val tableId = parentColumn.tableId!!
                                val key = refDataColumnService.findKeyColumn(tableId)

                                if (key != null) {
                                    refDataQuery?.keyId = key.id
                                }
                            }
                        }

                    }
                }
            }

            // A missing hint id is passed as an empty string rather than skipped.
            refDataQuery?.addHint(parentFieldRefData.hintId1 ?: "")?.addHint(parentFieldRefData.hintId2 ?: "")
        }

        if (refDataQuery != null && formField.templateFieldId != null) {
            val id = formField.templateFieldId!!
            // Only the first query stored for a template field id is kept.
            if (refDataQueryCache[id] == null) {
                refDataQueryCache[id] = refDataQuery
            }
        }

        return refDataQuery

    }

    /**
     * Unlike RefDataSearchUseCase, this returns the result directly, adds hint matches whenever
     * hint columns exist, and does not sort.
     */
    fun search(refDataQuery: RefDataQuery): RefDataQueryResult {
        val result = RefDataQueryResult()

        // A linked field without a parent ends early with an empty result when shouldPopulateList
        // says no.
        if (!refDataQuery.hasParentField() && refDataQuery.hasLinkField) {
            val populateList = refDataValueService.shouldPopulateList(refDataQuery.parentValueId, refDataQuery.keyId)

            if (!populateList) {
                return result
            }
        }

        var rowIds: List<String>? = null

        // Candidate rows come from the parent value, or failing that from the parent field id
        // itself. When the chosen source yields no rows the search stops empty, so rowIds is null
        // only when neither is set.
        if (refDataQuery.parentValueId != null && refDataQuery.parentValueId!!.isNotEmpty()) {
            rowIds = findRowIdsByParentField(refDataQuery.parentValueId!!)

            if (rowIds.isEmpty()) {
                return result
            }
        } else if (refDataQuery.parentField != null && refDataQuery.parentField!!.isNotEmpty()) {
            rowIds = findRowIdsByParentField(refDataQuery.parentField!!)

            if (rowIds.isEmpty()) {
                return result
            }
        }

        val resultRefDataValue = mutableSetOf<RefDataValue>()

        if (refDataQuery.field.value != null && refDataQuery.field.value!!.isNotEmpty()) {
            resultRefDataValue.addAll(refDataValueService.findByValue(refDataQuery, rowIds))
        } else if (refDataQuery.referenceField == null || !refDataQuery.hasLinkField && !refDataQuery.hasParentField()) {
            resultRefDataValue.addAll(refDataValueService.findByColumnId(refDataQuery.referenceField, refDataQuery.limit.toLong()))
        } else {
            val columnIds = listOf(refDataQuery.referenceField!!)

            resultRefDataValue.addAll(refDataValueService.findByColumnIdsRowIds(columnIds, rowIds!!))
        }

        if (refDataQuery.hintList.isNotEmpty()) {
            resultRefDataValue.addAll(refDataValueService.findByHint(refDataQuery, rowIds))
        }

        if (resultRefDataValue.isNotEmpty()) {
            // Count is the number found when rows or text filter the search, else the stored total
            // for the column. For example, a plain listing with limit 20 over 75 stored values
            // returns 20 hints and count 75.
            result.count = if (!rowIds.isNullOrEmpty() || !refDataQuery.field.value.isNullOrEmpty()) {
                resultRefDataValue.size.toLong()
            } else {
                refDataValueService.getRefDataValueCountByColumnId(refDataQuery.referenceField)
            }

            var refDataValuesList: MutableList<RefDataValue> = ArrayList(resultRefDataValue)

            // A limit of zero or less keeps everything; otherwise the first values in set
            // insertion order are kept.
            if (resultRefDataValue.size > refDataQuery.limit && refDataQuery.limit > 0) {
                refDataValuesList = refDataValuesList.subList(0, refDataQuery.limit)
            }

            result.valueHintList = enrichedValueWithHints(refDataQuery, refDataValuesList)
        }

        return result

    }

    /**
     * Unlike the use-case version, this skips no values, so every value needs a non-null value, id
     * and rowId. Hint values found in the same row are attached to that value's ValueHint.
     */
    private fun enrichedValueWithHints(refDataQuery: RefDataQuery, refDataValues: List<RefDataValue>): List<ValueHint> {


        if (refDataValues.isEmpty()) {
            return emptyList()
        }

        val rowIds = CollectionUtil.transform(refDataValues, object : Transformer<String, RefDataValue> {
            override fun transform(objectToTransform: RefDataValue): String = objectToTransform.rowId!!
        })

        val hintValueList = ArrayList<RefDataValue>()

        if (refDataQuery.hintList.isNotEmpty()) {
            hintValueList.addAll(refDataValueService.findByColumnIdsRowIds(refDataQuery.hintList, rowIds))
        }

        val result = ArrayList<ValueHint>()


        for (refDataValue in refDataValues) {
            val valueHint = ValueHint(refDataValue.value!!, refDataValue.id!!)

            result.add(valueHint)

            for (rivalue in hintValueList) {
                if (refDataValue.rowId == rivalue.rowId && rivalue.value != null) {
                    valueHint.addHint(rivalue.value!!)
                }
            }
        }

        return result

    }


    companion object {
        private val TAG = RefDataService::class.java.simpleName

        /**
         * Shared by every RefDataService instance and keyed by template field id; entries stay
         * until clearRefDataQueryCache runs.
         */
        var refDataQueryCache: MutableMap<String, RefDataQuery> = LinkedHashMap()

        fun clearRefDataQueryCache() {
            refDataQueryCache.clear()
        }
    }
}
