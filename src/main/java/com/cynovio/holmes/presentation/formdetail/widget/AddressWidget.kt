/*
 * Edits an address through seven text fields and keeps a one-line summary and a navigation
 * launcher in step with them. bindModel copies the model's AddressEntity into the fields and then
 * attaches listeners. After that, each text change writes the trimmed text into that same entity,
 * has the model serialize it back into the form field, and refreshes the summary. Error events
 * carry a JSON map, and only its "city" and "province" entries are shown, on those two input
 * layouts. Views are looked up through findViewById on every access, so the layout inflated in
 * init must already be in place.
 */
package com.cynovio.holmes.presentation.formdetail.widget

import android.content.Context
import android.support.design.widget.TextInputLayout
import android.text.Editable
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import android.widget.TextView

import com.cynovio.holmes.R
import com.cynovio.holmes.commons.ui.util.UIUtils
import com.cynovio.holmes.commons.ui.widget.NavigationLauncherButton
import com.cynovio.holmes.commons.ui.widget.WazeLauncherButton
import com.cynovio.holmes.commons.ui.widget.extensions.view.TextWatcher
import com.cynovio.holmes.commons.ui.widget.extensions.view.inflate
import com.cynovio.holmes.commons.ui.widget.extensions.view.setDisplayed
import com.cynovio.holmes.commons.util.GsonUtil
import com.cynovio.holmes.model.repo.AddressEntity

class AddressWidget @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0)
    : FormWidget(context, attrs, defStyleAttr) {

    /**
     * When the bound model isn't an AddressWidgetModel, only the superclass binding runs. The
     * fields are filled before bindListeners runs, so on the first bind the setText calls fire no
     * watchers that would write back into the model.
     */
    override fun bindModel(model: FormWidgetModel) {
        super.bindModel(model)
        this.addressWidgetModel?.let { widgetModel ->
            val address: AddressEntity = widgetModel.address

            unitLotNoEditText.setText(address.unitLotNo)
            bldgNameEditText.setText(address.buildingName)
            streetEditText.setText(address.street)
            barangayVillageEditText.setText(address.barangayVillage)
            cityEditText.setText(address.city)
            provinceEditText.setText(address.province)
            zipCodeEditText.setText(address.zipCode)

            updateLabel(widgetModel)
            updateAddressDisplay()
            enableFields(!widgetModel.isDisabled)
            bindListeners()
        }
    }

    // <editor-fold> Bind listeners for editable fields.
    private fun bindListeners() {
        // Focus listeners are replaced on each bind, so a field keeps only one.
        unitLotNoEditText.onFocusChangeListener = OnFocusChangeLister()
        bldgNameEditText.onFocusChangeListener = OnFocusChangeLister()
        streetEditText.onFocusChangeListener = OnFocusChangeLister()
        barangayVillageEditText.onFocusChangeListener = OnFocusChangeLister()
        cityEditText.onFocusChangeListener = OnFocusChangeLister()
        provinceEditText.onFocusChangeListener = OnFocusChangeLister()
        zipCodeEditText.onFocusChangeListener = OnFocusChangeLister()

        // addTextChangedListener adds rather than replaces, so each further bindModel call
        // attaches another watcher to every field.
        unitLotNoEditText.addTextChangedListener(TextChangeListener(unitLotNoEditText.id))
        bldgNameEditText.addTextChangedListener(TextChangeListener(bldgNameEditText.id))
        streetEditText.addTextChangedListener(TextChangeListener(streetEditText.id))
        barangayVillageEditText.addTextChangedListener(TextChangeListener(barangayVillageEditText.id))
        cityEditText.addTextChangedListener(TextChangeListener(cityEditText.id))
        provinceEditText.addTextChangedListener(TextChangeListener(provinceEditText.id))
        zipCodeEditText.addTextChangedListener(TextChangeListener(zipCodeEditText.id))
    }
    // </editor-fold>

    private fun updateLabel(model: AddressWidgetModel) {
        // The label is hidden when blank, for example "  ", but its text is still set.
        findViewById<TextView>(R.id.field_label)?.setDisplayed(!model.label.isBlank())
        findViewById<TextView>(R.id.field_label)?.text = model.label
    }

    private fun updateAddressDisplay() {
        // The summary is the entity's toString, and an empty result hides both the summary and the
        // launcher.
        val address = this.addressWidgetModel?.address.toString()

        if (address.isEmpty()) {
            navLauncher.setDisplayed(false)
            addressDisplayTextView.setDisplayed(false)

        } else {
            addressDisplayTextView.text = address
            addressDisplayTextView.setDisplayed(true)

            navLauncher.setDisplayed(true)
            // The launcher gets both the summary text and the entity's navigation coordinates as
            // its destination.
            navLauncher.setDestinationString(address)
            this.addressWidgetModel?.address?.let {
                navLauncher.setDestinationLatLong(it.latitudeForNavigation, it.longitudeForNavigation)
            }
        }
    }

    /**
     * Writes one field's edits into the shared entity; viewId picks the property by matching it
     * against the view ids looked up at each call.
     */
    inner class TextChangeListener(val viewId: Int) : TextWatcher {

        override fun afterTextChanged(editable: Editable) {
            super.afterTextChanged(editable)
            val address: AddressEntity? = this@AddressWidget.addressWidgetModel?.address

            // Each branch trims before storing, so typing "  Elm St " saves "Elm St" while the
            // field still shows the spaces. The model then re-serializes the whole entity and the
            // summary is rebuilt.
            when (viewId) {
                unitLotNoEditText.id -> {
                    address?.unitLotNo = editable.toString().trim()
                    this@AddressWidget.addressWidgetModel?.updateFieldValue()
                    updateAddressDisplay()
                }
                bldgNameEditText.id -> {
                    address?.buildingName = editable.toString().trim()
                    this@AddressWidget.addressWidgetModel?.updateFieldValue()
                    updateAddressDisplay()
                }
                streetEditText.id -> {
                    address?.street = editable.toString().trim()
                    this@AddressWidget.addressWidgetModel?.updateFieldValue()
                    updateAddressDisplay()
                }
                barangayVillageEditText.id -> {
                    address?.barangayVillage = editable.toString().trim()
                    this@AddressWidget.addressWidgetModel?.updateFieldValue()
                    updateAddressDisplay()
                }
                cityEditText.id -> {
                    address?.city = editable.toString().trim()
                    this@AddressWidget.addressWidgetModel?.updateFieldValue()
                    updateAddressDisplay()
                }
                provinceEditText.id -> {
                    address?.province = editable.toString().trim()
                    this@AddressWidget.addressWidgetModel?.updateFieldValue()
                    updateAddressDisplay()
                }
                zipCodeEditText.id -> {
                    address?.zipCode = editable.toString().trim()
                    this@AddressWidget.addressWidgetModel?.updateFieldValue()
                    updateAddressDisplay()
                }
            }
        }
    }

    /**
     * Hides the soft keyboard when a field loses focus; gaining focus does nothing.
     */
    inner class OnFocusChangeLister : View.OnFocusChangeListener {
        override fun onFocusChange(view: View?, hasFocus: Boolean) {
            if (!hasFocus && view != null)
                hideSoftKeyboard(view)
        }
    }

    /**
     * Null when the bound model is of another type, which makes binding and the watchers' writes
     * into no-ops.
     */
    private val addressWidgetModel: AddressWidgetModel?
        get() = formWidgetModel as? AddressWidgetModel

    // <editor-fold> View references
    private val unitLotNoEditText: EditText
        get() = findViewById(R.id.unit_lot_no)

    private val bldgNameEditText: EditText
        get() = findViewById(R.id.bldg_name)

    private val streetEditText: EditText
        get() = findViewById(R.id.street)

    private val barangayVillageEditText: EditText
        get() = findViewById(R.id.barangay_village)

    private val cityEditText: EditText
        get() = findViewById(R.id.city)

    private val provinceEditText: EditText
        get() = findViewById(R.id.province)

    private val zipCodeEditText: EditText
        get() = findViewById(R.id.zip_code)

    private val cityTxtInLayout: TextInputLayout
        get() = findViewById(R.id.widget_city)

    private val provinceTxtInLayout: TextInputLayout
        get() = findViewById(R.id.widget_province)

    private val addressDisplayTextView: TextView
        get() = findViewById(R.id.form_address_display_value)

    /**
     * Fetched as a WazeLauncherButton and used through the NavigationLauncherButton type.
     */
    private val navLauncher: NavigationLauncherButton
        get() = findViewById<WazeLauncherButton>(R.id.form_address_nav_launcher)
    // </editor-fold>

    private fun enableFields(enable: Boolean) {
        unitLotNoEditText.isEnabled = enable
        bldgNameEditText.isEnabled = enable
        streetEditText.isEnabled = enable
        barangayVillageEditText.isEnabled = enable
        cityEditText.isEnabled = enable
        provinceEditText.isEnabled = enable
        zipCodeEditText.isEnabled = enable
    }

    private fun hideFields(hide: Boolean) {
        unitLotNoEditText.setDisplayed(hide)
        bldgNameEditText.setDisplayed(hide)
        streetEditText.setDisplayed(hide)
        barangayVillageEditText.setDisplayed(hide)
        cityEditText.setDisplayed(hide)
        provinceEditText.setDisplayed(hide)
        zipCodeEditText.setDisplayed(hide)
    }

    /**
     * Only the two error events are handled; any other event is ignored.
     */
    override fun onFormWidgetEvent(event: FormWidgetEvent) {
        when (event) {
            is FormWidgetEvent.ShowError -> {
                this.showError(event.message)
            }
            is FormWidgetEvent.ClearError -> {
                this.clearError()
            }
            else -> Unit
        }
    }

    /**
     * The message is parsed as a JSON map shaped like the one AddressWidgetModel.validate returns.
     * Each layout is set from its own key and cleared when that key is absent, so a ShowError
     * replaces any earlier errors: {"city":"Required"} shows the city error and clears the
     * province one. A null map clears both, and other keys are ignored.
     */
    private fun showError(message: String?) {
        val map: Map<String, String>? = GsonUtil.fromJsonMap(message)

        val provinceMessage: String? = map?.get("province")
        val cityMessage: String? = map?.get("city")

        if (provinceMessage != null) {
            provinceTxtInLayout.error = provinceMessage
            provinceTxtInLayout.isErrorEnabled = true
        }
        else {
            provinceTxtInLayout.error = null
            provinceTxtInLayout.isErrorEnabled = false
        }

        if (cityMessage != null) {
            cityTxtInLayout.error = cityMessage
            cityTxtInLayout.isErrorEnabled = true
        }
        else {
            cityTxtInLayout.isErrorEnabled = false
            cityTxtInLayout.error = null
        }
    }

    /**
     * Clears both error layouts; the text in the fields is left untouched.
     */
    private fun clearError() {
        cityTxtInLayout.error = null
        cityTxtInLayout.isErrorEnabled = false

        provinceTxtInLayout.error = null
        provinceTxtInLayout.isErrorEnabled = false
    }

    private fun hideSoftKeyboard(view: View) {
        UIUtils.hideSoftKeyboard(this.context, view)
    }

    /**
     * Inflates the address layout into this view; every view getter above depends on it.
     */
    init {
        context.inflate(R.layout.widget_form_address, this, true)
    }
}
