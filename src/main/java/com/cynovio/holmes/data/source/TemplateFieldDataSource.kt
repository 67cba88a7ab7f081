/*
 * Declares template field lookups and wraps the callback lookup in a suspending function for
 * coroutine callers.
 */
package com.cynovio.holmes.data.source

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.model.repo.FormField
import com.cynovio.holmes.model.repo.TemplateField
import com.cynovio.holmes.model.repo.TemplateFieldRefData
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

interface TemplateFieldDataSource {

    /**
     * Suspends until findTemplateFields calls back. A failure is rethrown to the caller, and null
     * data becomes an empty list. The callback must fire exactly once: a second resume throws
     * IllegalStateException, and no call at all leaves the caller suspended.
     */
    suspend fun findTemplateFieldRefDataSuspending(ids: List<String>): List<TemplateField> = suspendCoroutine { cont ->
        findTemplateFields(ids, object : LoadDataCallback<List<TemplateField>> {
            override fun onFailure(e: Exception) {
                cont.resumeWithException(e)
            }

            override fun onSuccess(data: List<TemplateField>?) {
                cont.resume(data ?: emptyList())
            }
        })
    }

    fun findTemplateFields(templateFieldIds: List<String>, callback: LoadDataCallback<List<TemplateField>>)

    fun getTemplateFieldRefData(formField: FormField): TemplateFieldRefData?
}
