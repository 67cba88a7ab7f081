/*
 * Shows each reference data value as a clickable row and passes the tapped value to the presenter,
 * which forwards it to the navigator. The list is fixed when the adapter is built.
 */
package com.cynovio.holmes.presentation.refdatasearch

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import com.cynovio.holmes.R
import com.cynovio.holmes.commons.ui.model.ValueHint

class RefDataSearchAdapter(
  val refDataValues: List<ValueHint>,
  private val presenter: RefDataSearchPresenter
) : RecyclerView.Adapter<RefDataSearchAdapter.ViewHolder>() {

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RefDataSearchAdapter.ViewHolder {
    return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_ref_data_search_result, parent, false))
  }

  override fun getItemCount(): Int {
    return refDataValues.size
  }

  override fun onBindViewHolder(holder: RefDataSearchAdapter.ViewHolder, position: Int) {
    // Example: value "Apple" with hints ["red", "green"] shows "Apple (red, green)". With null or
    // empty hints the joined text is empty, so only "Apple" is shown.
    val hints = refDataValues.get(position).hints?.joinToString(", ") ?: ""
    holder.refDataValue.setText(if (hints.isEmpty()) refDataValues.get(position).value else String.format("%s (%s)", refDataValues.get(position).value, hints))
    // Each bind sets a new listener, so a recycled row sends the value it now shows.
    holder.refDataValueResultLayout.setOnClickListener(
        object : View.OnClickListener {
          override fun onClick(v: View?) {
            presenter.onRefDataResultSelected(refDataValues.get(position))
          }
        }
    )
  }

  class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    var refDataValue: TextView = view.findViewById(R.id.ref_data_value)
    val refDataValueResultLayout: RelativeLayout = view.findViewById(R.id.layout_ref_data_search_result)
  }
}
