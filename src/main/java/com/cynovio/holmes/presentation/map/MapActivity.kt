/*
 * Hosts a map screen that swaps a map fragment and a filter fragment in one container, and both
 * are given the same TaskMapFilter. Showing the filter first fills that filter's service-type,
 * zip-code, province and town lists from the service-type lookup and the tasks' dispatch
 * addresses. Showing the map hands the current filter to the map fragment. setTaskMapFilter
 * replaces the shared filter, which reaches a fragment only on the next show call.
 */
package com.cynovio.holmes.presentation.map

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import com.cynovio.holmes.R
import com.cynovio.holmes.commons.extensions.exception.messageOrClassname
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.model.repo.TaskStatus
import com.cynovio.holmes.presentation.TaskBaseActivity
import com.cynovio.holmes.presentation.chat.MessagingContactsActivity
import java.sql.SQLException

class MapActivity : TaskBaseActivity() {

    /**
     * Both fragments are created once in onCreate and reused by every replace transaction, so they
     * keep their instance state between swaps.
     */
    private var mapFilterFragment: MapFilterFragment? = null
    private var mapFragment: MapFragment? = null
    /**
     * The filter is mutated in place by populateOtherFilters and passed by reference to both
     * fragments.
     */
    private var taskMapFilter: TaskMapFilter = TaskMapFilter()

    companion object {
        val EXTRA_TASK_ID = "com.cynovio.holmes.EXTRA_TASK_ID"
        val EXTRA_TASK_FILTER = "com.cynovio.holmes.EXTRA_TASK_FILTER"
        // These tags are attached to the fragments in the replace transactions below.
        val MAP_FRAGMENT = "com.cynovio.holmes.MAP_FRAGMENT"
        val MAP_FILTER_FRAGMENT = "com.cynovio.holmes.MAP_FILTER_FRAGMENT"

        private val TAG = MapActivity::class.java.simpleName

        fun getIntent(context: Context, filter: String): Intent {
            val intent = Intent(context, MapActivity::class.java)
            intent.putExtra(EXTRA_TASK_FILTER, filter)
            return intent
        }

        fun getDefaultIntent(context: Context): Intent {
            return Intent(context, MapActivity::class.java)
        }
    }

    /**
     * Values are merged into the filter's existing lists without duplicates, so repeated calls
     * accumulate. For example, tasks with zip codes "1000", "1000" and "" add "1000" once. Tasks
     * without a dispatch address, and null or empty fields, are skipped. The service layer, the
     * group id and all the filter lists must be non-null, because only SQLException is caught.
     */
    private fun populateOtherFilters(tasks: List<Task>) {
        try {
            val serviceTypeService = serviceTypeService!!
            val groupId = sessionPreferences!!.serviceGroupId!!
            for (serviceType in serviceTypeService.getServiceTypes(groupId).orEmpty()) {
                if (!taskMapFilter.serviceTypes!!.contains(serviceType.name)) {
                    taskMapFilter.serviceTypes!!.add(serviceType.name!!)
                }
            }

            for (task in tasks) {
                val address = task.dispatchAddress ?: continue

                val zipCode = address.zipCode
                if (zipCode != null && zipCode.isNotEmpty()) {
                    if (!taskMapFilter.zipCodeList!!.contains(zipCode)) {
                        taskMapFilter.zipCodeList!!.add(zipCode)
                    }
                }

                val province = address.province
                if (province != null && province.isNotEmpty()) {
                    if (!taskMapFilter.provinceList!!.contains(province)) {
                        taskMapFilter.provinceList!!.add(province)
                    }
                }

                val city = address.city
                if (city != null && city.isNotEmpty()) {
                    if (!taskMapFilter.townCityList!!.contains(city)) {
                        taskMapFilter.townCityList!!.add(city)
                    }
                }
            }

        } catch (ex: SQLException) {
            Logger.e(TAG, ex.messageOrClassname(), ex)
        }

        // This reset runs after every population, including after a caught SQLException.
        taskMapFilter.isApplyMapFilter = false

    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_map)

        mapFilterFragment = MapFilterFragment()
        mapFragment = MapFragment()

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The activity always opens on the map.
        showMapFragment()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        // The map action is hidden because this screen already is the map.
        val mapMenuItem = menu.findItem(R.id.action_task_map)
        mapMenuItem.isVisible = false

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        val id = item.itemId

        when (id) {
            R.id.action_messaging -> {
                Logger.i(TAG, "Page navigation: Map > Contacts")
                val thisIntent = Intent(this, MessagingContactsActivity::class.java)
                startActivity(thisIntent)
                return true
            }
            // The online and offline items only become checked here, with no other action.
            R.id.online -> {
                item.isChecked = true
                return true
            }
            R.id.offline -> {
                item.isChecked = true
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    fun setTaskMapFilter(taskMapFilter: TaskMapFilter) {
        this.taskMapFilter = taskMapFilter
    }

    /**
     * The filter lists are filled before the filter is given to the fragment, so it sees the
     * merged values.
     */
    fun showFilterFragment(taskStatuses: List<TaskStatus>, taskList: List<Task>) {
        val resources = resources
        setTitle(resources?.getString(R.string.title_filer))

        val transaction = supportFragmentManager.beginTransaction()

        populateOtherFilters(taskList)

        mapFilterFragment!!.setTaskStatuses(taskStatuses)
        mapFilterFragment!!.setTaskMapFilter(taskMapFilter)

        // replace removes whichever fragment currently fills map_container.
        transaction.replace(R.id.map_container, mapFilterFragment!!, MAP_FILTER_FRAGMENT)
        transaction.commit()
    }

    fun showMapFragment() {
        val resources = resources
        setTitle(resources?.getString(R.string.title_map))

        val transaction = supportFragmentManager.beginTransaction()

        // The map fragment receives the current shared filter, including any replacement set
        // through setTaskMapFilter.
        mapFragment!!.setTaskMapFilter(taskMapFilter)

        transaction.replace(R.id.map_container, mapFragment!!, MAP_FRAGMENT)
        transaction.commit()
    }
}
