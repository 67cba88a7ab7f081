/*
 * Extends TaskListActivity with a horizontal row of service groups and a search box in the action
 * bar. Service groups load asynchronously into the row's adapter. Submitting a query stores it on
 * the presenter and reloads the list. assignServiceGroup and unassignServiceGroup only change the
 * action bar subtitle.
 */
package com.cynovio.holmes.presentation.search

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.view.Menu
import android.view.View
import com.cynovio.holmes.commons.usecase.UseCaseCallback
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.model.repo.ServiceGroup
import com.cynovio.holmes.util.InjectionCore
import com.cynovio.holmes.R
import com.cynovio.holmes.presentation.tasklist.TaskListActivity
import com.cynovio.holmes.presentation.tasklist.domain.TaskListTypeRule

/**
 * The task search screen: the task list with the search rule; the service group chosen as filter
 * shows under the title.
 */
class SearchActivity : TaskListActivity() {

    /** The stored service groups above the results: flipping one filters the search by it. */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The presenter must already exist once super.onCreate returns, because it is unwrapped
        // with !! for the adapter.
        val groups = SearchServiceGroupListAdapter(presenter!!, this)
        findViewById<RecyclerView>(R.id.grp_search_service_groups).apply {
            visibility = View.VISIBLE
            layoutManager = LinearLayoutManager(this@SearchActivity, LinearLayoutManager.HORIZONTAL, false)
            adapter = groups
        }
        InjectionCore.provideUseCaseHandler().execute(InjectionCore.provideGetAllServiceGroupUseCase(),
                object : UseCaseCallback<UseCaseResponse<List<ServiceGroup>>> {
                    override fun onSuccess(response: UseCaseResponse<List<ServiceGroup>>?) {
                        // A null response leaves the row empty.
                        groups.serviceGroupList = response?.responseValue ?: emptyList()
                        groups.notifyDataSetChanged()
                    }

                    // A failed load leaves the row empty, and nothing is logged.
                    override fun onFailure(e: Exception) {}
                })
    }

    /** The search item is the query box here: a submitted query lists the tasks that match it. */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The inherited menu is built first so that the action_search item exists to receive the
        // search box.
        super.onCreateOptionsMenu(menu)
        menu.findItem(R.id.action_search).actionView = SearchView(this).apply {
            // The box is expanded from the start rather than shown as an icon.
            setIconifiedByDefault(false)
            setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String): Boolean {
                    presenter?.setLastSearchQuery(query)
                    presenter?.loadTaskList()
                    // Returning true marks the submit as handled, so the SearchView takes no
                    // default action.
                    return true
                }

                // Typing alone does not search. Only a submit does.
                override fun onQueryTextChange(newText: String) = false
            })
        }
        // Returns true whatever the superclass returned, so the menu always shows here.
        return true
    }

    fun assignServiceGroup(serviceGroupName: String?) {
        supportActionBar?.subtitle = serviceGroupName
    }

    fun unassignServiceGroup() {
        supportActionBar?.subtitle = null
    }

    companion object {
        fun getDefaultIntent(context: Context): Intent = Intent(context, SearchActivity::class.java)
                .putExtra(EXTRA_SCREEN_TYPE, TaskListTypeRule.SEARCH.value)
    }
}
