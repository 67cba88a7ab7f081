/*
 * Shows a form as a list of widget rows, keeping only the models that are displayed and forwarding
 * each widget's events to screen-level FormEvent values on `event`. Assigning widgetModels moves
 * the adapter's show/hide handlers from the old models to the new ones, rebuilds the visible list
 * and redraws every row. Each bound holder then registers its own handler on its model's event
 * stream, and later row refreshes are posted to the main looper. ShowItem and HideItem events edit
 * visibleWidgets in place, keeping it ordered by uiPosition.
 */
package com.cynovio.holmes.presentation.formdetail

import android.os.Handler
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.cynovio.holmes.commons.extensions.mvvm.HandlerKey
import com.cynovio.holmes.commons.extensions.mvvm.addHandler
import com.cynovio.holmes.commons.extensions.mvvm.mutableLiveDataOf
import com.cynovio.holmes.commons.extensions.mvvm.removeHandler
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.logs.withTopic
import com.cynovio.holmes.presentation.formdetail.widget.EditableFormWidgetModel
import com.cynovio.holmes.presentation.formdetail.widget.FormWidget
import com.cynovio.holmes.presentation.formdetail.widget.FormWidgetEvent
import com.cynovio.holmes.presentation.formdetail.widget.FormWidgetFactory
import com.cynovio.holmes.presentation.formdetail.widget.FormWidgetModel
import android.arch.lifecycle.MutableLiveData as l_2

class FormWidgetsAdapter : RecyclerView.Adapter<FormWidgetsAdapter.FormFieldsViewHolder>() {
    var widgetModels: List<FormWidgetModel> = mutableListOf()
        set(value) {
            // Detaches the adapter from the previous models before the new ones get handlers.
            removeObservers(field)
            addObservers(value)
            field = value
            // A separate mutable copy, so show/hide events can insert and remove rows without
            // changing widgetModels.
            visibleWidgets = value
                .onEach {
                    Logger.d(
                        (FormWidgetsAdapter::class.simpleName ?: "").withTopic("field_rules"),
                        "${it.label}.isDisplayed = ${it.isDisplayed}"
                    )
                }
                .filter { it.isDisplayed }
                .toMutableList()
            notifyDataSetChanged()
        }

    private fun removeObservers(list: List<FormWidgetModel>) {
        list.forEach { it.event.removeObserver(this) }
    }

    private var visibleWidgets: MutableList<FormWidgetModel> = mutableListOf()
    var event: l_2<FormEvent> = mutableLiveDataOf()

    override fun getItemCount() = visibleWidgets.size

    /**
     * The model's hashCode is the view type, which onCreateViewHolder passes to FormWidgetFactory.
     * So only models with equal hashes can reuse one another's holders.
     */
    override fun getItemViewType(position: Int): Int = visibleWidgets[position].hashCode()

    override fun onBindViewHolder(holder: FormFieldsViewHolder, position: Int) {
        val widget = visibleWidgets[position]
        // Dropping the holder's earlier handler first keeps a rebind of the same model to the same
        // holder from registering it twice.
        widget.event.removeHandler(holder)
        widget.event.addHandler(holder) { event ->
            when (event) {
                is FormWidgetEvent.TakePhoto -> this.event.setValue(FormEvent.TakePhoto(event.photoWidgetModel))
                is FormWidgetEvent.ScanBarcode -> this.event.setValue(FormEvent.ScanBarcode(event.barcodeWidgetModel))
                is FormWidgetEvent.ItemChanged -> {
                    // The refresh is posted, so it runs in a later main-thread message.
                    // adapterPosition is read at that point, so it reflects inserts and removals
                    // made since the event.
                    Handler(Looper.getMainLooper()).post { notifyItemChanged(holder.adapterPosition) }
                }
                is FormWidgetEvent.AttachmentSaved -> {
                    Handler(Looper.getMainLooper()).post { notifyItemChanged(holder.adapterPosition) }
                    this.event.setValue(FormEvent.AttachmentSaved(event.formField, event.trigger))
                }
                is FormWidgetEvent.AttachmentDeleted -> {
                    // Only deletions not caused by hiding redraw the row. The FormEvent is
                    // forwarded in both cases.
                    if (!event.isTriggeredByHiding) {
                        Handler(Looper.getMainLooper()).post { notifyItemChanged(holder.adapterPosition) }
                    }
                    this.event.setValue(FormEvent.AttachmentDeleted(event.formField, event.trigger))
                }
                is FormWidgetEvent.OpenGallery ->
                    this.event.setValue(FormEvent.OpenGallery(event.photoUri))
                is FormWidgetEvent.SearchRefData ->
                    this.event.setValue(FormEvent.SearchRefData(event.refDataWidgetModel, event.refDataQuery))
                is FormWidgetEvent.CopyHeaderClicked -> this.event.setValue(FormEvent.CopyHeaderFields(event.headerField))
                is FormWidgetEvent.DeleteHeaderConfirmed -> this.event.setValue(FormEvent.DeleteHeaderFields(event.headerField))
                else -> Unit
            }
        }
        // Handlers are attached before the widget receives its model, so events the widget raises
        // while binding are already forwarded.
        holder.formWidget.bindModel(widget)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FormFieldsViewHolder =
        FormFieldsViewHolder(FormWidgetFactory.createFormWidget(parent.context, viewType))

    override fun onViewRecycled(holder: FormFieldsViewHolder) {
        super.onViewRecycled(holder)
        (holder.formWidget.formWidgetModel as? EditableFormWidgetModel)?.also {
            it.event.removeHandler(holder)
        }
        holder.formWidget.cleanUp()
    }


    private fun addObservers(list: List<FormWidgetModel>) {
        list.forEach {
            // The adapter itself is the handler key, so each model carries at most this one
            // visibility handler next to any holder handlers.
            it.event.addHandler(this) { event ->
                when (event) {
                    is FormWidgetEvent.ShowItem -> {
                        Handler(Looper.getMainLooper()).post {
                            val itemToInsert = event.model
                            // A ShowItem for a row that is already visible does nothing.
                            if (visibleWidgets.contains(itemToInsert)) return@post
                            // Insert before the first visible widget that comes after it, else at the end
                            var insertionIndex = visibleWidgets
                                .indexOfFirst { it.uiPosition > itemToInsert.uiPosition }
                            // With visible uiPositions [1, 3, 7], an item at 5 finds 7 at index 2
                            // and becomes [1, 3, 5, 7]. An item at 9 finds none (-1) and is
                            // appended at index 3.
                            if (insertionIndex < 0)
                                insertionIndex = visibleWidgets.size
                            Logger.d(
                                (this::class.simpleName ?: "").withTopic("field_rules"),
                                "Inserting ${itemToInsert.label}(${itemToInsert.mobileFieldId}) " +
                                        "at ${insertionIndex}"
                            )
                            visibleWidgets.add(insertionIndex, itemToInsert)
                            // Looks the item up again, and this gives the index just used as long
                            // as no equal model sits earlier in the list.
                            notifyItemInserted(visibleWidgets.indexOf(itemToInsert))
                        }
                    }
                    is FormWidgetEvent.HideItem -> {
                        Handler(Looper.getMainLooper()).post {
                            val itemToRemove = event.model
                            // A HideItem for a model that is not visible does nothing.
                            if (visibleWidgets.contains(itemToRemove)) {
                                val position = visibleWidgets.indexOf(itemToRemove)
                                if (position == -1) return@post
                                visibleWidgets.removeAt(position)
                                Logger.d(
                                    (this::class.simpleName ?: "").withTopic("field_rules"),
                                    "Removing ${itemToRemove.label}(${itemToRemove.mobileFieldId}) "
                                            + "at ${position}"
                                )
                                // Notifies with the index the item held before removal, so
                                // RecyclerView can animate just that row.
                                notifyItemRemoved(position)
                            }
                        }
                    }
                    else -> Unit
                }
            }
        }
    }

    /**
     * The widget is itself the row view, so bindModel and cleanUp act directly on what is on
     * screen.
     */
    class FormFieldsViewHolder(val formWidget: FormWidget) : RecyclerView.ViewHolder(formWidget) {
        var handlerKey: HandlerKey<FormWidgetEvent>? = null
    }

    companion object {
        val TAG: String = FormWidgetsAdapter::class.simpleName!!
    }
}
