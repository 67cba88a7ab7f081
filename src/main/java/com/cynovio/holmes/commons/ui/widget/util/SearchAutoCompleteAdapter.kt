/*
 * Backs an autocomplete dropdown with one row per ValueHint, followed by a single footer row.
 * Choice rows show the value and the comma-joined hints, and report ACTION_UP touches to the
 * ActionItemClickListener. The footer offers load-more by posting a RefDataLoadMoreEvent with
 * templateFieldId and label on the event bus. Data arrives from outside through addAll and
 * totalResult, filtering is handed entirely to the supplied Filter, and clear resets both and
 * notifies.
 */
package com.cynovio.holmes.commons.ui.widget.util

import android.content.Context
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.LinearLayout
import android.widget.TextView

import com.cynovio.holmes.commons.broadcast.event.EventBusFactory
import com.cynovio.holmes.commons.deferred.TaskQueue
import com.cynovio.holmes.commons.ui.R
import com.cynovio.holmes.commons.ui.model.ValueHint
import com.cynovio.holmes.commons.ui.widget.util.action.ActionItemClickListener

class SearchAutoCompleteAdapter(private val context: Context,
                                private val clickListener: ActionItemClickListener,
                                private val filter: Filter,
                                private val label: String? = null) : BaseAdapter(), Filterable {

    /**
     * Held by reference: addAll stores the caller's list, and clear empties that same instance.
     */
    private var resultList: MutableList<ValueHint> = ArrayList()

    /**
     * Total match count as set by callers, independent of the resultList size.
     */
    var totalResult: Long = 0

    var templateFieldId : String? = null

    private val VIEW_TYPE_RESULT = 0
    private val VIEW_TYPE_LABEL = 1
    private val VIEW_TYPE_DO_NOT_RENDER = -1

    constructor(context: Context,
                clickListener: ActionItemClickListener,
                filter: Filter,
                templateFieldId: String,
                label: String): this(context, clickListener, filter, label = label){
        this.templateFieldId = templateFieldId
    }

    /**
     * Joins hints with commas, so ["a","b"] gives "a,b", and null or empty hints give an empty
     * string. A separator is added only once the builder is non-empty, so leading empty strings
     * add no commas.
     */
    private fun getHint(hint: ValueHint): String {
        val stringBuilder = StringBuilder()
        hint.hints?.forEach {
            if(stringBuilder.toString().isNotEmpty()){
                stringBuilder.append(",")
            }
            stringBuilder.append(it)
        }
        return stringBuilder.toString()
    }

    /**
     * No change notification is sent here, so the caller must call notifyDataSetChanged.
     */
    fun addAll(values: MutableList<ValueHint>) {
        resultList = values
    }

    fun clear() {
        TaskQueue.main {
            totalResult = 0
            resultList.clear()
            notifyDataSetChanged()
        }
    }

    /**
     * One extra position holds the footer, so an empty list still shows it.
     */
    override fun getCount() = resultList.size + 1


    override fun getFilter() = filter



    /**
     * Positions below the last are choice rows (VIEW_TYPE_LABEL) and the last is the footer
     * (VIEW_TYPE_RESULT). With 3 results, positions 0-2 are choice rows and 3 is the footer; any
     * position beyond gets -1.
     */
    override fun getItemViewType(position: Int): Int {
        val lastPosition = count - 1
        return if(position < lastPosition){
            VIEW_TYPE_LABEL
        }else  if(position == lastPosition){
            VIEW_TYPE_RESULT
        }else{
            VIEW_TYPE_DO_NOT_RENDER
        }
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        var convertView = convertView
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        if (VIEW_TYPE_LABEL == getItemViewType(position)) {
            // getViewTypeCount is not overridden, so BaseAdapter's single view type lets a
            // recycled footer arrive here; its holder tag forces a fresh inflate.
            if (convertView != null && convertView.tag != null && convertView.tag is ResultViewHolder) {
                convertView = null
            }
            var holder: ChoicesViewHolder
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.simple_dropdown_item_2line, parent, false)
                holder = ChoicesViewHolder()
                convertView?.tag = holder
                holder.value = convertView?.findViewById<TextView>(R.id.text_value)
                holder.hint = convertView?.findViewById<TextView>(R.id.text_hint)
            } else {
                holder = convertView.tag as ChoicesViewHolder
            }

            val item = getItem(position)
            item?.let { valueHint->
                holder.value?.text = valueHint.value
                holder.hint?.text = getHint(valueHint)
                // A new listener is set on each bind, so a recycled row reports its current item.
                convertView?.setOnTouchListener(ViewOnTouchListener(valueHint.id, valueHint.value))
            }
        }else if(VIEW_TYPE_RESULT == getItemViewType(position)) {
            if (convertView != null && convertView.tag != null && convertView.tag is ChoicesViewHolder) {
                convertView = null
            }
            val holder: ResultViewHolder
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.result_item, parent, false)
                holder = ResultViewHolder()
                convertView?.tag = holder
                holder.loadMoreResult = convertView.findViewById(R.id.text_load_more_results)
                holder.resultItem = convertView.findViewById(R.id.result_item)
            } else {
                holder = convertView.tag as ResultViewHolder
            }

            // Load-more is made visible and clickable only when totalResult is 0 or exceeds
            // MAX_RESULTS (5); a total of 12 qualifies, but 3 does not.
            if(totalResult == 0L || totalResult > DelayAutoCompleteTextView.MAX_RESULTS){
                holder.loadMoreResult?.visibility = View.VISIBLE
                holder.resultItem?.setOnClickListener(object: View.OnClickListener{
                    override fun onClick(view: View?) {
                            EventBusFactory.getInstance().getEventBus()
                                    .post(RefDataLoadMoreEvent(templateFieldId, label))
                    }
                })
            }
        }

        // Only the -1 view type leaves convertView null, and an empty View is returned in that
        // case.
        return if (convertView == null) View(context) else convertView
    }

    /**
     * Out-of-range positions, including the footer's, give null instead of throwing.
     */
    override fun getItem(position: Int): ValueHint? {
        return try{
            resultList[position]
        }catch (e: IndexOutOfBoundsException){
            null
        }
    }

    override fun getItemId(position: Int) = position.toLong()

    inner class ViewOnTouchListener(var valueId: String, var value: String) : View.OnTouchListener {
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            when (event.action) {
                MotionEvent.ACTION_UP -> {
                    clickListener.onItemValueClick(valueId, value)
                }
                else -> {
                    //no-op
                }
            }
            // Returning true for every event keeps the view's own touch handling from running;
            // only ACTION_UP reaches the listener.
            return true
        }
    }

    class ChoicesViewHolder {
        var value: TextView? = null
        var hint: TextView? = null

    }

    class ResultViewHolder {
        var loadMoreResult: TextView? = null
        var resultItem : LinearLayout? = null
    }
}
