/*
 * Checks a user's role grants for screen creation, messaging and web views. The task-screen check
 * loads the current agent through a lazily cached UserDao. It then builds securable keys from the
 * session's tenant id, the screen url, the filters and the service type, and compares them with
 * each role's grants. The messaging and web view checks use only the User passed in, and compare
 * each grant with a fixed securable name.
 */
package com.cynovio.holmes.service

import com.cynovio.holmes.dao.UserDao
import com.cynovio.holmes.model.repo.TaskScreen
import com.cynovio.holmes.model.repo.User

import java.text.MessageFormat

class PermissionService : HolmesService() {

    /**
     * Filled from daoFactory on first access and reused afterwards; the getter throws if the
     * factory returns no DAO.
     */
    private var userDao: UserDao? = null
        get() {
            if (field == null) {
                field = daoFactory?.getUserDao()
            }
            return field!!
        }

    /*
     * To check screen permission <p></p>
     *
     * @param taskScreen The task screen.
     * @param serviceTypeId serviceTypeId
     * @return The permission for the screen was found.
     */
    fun hasCreatePermissionForTaskScreen(taskScreen: TaskScreen, serviceTypeId: String): Boolean {

        val tenantId = sessionPreferences.tenantId
        val agentId = sessionPreferences.agentId
        var hasFilter = false
        var hasServiceType = false

        // A null agent id turns into a lookup by the empty string.
        val user = userDao!!.find(agentId ?: "")
        val controllerFilters = taskScreen.filters
        val taskScreenFilters = ArrayList<String>()

        // With no screen filters or no user roles, both flags stay false and the method returns
        // false.
        if (taskScreen.filters != null && user?.roles != null) {

            // need to prepare list of permissions before validating against user roles
            taskScreen.filters?.forEach { filter ->
                taskScreenFilters.add(
                    MessageFormat.format(
                        H0LMES_SCREEN_CREATED_FILTER,
                        tenantId,
                        taskScreen.url,
                        filter
                    )
                )
            }

            // build permission as accessible to the user
            val serviceTypeKey =
                MessageFormat.format(H0LMES_SCREEN_SERVICE_TYPE, tenantId, taskScreen.url, serviceTypeId)

            // hasServiceType is reset for each role, and hasFilter changes only inside a role that
            // has the service type grant. So the result is true only when a single role grants
            // both the service type key and at least one filter key. An empty filter list always
            // gives false.
            for (role in user.roles ?: emptyList()) {
                val roleServiceType = role.grants?.firstOrNull { grant -> grant.securable == serviceTypeKey }
                hasServiceType = roleServiceType != null
                if (hasServiceType) {
                    for (filtr in taskScreenFilters) {
                        val roleFilter = role.grants?.firstOrNull { grant -> grant.securable == filtr }
                        hasFilter = roleFilter != null
                        if (hasFilter)
                            break
                    }
                    if (hasFilter)
                        break
                }
            }
        }

        return hasServiceType && hasFilter
    }

    fun hasPermissionForMessaging(user: User): Boolean {
        var isGranted = false
        var existingPermission = false
        // The inner break leaves only the grant loop; isGranted stays true for the remaining
        // roles.
        for (role in user.roles ?: emptyList()) {


            for (grant in role.grants ?: emptyList()) {

                // A null securable keeps the previous value, which at that point is always false,
                // because a true value breaks at once.
                if (grant.securable != null)

                    // contentEquals needs an exact, case-sensitive match with "Messaging".
                    existingPermission = grant.securable!!.contentEquals(PERMISSION_FOR_MESSAGING)

                if (existingPermission) {
                    isGranted = true
                    break
                }
            }
        }

        return isGranted
    }

    fun hasPermissionForWebView(user: User): Boolean {
        var isGrantedwebview = false
        var existingPermission = false
        for (role in user.roles ?: emptyList()) {
            if (role.grants != null)
                for (grant in role.grants ?: emptyList()) {
                    if (grant.securable != null)
                        // Matches "Web Views" exactly, and uses the same null and break handling
                        // as the messaging check.
                        existingPermission = grant.securable!!.contentEquals(PERMISSION_FOR_WEBVIEW)
                    if (existingPermission) {
                        isGrantedwebview = true
                        break
                    }
                }
        }
        return isGrantedwebview
    }

    companion object {

        private val TAG = PermissionService::class.java.simpleName
        private val H0LMES_SCREEN_CREATED_FILTER = "#_SCREEN_CREATED_{0}_{1}_{2}_#"
        private val H0LMES_SCREEN_SERVICE_TYPE = "#_SCREEN_SERVICETYPE_{0}_{1}_{2}_#"
        private val PERMISSION_FOR_MESSAGING = "Messaging"
        private val PERMISSION_FOR_WEBVIEW = "Web Views"
    }

}
