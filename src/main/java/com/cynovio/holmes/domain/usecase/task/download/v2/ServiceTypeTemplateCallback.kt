/*
 * Copies the repeatable flag onto a form from the first service type template info whose template
 * title equals the form's title. A null list, a failure, or no matching entry leaves the form
 * unchanged, and failures are only logged with the service type id.
 */
package com.cynovio.holmes.domain.usecase.task.download.v2

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.model.repo.Form
import com.cynovio.holmes.model.repo.ServiceTypeTemplateInfo
import com.cynovio.holmes.model.repo.Task

class ServiceTypeTemplateCallback(private val form: Form,
                                  private val stypeId: String?,
                                  private val downloader: TaskDownloadUseCase.BatchTaskDownloader,
                                  private val task: Task,
                                  private val serviceTypeId: String?) : LoadDataCallback<List<ServiceTypeTemplateInfo>> {

    override fun onFailure(e: Exception) {
        Logger.e(TaskDownloadUseCase.TAG, "Error encountered while retrieving ServiceTypeTemplateInfo for ServiceType ID:" + serviceTypeId)
    }

    override fun onSuccess(serviceTypeTemplateInfos: List<ServiceTypeTemplateInfo>?) {
        if(serviceTypeTemplateInfos == null) return
        serviceTypeTemplateInfos.firstOrNull {
            // A missing template or missing title gives null, which matches only a form whose
            // title is also null.
            it.template?.title == form.title
        }?.let {
            form.repeatable = it.repeatable
        }
    }
}
