/*
 * Supplies the contents of a map marker's info window by inflating a layout and filling it with
 * the task number, display text and service-type name of the task passed in at construction.
 * Because getInfoWindow returns null, the map keeps its default frame and asks getInfoContents for
 * the inner view.
 */
package com.cynovio.holmes.presentation.map

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import com.cynovio.holmes.R
import com.cynovio.holmes.model.repo.ServiceType
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.service.ServiceTypeService
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker

class MarkerWindowAdapter(private val inflater: LayoutInflater, private val task : Task)  : GoogleMap.InfoWindowAdapter {

    private val context: Context = inflater.getContext()

    // This is the view that will be shown on on marker click
    override fun getInfoContents(marker: Marker): View {

        val v = inflater.inflate(R.layout.marker_info_layout, null)

        val taskNumber: TextView = v.findViewById(R.id.id_title)
        val displayName: TextView = v.findViewById(R.id.id_display_name)
        val serviceType: TextView = v.findViewById(R.id.task_service_type)

        taskNumber.text = task.taskNumber
        displayName.text = task.displayText

        val dbService = ServiceTypeService()
        // serviceTypeId must be non-null here, or the !! throws; when no service type is found,
        // the text view keeps whatever the layout set.
        val stype: ServiceType? =
            dbService.getServiceTypeById(task.serviceTypeId!!)
        if (stype != null) {
            serviceType.text = stype.name
        }


        return v
    }

    // Returning null keeps the default info window frame
    override fun getInfoWindow(marker: Marker): View? {
        return null
    }
}
