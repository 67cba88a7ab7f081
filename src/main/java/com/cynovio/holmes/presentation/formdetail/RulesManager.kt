/*
 * Keeps form widget visibility in step with field values by evaluating each widget's show and hide
 * rules. init stores each field's starting value and groups widgets under the header that comes
 * before them. It also indexes which widgets depend on which condition field, then runs a first
 * evaluation. After startEventListeners registers with the event bus, each ValueChangedEvent for a
 * watched field updates the stored value and queues its key. Queued keys are drained one at a
 * time, re-evaluating the dependent widgets, and a header's result is passed down to its group
 * members.
 */
package com.cynovio.holmes.presentation.formdetail

import com.cynovio.holmes.commons.extensions.collection.DuplicateResolution
import com.cynovio.holmes.commons.extensions.collection.dequeue
import com.cynovio.holmes.commons.extensions.collection.enqueue
import com.cynovio.holmes.commons.extensions.collection.put
import com.cynovio.holmes.commons.extensions.eventbus.safeUnregister
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.logs.withTopic
import com.cynovio.holmes.model.FieldType
import com.cynovio.holmes.model.repo.Form
import com.cynovio.holmes.presentation.formdetail.broadcast.event.ValueChangedEvent
import com.cynovio.holmes.presentation.formdetail.widget.FormWidgetModel
import com.cynovio.holmes.presentation.formdetail.widget.HeaderWidgetModel
import com.cynovio.holmes.task.domain.model.Rule
import com.cynovio.holmes.util.expression.Expression
import com.google.common.eventbus.EventBus
import com.google.common.eventbus.Subscribe
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class RulesManager(
        private val eventBus: EventBus,
        private val form: Form) {

    /**
     * Maps each header to the widgets that follow it up to the next header; widgets before the
     * first header are in no group.
     */
    private val fieldGroups: LinkedHashMap<FormWidgetModel, List<FormWidgetModel>> = LinkedHashMap()
    /**
     * Maps a condition field key to the widgets whose rules read that field; each field is stored
     * under both the widget's scope and a null scope.
     */
    private val affectedWidgetsMap: LinkedHashMap<DependencyKey, MutableList<FormWidgetModel>> = LinkedHashMap()
    /**
     * Latest value of each field as read by conditions; a missing value counts as an empty string.
     */
    private val dependencyValues: LinkedHashMap<DependencyKey, String> = LinkedHashMap()
    /**
     * Keys of changed fields still waiting to be evaluated, oldest first.
     */
    private val evalRequests: ArrayList<DependencyKey> = ArrayList()

    private fun apply(model: FormWidgetModel, state: State) {
        // A null isDisplayed leaves the widget's current visibility untouched.
        state.isDisplayed?.let { model.isDisplayed = it }
    }

    private fun applyGroupState(model: FormWidgetModel, state: State) {
        // Fields with rules and header members without rules take the state directly; members are
        // re-evaluated against it either way.
        if (model.rules.isNotEmpty() || model !is HeaderWidgetModel) {
            Logger.d(withTopic(RulesManager::class.simpleName.orEmpty(), "field_rules"), "Applying $state on field:${model.label}(${model.mobileFieldId})")
            apply(model, state)
        }
        // Only headers have entries here, so re-evaluating members goes one level deep.
        val associateds = fieldGroups[model]
        Logger.d(withTopic(RulesManager::class.simpleName.orEmpty(), "field_rules"), "${associateds?.toLogString()} are under field:${model.label}(${model.mobileFieldId})")

        associateds.orEmpty().forEach {
            Logger.d(withTopic(RulesManager::class.simpleName.orEmpty(), "field_rules"), "Re-evaluating field:${it.label}(${it.mobileFieldId})")
            performRuleEvaluations(it, state)
        }
    }

    private fun getDefaultState(model: FormWidgetModel): State = State(isDisplayed = model.isVisibleByDefault)

    @Synchronized
    private fun performEvaluations() {
        val evalReq = dequeue(evalRequests)
        // The list is copied before iterating, and the key's widgets are re-evaluated in the order
        // they were registered.
        affectedWidgetsMap[evalReq]?.toMutableList().orEmpty().forEach {
            performRuleEvaluations(it)
        }
        // Keeps draining until every queued key is processed, including keys enqueued during this
        // evaluation.
        if (evalRequests.isNotEmpty()) {
            performEvaluations()
        }
    }

    private fun performRuleEvaluations(
            widget: FormWidgetModel,
            groupState: State = State()): Job {

        // Evaluation runs on the calling thread before this returns, so widgets update in order.
        return GlobalScope.launch(start = CoroutineStart.UNDISPATCHED) {
            val defaultState = getDefaultState(widget)
            val evaluated = State()
            // A widget without rules takes whatever its group decided.
            if (widget.rules.isEmpty()) {
                evaluated.isDisplayed = groupState.isDisplayed
            }
            // Later matching rules override earlier ones, and within one rule hide_field wins over
            // show_field.
            widget.rules.forEach { rule ->
                Logger.d(withTopic(RulesManager::class.simpleName.orEmpty(), "field_rules"), "Evaluating $rule of field:${widget.label}(${widget.mobileFieldId})")

                if (shouldApplyActions(rule, widget.scopeId)) {
                    val actions = rule.actions
                    when {
                        actions.contains("hide_field") -> evaluated.isDisplayed = false
                        actions.contains("show_field") -> evaluated.isDisplayed = true
                    }
                }
            }

            // A hidden group hides the field whatever its own rules say
            evaluated.isDisplayed = if (groupState.isDisplayed != false) {
                // Example: the group state is null and no rule matched, so the widget falls back
                // to isVisibleByDefault.
                evaluated.isDisplayed ?: defaultState.isDisplayed!!
            } else {
                false
            }
            // For a header, this pushes the result down to its members, so a header hidden by its
            // own rule makes every member hidden.
            applyGroupState(widget, evaluated)
        }
    }

    private fun shouldApplyActions(rule: Rule, contextId: String?): Boolean {
        val expression = Expression()
        rule.conditions.forEach {
            // Looks up the value under the widget's scope first, then under the unscoped key, and
            // uses an empty string if neither exists.
            val dependencyValue = contextId?.let { scope ->
                dependencyValues[DependencyKey(it.field, scope)]
            } ?: dependencyValues[DependencyKey(it.field, null)] ?: ""

            val constant = it.constant

            // Each condition adds its comparison and then its logical operator to the expression,
            // in condition order.
            it.equalityOp?.applyOn(expression, dependencyValue, constant)
            it.logicalOp?.applyOn(expression)
        }
        return expression.evaluate()
    }

    fun init(formWidgetModels: List<FormWidgetModel>) {
        Logger.d(withTopic(RulesManager::class.simpleName.orEmpty(), "field_rules"), "($this)initializing...")
        fieldGroups.clear()
        affectedWidgetsMap.clear()
        dependencyValues.clear()
        evalRequests.clear()
        var group: FormWidgetModel? = null
        var header2ScopeId: String? = null
        form.fields.orEmpty().forEach {
            // Values after a HEADER2 field are keyed by that header's scopeId until the next
            // HEADER2 field.
            if (it.type == FieldType.HEADER2.intValue) {
                header2ScopeId = it.scopeId
            }
            dependencyValues[DependencyKey(it.templateFieldId.orEmpty(), header2ScopeId)] = it.value ?: ""
        }
        formWidgetModels.forEach { model ->
            if (model is HeaderWidgetModel) {
                group = model
            } else {
                // Non-header widgets that come before any header are not grouped.
                group?.let { put(fieldGroups, it, model) }
            }

            model.rules.asSequence().flatMap { it.conditions.map { it.field }.asSequence() }.distinct()
                    .forEach { field ->
                        put(affectedWidgetsMap, DependencyKey(field, model.scopeId), model)
                        put(affectedWidgetsMap, DependencyKey(field, null), model)
                    }
        }
        formWidgetModels.forEach { model ->
            val noRules = if (model !is HeaderWidgetModel) model.rules.isEmpty() else false
            val alreadyCaptured = fieldGroups.values.flatten().contains(model)

            // Grouped widgets are skipped because their header's evaluation re-evaluates them.
            if (!noRules && !alreadyCaptured) {
                this.performRuleEvaluations(model)
            }
        }
    }


    @Subscribe
    fun onValueChanged(event: ValueChangedEvent) {
        val id = DependencyKey(event.templateFieldId, event.contextId)
        // Changes to fields that no rule reads are ignored.
        if (!affectedWidgetsMap.keys.contains(id)) {
            return
        }
        Logger.d(withTopic(RulesManager::class.simpleName.orEmpty(), "field_rules"), "Value changed on field:${event.templateFieldId}")
        enqueue(evalRequests, id, DuplicateResolution.Deny)
        // Stored before evaluation so that conditions see the new value.
        dependencyValues[id] = event.value ?: ""
        // A size above one means a drain is already running and will pick this key up.
        if (evalRequests.size == 1) {
            performEvaluations()
        }
    }

    internal fun startEventListeners() {
        Logger.d(withTopic(RulesManager::class.simpleName.orEmpty(), "field_rules"), "start event bus")
        // Until this runs, onValueChanged receives nothing; events that arrive before init are
        // ignored because no keys are indexed yet.
        eventBus.register(this)
    }

    internal fun stopEventListeners() {
        Logger.d(withTopic(RulesManager::class.simpleName.orEmpty(), "field_rules"), "stop event bus")
        eventBus.safeUnregister(this)
    }

    /**
     * Turns the widgets into their labels for the group log line.
     */
    fun List<FormWidgetModel>.toLogString(): List<String> = map {
        it.label
    }

}
