/*
 * Runs a reference-data lookup for one RefDataQuery and reports the outcome through the use-case
 * callback. executeUseCase first narrows the search to candidate row ids taken from the parent or
 * linked value. It then picks one of three fetches: the reference column within those rows, a
 * match on the typed text plus hint columns, or a plain listing of the column. The merged values
 * are counted, cut to the query limit and sorted by the column's type. enrichedValueWithHints then
 * turns them into ValueHint entries carrying hint-column values from the same rows.
 */
package com.cynovio.holmes.service.refdata

import android.text.TextUtils

import com.cynovio.holmes.commons.logs.DurationCalculator
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.ui.model.ValueHint
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.commons.util.collection.CollectionUtil
import com.cynovio.holmes.commons.util.collection.Transformer
import com.cynovio.holmes.model.RefDataColumnType
import com.cynovio.holmes.model.RefDataQuery
import com.cynovio.holmes.model.RefDataQueryResult
import com.cynovio.holmes.model.repo.refdata.RefDataValue
import com.cynovio.holmes.presentation.RefDataDateComparator
import com.cynovio.holmes.presentation.RefDataNumericComparator
import com.cynovio.holmes.presentation.RefDataTextComparator

import java.util.Arrays
import java.util.Collections

/**
 * The column service is only used to learn the reference column's type for sorting.
 */
class RefDataSearchUseCase(private val refDataValueService: RefDataValueService, private val refDataColumnService: RefDataColumnService) : UseCase<UseCaseRequest<RefDataQuery>, UseCaseResponse<RefDataQueryResult>>() {

    public override fun executeUseCase(request: UseCaseRequest<RefDataQuery>) {
        val refDataQuery = request.requestValue
        Logger.d(TAG, "Refdata search initiated, details: $refDataQuery")
        val result = RefDataQueryResult()
        result.refDataQuery = refDataQuery
        // Returns an empty result without searching in two cases: a dependent field has no parent
        // value yet, or a linked field with no parent is told by shouldPopulateList not to fill
        // its list.
        if (refDataQuery.hasParentField() && TextUtils.isEmpty(refDataQuery.parentValueId)
                || !refDataQuery.hasParentField() && refDataQuery.hasLinkField && !refDataValueService.shouldPopulateList(refDataQuery.parentValueId,
                        refDataQuery.keyId)) {
            Logger.i(TAG, "No results found. Query details: $refDataQuery")
            useCaseCallback?.onSuccess(UseCaseResponse(result))
            return
        }
        val searchTimeLog = DurationCalculator()
        var rowIds: List<String>? = null
        val parentValueId = refDataQuery.parentValueId

        // The link path wins even when the query also has a parent field, and every row under the
        // parent value becomes a candidate. Otherwise a parent field narrows the search to the
        // single row holding the chosen parent value, and an unknown id leaves rowIds null.
        if (refDataQuery.hasLinkField && parentValueId != null && !parentValueId.isBlank()) {
            rowIds = findRowIdsByParentField(parentValueId)
        } else if (refDataQuery.hasParentField() && parentValueId?.isNotEmpty() == true) {
            val refDataValue = refDataValueService.findById(parentValueId)
            if (refDataValue != null) {
                rowIds = listOf(refDataValue.rowId!!)
            }
        }

        // mutableSetOf gives an insertion-ordered LinkedHashSet, so the limit cut below keeps the
        // earliest-found values; dropping repeats relies on RefDataValue equality.
        val resultRefDataValue = mutableSetOf<RefDataValue>()

        // Empty text with candidate rows lists the reference column within those rows. Text that
        // is only whitespace is neither empty nor non-blank here, so it falls through to the
        // column listing when there is no parent field.
        if ((refDataQuery.field.value.isNullOrEmpty()
                && !rowIds.isNullOrEmpty() && (refDataQuery.hasLinkField || refDataQuery.hasParentField())))
        {
            resultRefDataValue.addAll(refDataValueService.findByColumnIdsRowIds(Arrays.asList(refDataQuery.referenceField), rowIds!!))
            Logger.d("PerformanceLogger", "Search by parent duration ${searchTimeLog.end().formattedTime}, query details: $refDataQuery")
        } else if (!refDataQuery.field.value.isNullOrBlank()) {
            resultRefDataValue.addAll(refDataValueService.findByValue(refDataQuery, rowIds))
            Logger.d("PerformanceLogger", "Search by value duration ${searchTimeLog.end().formattedTime}, query details: $refDataQuery")

            // Hint-column matches are merged only for text searches, under the same row
            // restriction.
            if (refDataQuery.hintList.isNotEmpty()) {
                val timeLog2 = DurationCalculator()
                resultRefDataValue.addAll(refDataValueService.findByHint(refDataQuery, rowIds))
                Logger.d("PerformanceLogger", "Search by hint duration ${timeLog2.end().formattedTime}, query details: $refDataQuery")
            }
        } else if (!refDataQuery.hasParentField()) {
            resultRefDataValue.addAll(refDataValueService.findByColumnId(refDataQuery.referenceField, refDataQuery.limit.toLong()))
            Logger.d("PerformanceLogger", "Search by column id ${searchTimeLog.end().formattedTime}, query details: $refDataQuery")
        }

        if (resultRefDataValue.isNotEmpty()) {
            // Filtered searches report how many values were found, while an unfiltered listing
            // reports the column's stored total, so 50 shown out of 300 stored still reports 300.
            result.count = if (!rowIds.isNullOrEmpty() || !refDataQuery.field.value.isNullOrBlank()) {
                resultRefDataValue.size.toLong()
            } else {
                refDataValueService.getRefDataValueCountByColumnId(refDataQuery.referenceField)
            }

            var refDataValuesList: MutableList<RefDataValue> = ArrayList(resultRefDataValue)

            // A limit of zero or less means no cap. With 120 matches and limit 50, the first 50 in
            // set order are kept while count stays 120.
            if (resultRefDataValue.size > refDataQuery.limit && refDataQuery.limit > 0) {
                refDataValuesList = refDataValuesList.subList(0, refDataQuery.limit)
            }

            val refData = refDataQuery.field.refData
            val refDataColumn = refData?.columnId?.let { refDataColumnService.findById(it) }
            val refDataType = refDataColumn?.type
            // Sorting runs after the cut, so it orders only the kept values, working in place on
            // the subList view.
            sortFields(refDataValuesList, refDataType)
            result.valueHintList = enrichedValueWithHints(refDataQuery, refDataValuesList)
        }

        Logger.d("PerformanceLogger", "$TAG.executeUseCase: ${searchTimeLog.end().formattedTime}, query details: $refDataQuery")

        if (result.count == 0L) {
            Logger.i(TAG, "No results found. Query details: $refDataQuery")
        }

        // With no callback set, the result goes nowhere.
        useCaseCallback?.onSuccess(UseCaseResponse(result))

    }

    /**
     * Builds one ValueHint per value whose text is non-null and skips the rest; each kept value
     * needs an id and every value needs a rowId. Hint-column values for all rows are fetched in
     * one call and matched by row id in a nested loop, so cost grows with values times hint
     * values.
     */
    private fun enrichedValueWithHints(refDataQuery: RefDataQuery, refDataValues: List<RefDataValue>): List<ValueHint> {

        val time = DurationCalculator()

        if (refDataValues.isEmpty()) {
            return emptyList()
        }

        val rowIds = CollectionUtil.transform(refDataValues, object : Transformer<String, RefDataValue> {
            override fun transform(objectToTransform: RefDataValue): String = objectToTransform.rowId!!
        })

        val hintValueList = ArrayList<RefDataValue>()

        if (refDataQuery.hintList.isNotEmpty()) {
            hintValueList.addAll(refDataValueService.findByColumnIdsRowIds(refDataQuery.hintList, rowIds))
            Logger.d("PerformanceLogger", "Hints enrich query ${time.end().formattedTime}")
        }

        val result = ArrayList<ValueHint>()

        Logger.d(TAG, "Adding ${refDataValues.size} value hint to list")
        for (refDataValue in refDataValues) {
            if (refDataValue.value != null) {
                val valueHint = ValueHint(refDataValue.value!!, refDataValue.id!!)

                result.add(valueHint)
                for (rivalue in hintValueList) {
                    if (rivalue.value != null && refDataValue.rowId == rivalue.rowId) {
                        valueHint.addHint(rivalue.value!!)
                    }
                }
            }
        }

        Logger.d("PerformanceLogger", "$TAG.enrichedValueWithHints() duration ${time.end().formattedTime}, query details: $refDataQuery")

        return result

    }

    /**
     * Maps each value stored under the given parent value to its row id; every such value needs a
     * rowId.
     */
    private fun findRowIdsByParentField(parentField: String): List<String> {
        val refDataValues = refDataValueService.findByParentField(parentField)
        return CollectionUtil.transform(refDataValues, object : Transformer<String, RefDataValue> {
            override fun transform(objectToTransform: RefDataValue): String = objectToTransform.rowId!!
        })
    }

    /**
     * Sorts in place with the comparator for the column type; a null or unlisted type leaves the
     * set order unchanged.
     */
    private fun sortFields(refDataValues: MutableList<RefDataValue>, type: Int?) {
        if (null != type && RefDataColumnType.Text.intValue == type) {
            Collections.sort(refDataValues, RefDataTextComparator())
        }
        if (null != type && RefDataColumnType.Date.intValue == type) {
            Collections.sort(refDataValues, RefDataDateComparator())
        }
        if (null != type && RefDataColumnType.Numeric.intValue == type) {
            Collections.sort(refDataValues, RefDataNumericComparator())
        }
    }

    companion object {
        val TAG = RefDataSearchUseCase::class.java.simpleName
    }

}
