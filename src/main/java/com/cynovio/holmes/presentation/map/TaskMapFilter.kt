/*
 * Holds the map-filter choices (option lists and the selected service type, city, province and zip
 * code, plus status, due date and flags) and derives for each list the index to preselect. Each
 * default-value getter returns 1 when its list has exactly two entries and nothing is selected,
 * returns the index of a non-blank selection, and otherwise returns 0.
 */
package com.cynovio.holmes.presentation.map

import java.util.ArrayList

class TaskMapFilter {
    var isIncludeEarlierDate = false
    var tasksStatus: List<String>? = null
    /**
     * This getter turns a null field into a new empty list, so callers never get null, but
     * anything added to that returned list is not kept.
     */
    var serviceTypes: MutableList<String>? = ArrayList()
        get() {
            if (field == null) {
                return ArrayList()
            }
            return field
        }
    var townCityList: MutableList<String>? = ArrayList()
        get() {
            if (field == null) {
                return ArrayList()
            }
            return field
        }
    var provinceList: MutableList<String>? = ArrayList()
    var zipCodeList: MutableList<String>? = ArrayList()
    var dueDate: Long = 0
    var serviceType: String? = null
    var zipCode: String? = null
    var city: String? = null
    var province: String? = null
    var isApplyMapFilter = false

    /**
     * Example: with zipCodeList ["a", "b"] and zipCode null, the result is 1. With zipCode " c "
     * and a list that lacks it, indexOf gives -1, because trimming only decides blankness and the
     * lookup uses the untrimmed value.
     */
    val zipCodeDefaultValue: Int
        get() {
            if (zipCodeList != null && zipCodeList!!.size == 2 && (zipCode == null || zipCode?.isEmpty() == true)) {
                return 1
            }
            return if (zipCode?.trim { it <= ' ' }?.isNotEmpty() == true) {
                zipCodeList!!.indexOf(zipCode!!)
            } else 0
        }
    val cityDefaultValue: Int
        get() {
            if (townCityList != null && townCityList!!.size == 2 && (city == null || city?.isEmpty() == true)) {
                return 1
            }
            return if (city?.trim { it <= ' ' }?.isNotEmpty() == true) {
                townCityList!!.indexOf(city!!)
            } else 0
        }
    val provinceDefaultValue: Int
        get() {
            if (provinceList != null && provinceList!!.size == 2 && (province == null || province?.isEmpty() == true)) {
                return 1
            }
            return if (province?.trim { it <= ' ' }?.isNotEmpty() == true) {
                provinceList!!.indexOf(province!!)
            } else 0
        }
    val serviceAreaDefaultValue: Int
        get() {
            if (serviceTypes != null && serviceTypes!!.size == 2 && (serviceType == null || serviceType?.isEmpty() == true)) {
                return 1
            }
            return if (serviceType?.isNotEmpty() == true) {
                serviceTypes!!.indexOf(serviceType!!)
            } else 0
        }
}
