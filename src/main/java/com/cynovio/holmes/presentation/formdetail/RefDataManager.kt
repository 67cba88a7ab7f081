/*
 * Coordinates cascading reference-data fields on a form by keeping, per template field id, a
 * RefDataQuery and a RefDataWidgetModel. It listens on the shared Guava EventBus for search,
 * select, clear and load-more events, and runs searches through UseCaseHandler. A child is any
 * query whose parentField equals a parent's template field id. Choosing a parent value clears each
 * child and re-queries it with the new parentValueId. The callback writes results into the widget
 * model and, when cascading with exactly one hint, selects that hint and descends to its children;
 * queries, models and startEventListeners must be in place before events arrive.
 */
package com.cynovio.holmes.presentation.formdetail

import com.cynovio.holmes.broadcast.event.ClearChildEvent
import com.cynovio.holmes.broadcast.event.RefDataSearchEvent
import com.cynovio.holmes.broadcast.event.RefDataSelectedEvent
import com.cynovio.holmes.commons.broadcast.event.EventBusFactory
import com.cynovio.holmes.commons.extensions.eventbus.safeUnregister
import com.cynovio.holmes.commons.extensions.exception.getStackTraceString
import com.cynovio.holmes.commons.logs.DurationCalculator
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.ui.model.ValueHint
import com.cynovio.holmes.commons.ui.widget.util.DelayAutoCompleteTextView
import com.cynovio.holmes.commons.ui.widget.util.RefDataLoadMoreEvent
import com.cynovio.holmes.commons.usecase.UseCaseCallback
import com.cynovio.holmes.commons.usecase.UseCaseHandler
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.TemplateFieldDataSource
import com.cynovio.holmes.model.RefDataQuery
import com.cynovio.holmes.model.RefDataQueryResult
import com.cynovio.holmes.model.repo.FormField
import com.cynovio.holmes.presentation.formdetail.widget.FormWidgetEvent
import com.cynovio.holmes.presentation.formdetail.widget.RefDataWidgetModel
import com.cynovio.holmes.service.refdata.RefDataColumnService
import com.cynovio.holmes.service.refdata.RefDataSearchUseCase
import com.cynovio.holmes.service.refdata.RefDataService
import com.cynovio.holmes.service.refdata.RefDataValueService
import com.cynovio.holmes.widget.Field
import com.google.common.eventbus.EventBus
import com.google.common.eventbus.Subscribe
import java.util.Collections
import java.util.HashMap
import java.util.LinkedHashMap

class RefDataManager(templateFieldDataSource: TemplateFieldDataSource) {

    private val refDataService: RefDataService by lazy { RefDataService(templateFieldDataSource) }

    private val refDataValueService: RefDataValueService by lazy { RefDataValueService() }

    private val refDataColumnService: RefDataColumnService by lazy { RefDataColumnService() }

    val useCaseHandler: UseCaseHandler by lazy { UseCaseHandler.getInstance() }

    /**
     * Keyed by template field id; the synchronized wrapper guards single get and put calls from
     * the bus and use-case threads.
     */
    private var refDataQueryMap: MutableMap<String?, RefDataQuery> = Collections.synchronizedMap(LinkedHashMap<String?, RefDataQuery>())

    private var refDataWidgetModelMap: MutableMap<String?, RefDataWidgetModel> = LinkedHashMap<String?, RefDataWidgetModel>()

    /**
     * Keyed by the field's fieldId rather than its template field id; it holds the value id the
     * field had before a search or selection replaced it.
     */
    private var previousRefDataValueIds: MutableMap<String, String> = LinkedHashMap<String, String>()

    private val eventBus: EventBus = EventBusFactory.getInstance().eventBus

    private var templateFieldId: String? = null

    fun addModel(model: RefDataWidgetModel) {
        refDataWidgetModelMap.put(model.templateFieldId, model)
    }

    fun addRefDataQuery(refDataQuery: RefDataQuery, templateFieldId: String) {
        refDataQueryMap.put(templateFieldId, refDataQuery)
    }

    /**
     * Replaces the maps instead of emptying them, so every registered query and model is dropped;
     * the new HashMaps no longer keep insertion order when children are scanned.
     */
    fun clear() {
        refDataQueryMap = Collections.synchronizedMap(HashMap<String?, RefDataQuery>())
        previousRefDataValueIds = HashMap()
        refDataWidgetModelMap = HashMap()
    }

    fun createRefDataQuery(field: FormField, selectedValueIdMap: Map<String, String>): RefDataQuery? {
        return refDataService.createRefDataQuery(field, selectedValueIdMap)
    }

    @Subscribe
    fun onClearChildEvent(event: ClearChildEvent) {
        Logger.d(TAG, "ClearChildEvent for '" + event.formField.label + "' triggered")
        onClearChildEvent(event.formField.templateFieldId)
    }

    @Subscribe
    fun onRefDataLoadMoreEvent(refDataLoadMoreEvent: RefDataLoadMoreEvent) {
        Logger.d(TAG, "RefDataLoadMoreEvent for '" + refDataLoadMoreEvent.label + "' triggered")
        val templateFieldId = refDataLoadMoreEvent.templateFieldId
        // The id is stored even when no matching query or model exists, in which case the event is
        // otherwise ignored.
        this.templateFieldId = templateFieldId
        if (templateFieldId != null) {
            val refDataQuery = findRefDataQuery(templateFieldId)
            if (refDataQuery != null) {
                val widgetModel = refDataWidgetModelMap.get(templateFieldId)
                if (widgetModel != null) {
                    // The stored query is handed back to the widget through its event rather than
                    // being run with performQuery here.
                    widgetModel.event.value = FormWidgetEvent.SearchRefData(widgetModel, refDataQuery)
                }
            }
        }
    }

    @Subscribe
    fun onRefDataSearchEvent(event: RefDataSearchEvent) {
        Logger.d(TAG, "RefDataSearchEvent for '" + event.formField.label + "' triggered")
        onRefDataSearchEvent(event.formField)
    }

    @Subscribe
    fun onRefDataSelectedEvent(event: RefDataSelectedEvent) {
        Logger.d(TAG, "RefDataSelectedEvent for '" + event.formField.label + "' triggered")
        onRefDataSelectedEvent(event.formField)
    }

    fun startEventListeners() {
        eventBus.register(this)
    }

    fun stopEventListeners() {
        eventBus.safeUnregister(this)
    }

    /**
     * Recursion runs through clearFieldAndLinkValue, so for a chain A to B to C, clearing A's
     * children clears B and then C, ending at fields that have no children.
     */
    private fun clearChild(parentTemplateFieldId: String?) {
        val childFieldsRefDataQuery = getChildFieldsRefDataQuery(parentTemplateFieldId)
        for (refDataQuery in childFieldsRefDataQuery) {
            refDataQuery.parentValueId = null
            clearFieldAndLinkValue(refDataQuery.field.templateFieldId)
        }
    }

    private fun clearFieldAndLinkValue(templateFieldId: String?) {
        // Fields without a registered model are skipped, and their children are not cleared
        // either.
        val refDataWidgetModel = refDataWidgetModelMap.get(templateFieldId)
        if (refDataWidgetModel != null) {
            refDataWidgetModel.setValueProgramatically(null, null)
            refDataWidgetModel.clearSearchResultList()
            clearChild(templateFieldId)
        }
    }

    private fun findRefDataQuery(templateFieldId: String): RefDataQuery? {
        return refDataQueryMap.get(templateFieldId)
    }

    /**
     * Scans all queries on each call, so cost grows with the number of ref-data fields.
     */
    private fun getChildFieldsRefDataQuery(parentTemplateFieldId: String?): List<RefDataQuery> {
        val list = ArrayList<RefDataQuery>()
        for (key in refDataQueryMap.keys) {
            val query = refDataQueryMap.get(key)
            if (query != null && query.parentField != null && parentTemplateFieldId == query.parentField) {
                list.add(query)
            }
        }
        return list
    }

    private fun onClearChildEvent(templateFieldId: String?) {
        val refDataQuery = refDataQueryMap.get(templateFieldId)
        if (refDataQuery != null) {
            // Drops the parent's value, then detaches its children so none keeps a link to the old
            // value.
            refDataQuery.field.refDataValue = null
            refDataQuery.field.refDataValueString = null
            val childFields = getChildFieldsRefDataQuery(refDataQuery.field.templateFieldId)
            for (child in childFields) {
                child.parentValueId = null
            }
            // With a null parent value each child is cleared, but no new search starts.
            populateValueHint(childFields, null, false)
        }
    }

    private fun onRefDataSearchEvent(field: Field) {
        val refDataQuery = refDataQueryMap.get(field.templateFieldId)
        if (refDataQuery != null) {
            if (refDataQuery.field.refDataValue != null && refDataQuery.field.fieldId != null && refDataQuery.field.refDataValue!!.valueId != null) {
                // Records the value about to be replaced before the children are cleared.
                previousRefDataValueIds.put(refDataQuery.field.fieldId!!, refDataQuery.field.refDataValue!!.valueId!!)
            }
            // Children are reset first because the parent's value is about to change.
            clearChild(field.templateFieldId)
            // A search typed into a field never auto-selects a single result; only selection
            // cascades.
            performQuery(refDataQuery, false)
        }
    }

    private fun onRefDataSelectedEvent(field: Field) {
        val refDataQuery = refDataQueryMap.get(field.templateFieldId)
        if (refDataQuery != null) {
            if (refDataQuery.field.refDataValue != null && refDataQuery.field.fieldId != null && refDataQuery.field.refDataValue!!.valueId != null) {
                previousRefDataValueIds.put(refDataQuery.field.fieldId!!, refDataQuery.field.refDataValue!!.valueId!!)
            }
            // Unlike a search, a selection keeps this field's children and re-links them to the
            // new value.
            queryChildRefData(refDataQuery)
        }
    }

    private fun performQuery(refDataQuery: RefDataQuery, shouldCascade: Boolean) {
        // Caps every request at the autocomplete widget's result count, overwriting any limit on
        // the query.
        refDataQuery.limit = DelayAutoCompleteTextView.MAX_RESULTS
        // Runs asynchronously; the cascade flag travels with the callback instance, not the query.
        useCaseHandler.execute(
                RefDataSearchUseCase(refDataValueService, refDataColumnService),
                UseCaseRequest<RefDataQuery>(refDataQuery),
                RefDataSearchUseCaseCallback(shouldCascade))
    }

    /**
     * Example: the parent picks "42"; a child already linked to "42" is left alone, while a child
     * linked to "7" is cleared, relinked to "42" and searched again.
     */
    private fun populateValueHint(refDataQueryList: List<RefDataQuery>, parentValueId: String?, shouldCascade: Boolean) {
        val durationCalculator = DurationCalculator()
        for (query in refDataQueryList) {
            if (!query.hasParentField()) {
                continue
            }
            // A child already linked to this parent value keeps its current state
            if (!parentValueId.isNullOrBlank() && !query.parentValueId.isNullOrBlank() && parentValueId == query.parentValueId) {
                continue
            }
            clearFieldAndLinkValue(query.field.templateFieldId)

            // This check uses isEmpty, so a blank but non-empty id still starts a search even
            // though the skip above ignored it.
            if (parentValueId != null && !parentValueId.isEmpty()) {
                query.parentValueId = parentValueId
                // Each child that has a query must also have a model from addModel, or this cast
                // throws.
                val widgetModel = refDataWidgetModelMap[query.field.templateFieldId] as RefDataWidgetModel
                widgetModel.searchStarted()
                performQuery(query, shouldCascade)
            }
        }
        Logger.d("PerformanceLogger", TAG + ".populateValueHint: " + durationCalculator.end().formattedTime)
    }

    private fun queryChildRefData(refDataQuery: RefDataQuery) {
        val childRefDataQueryList = getChildFieldsRefDataQuery(refDataQuery.field.templateFieldId)
        if (!childRefDataQueryList.isEmpty()) {
            val refDataValue = refDataQuery.field.refDataValue
            // When no value is selected the valueId is null, which clears the children without
            // searching.
            populateValueHint(childRefDataQueryList, refDataValue?.valueId, true)
        }
    }


    /**
     * Inner so that results can reach the manager's widget models and trigger further child
     * queries.
     */
    inner class RefDataSearchUseCaseCallback(private val shouldCascade: Boolean = false) : UseCaseCallback<UseCaseResponse<RefDataQueryResult>> {

        override fun onFailure(error: Exception) {
            // Failures are only logged; the widget model gets no result list.
            Logger.e(TAG, "Failed to search refdata : \n" + error.getStackTraceString())
        }

        override fun onSuccess(response: UseCaseResponse<RefDataQueryResult>?) {
            if (response == null) {
                return
            }
            val responseValue = response.responseValue
            val refDataQuery = responseValue.refDataQuery
            val field = refDataQuery?.field
            if (refDataQuery != null && field != null) {
                val templateFieldId = field.templateFieldId
                if (templateFieldId != null) {
                    val refDataWidgetModel = refDataWidgetModelMap[templateFieldId]
                    if (refDataWidgetModel != null) {
                        val valueHintList = responseValue.valueHintList
                        // Results, even an empty list, are pushed to the widget before the
                        // emptiness check returns.
                        refDataWidgetModel.setSearchResultList(valueHintList as MutableList<ValueHint>?, responseValue.count, refDataQuery.isClearChild)
                        if (responseValue.isValueHintEmpty()) {
                            return
                        }
                        // Example: with cascade on, a child that gets one hint has it selected,
                        // and its own children are then queried the same way, so a chain of
                        // single-result fields fills itself.
                        if (valueHintList != null && valueHintList.size == 1) {
                            val valueHint = valueHintList.first()
                            if (shouldCascade) {
                                refDataWidgetModel.setValueProgramatically(valueHint.id, valueHint.value)
                                queryChildRefData(refDataQuery)
                            }
                        }
                    }
                }
            }
        }
    }

    companion object {

        private val TAG = RefDataManager::class.java.simpleName

        /**
         * Public to read but set only inside the companion; nothing in this class reads it.
         */
        var RC_REF_DATA_SEARCH = 302
            private set
    }


}
