/*
 * Writes a downloaded config bundle into the local data sources. doSave stops early on a null
 * bundle. Otherwise it replaces task screens, task statuses and web views, then service types and
 * service groups when the bundle has them. It reconciles templates, saves setup and password
 * policy, and finally records the bundle's last-modified date and update flags. Every data-source
 * callback here only logs, so a failed write never stops later steps. doSave sets the final date
 * and flags without checking any of those outcomes.
 */
package com.cynovio.holmes.data.source.task

import com.cynovio.holmes.commons.async.SaveDbRunnable
import com.cynovio.holmes.commons.async.TaskSavedRunnableMethods
import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.logs.DurationCalculator
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.data.source.PasswordPolicyDataSource
import com.cynovio.holmes.data.source.ServiceGroupDataSource
import com.cynovio.holmes.data.source.ServiceTypeDataSource
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.data.source.SettingsDataSource
import com.cynovio.holmes.data.source.TaskScreenDataSource
import com.cynovio.holmes.data.source.TaskStatusDataSource
import com.cynovio.holmes.data.source.TemplateDataSource
import com.cynovio.holmes.data.source.WebViewDataSource
import com.cynovio.holmes.model.ConfigBundle
import com.cynovio.holmes.model.repo.Template
import com.cynovio.holmes.service.refdata.RefDataService

class ConfigBundleSaveDbRunnable(
        private val taskScreenDataSource: TaskScreenDataSource,
        private val taskStatusDataSource: TaskStatusDataSource,
        private val serviceTypeDataSource: ServiceTypeDataSource,
        private val templateDataSource: TemplateDataSource,
        private val serviceGroupDataSource: ServiceGroupDataSource,
        private val settingsDataSource: SettingsDataSource,
        private val sessionValuesDataSource: SessionValuesDataSource,
        private val passwordPolicyDataSource: PasswordPolicyDataSource,
        private val webViewDataSource: WebViewDataSource
) : SaveDbRunnable<ConfigBundle>() {

    private val TAG = ConfigBundleSaveDbRunnable::class.java.simpleName

    override var apiDownloadTask: TaskSavedRunnableMethods<ConfigBundle>? = null

    /**
     * The delete's outcome is only logged with the templates' titles; nothing is retried or passed
     * back to the caller.
     */
    private fun deleteTemplates(templates: List<Template>) {
        templateDataSource.deleteTemplates(templates, object : LoadDataCallback<Void> {
            override fun onSuccess(v: Void?) {
                Logger.i(TAG, "Successfully deleted template " + templates.map({ t -> t.title }).toList())
            }

            override fun onFailure(e: Exception) {
                val templateTitles = templates.map { t -> t.title }.toList()
                Logger.e(TAG, "Error encountered while trying to delete template: " + templateTitles)
            }
        })
    }

    /**
     * As with deleteTemplates, the outcome of the save is only logged.
     */
    private fun saveTemplates(templates: List<Template>) {
        templateDataSource.saveTemplates(templates, object : LoadDataCallback<Void> {
            override fun onSuccess(v: Void?) {
                Logger.i(TAG, "Successfully saved templates " + templates.map({ t -> t.title }).toList())
            }

            override fun onFailure(e: Exception) {
                val templateTitles = templates.map { t -> t.title }.toList()
                Logger.e(TAG, "Error encountered while trying to delete template: " + templateTitles)
            }
        })
    }

    override fun doSave(results: ConfigBundle?) {
        // Started here and ended at the last line, so the performance log covers the whole save.
        val durationCalculator = DurationCalculator()
        // A null bundle means there is nothing new. No tables are touched, and the last-modified
        // date stays as it was, so the next download sends the same date.
        if (results == null) {
            sessionValuesDataSource.isConfigUpdated = false
            Logger.i(TAG, "No updates on config bundle")
            return
        }
        taskScreenDataSource.replaceAll(results.taskScreens, object : LoadDataCallback<Void> {
            override fun onSuccess(v: Void?) {
                Logger.i(TAG, "Successfully replaced task screens.")
                // The cache is cleared only after a successful replace, so readers then reload the
                // new screens instead of stale cached ones.
                taskScreenDataSource.clearCache()
            }

            override fun onFailure(e: Exception) {
                Logger.e(TAG, "Error encountered while replacing task screens.", e)
            }
        })
        taskStatusDataSource.replaceAll(results.taskStatuses, object : LoadDataCallback<Void> {
            override fun onSuccess(v: Void?) {
                Logger.i(TAG, "Successfully replaced task statuses.")
            }

            override fun onFailure(e: Exception) {
                Logger.e(TAG, "Error encountered while replacing task statuses.")
            }
        })
        webViewDataSource.replaceAll(results.webViews, object : LoadDataCallback<Void> {
            override fun onSuccess(v: Void?) {
                Logger.i(TAG, "Successfully replaced web views.")
            }

            override fun onFailure(e: Exception) {
                Logger.e(TAG, "Error encountered while replacing web views.")
            }
        })

        // A missing or empty service type list keeps the stored service types rather than wiping
        // them.
        if (results.serviceTypes != null && !results.serviceTypes.isEmpty()) {
            serviceTypeDataSource.replaceAll(results.serviceTypes, object : LoadDataCallback<Void> {
                override fun onSuccess(v: Void?) {
                    Logger.i(TAG, "Successfully replaced service types.")
                }

                override fun onFailure(e: Exception) {
                    Logger.e(TAG, "Error encountered while replacing service types.", e)
                }
            })
        } else {
            Logger.e(TAG, "No service types provided by Web")
        }

        // Templates are synced in two lookups. The first deletes stored templates that are not in
        // the bundle, compared with the Template's equals. The second deletes stored templates
        // whose ids appear in the bundle, then saves every bundle template. For example, with A
        // (id 1) and B (id 2) stored and a bundle of B (id 2) and C (id 3), step one deletes A,
        // step two finds and deletes B by id 2, and then B and C are saved.
        if (results.templates != null && !results.templates.isEmpty()) {
            templateDataSource.findAll(object : LoadDataCallback<List<Template>> {
                override fun onSuccess(templates: List<Template>?) {
                    if (templates != null) {
                        val templatesToDelete = templates.filter { t -> !results.templates.contains(t) }
                        if (!templatesToDelete.isEmpty()) {
                            Logger.i(TAG, "Deleting templates no longer in Web.")
                            deleteTemplates(templatesToDelete)
                        }
                    }
                }

                override fun onFailure(e: Exception) {
                    Logger.e(TAG, "Error occurred while finding templates.", e)
                }
            })

            // Bundle templates without an id are left out of this lookup, but they are still saved
            // below.
            templateDataSource.findTemplates(results.templates.mapNotNull { t -> t.id }.toList(), object : LoadDataCallback<List<Template>> {
                override fun onFailure(e: Exception) {
                    Logger.e(TAG, "Error occurred while finding existing templates.", e)
                }

                override fun onSuccess(templates: List<Template>?) {
                    // The save below runs even when no stored template matched, so brand-new
                    // templates are inserted. The ref data query cache is cleared only when
                    // existing templates were removed.
                    if (templates != null && !templates.isEmpty()) {
                        Logger.d(TAG, "Deleting templates updated in Web. For re-insertion")
                        deleteTemplates(templates)
                        RefDataService.clearRefDataQueryCache()
                    }
                    Logger.d(TAG, "Saving templates " + results.templates.map({ t ->
                        t.title
                    }).toList())
                    saveTemplates(results.templates)
                }
            })
        }

        // Unlike service types, service groups are replaced whenever the list is non-null, even if
        // it is empty.
        if (results.serviceGroups != null) {
            serviceGroupDataSource.replaceAll(results.serviceGroups, object : LoadDataCallback<Void> {
                override fun onSuccess(v: Void?) {
                    Logger.i(TAG, "Successfully replaced service groups.")
                }

                override fun onFailure(e: Exception) {
                    Logger.e(TAG, "Error encountered while replacing service groups.", e)
                }
            })
        }

        if (results.setup != null) {
            settingsDataSource.save(results.setup)
        }

        // The auth setup nested in the setup goes to the password policy store as well as being
        // part of the settings saved above.
        if (results.setup?.authSetup != null) {
            passwordPolicyDataSource.save(results.setup.authSetup)
        }

        // The date is kept both as a value, which run() of the download sends on the next request,
        // and as a string for display. The update-available flag is cleared and isConfigUpdated is
        // set true, whatever the callbacks above reported.
        settingsDataSource.setLastConfigModifiedDate(results.lastModified)
        settingsDataSource.lastConfigModifiedDateUi = results.lastModified.toString()
        settingsDataSource.isUpdateAvailable = false
        sessionValuesDataSource.isConfigUpdated = true
        Logger.i(TAG, "Config bundle save completed. ")
        Logger.d("PerformanceLogger", TAG + " Completed in: " + durationCalculator.end().formattedTime)
    }
}
