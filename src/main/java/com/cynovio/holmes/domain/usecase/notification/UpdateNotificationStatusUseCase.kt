/*
 * Sets the clickable flag and status on notification rows that match a reference id.
 * executeUseCase builds an UPDATE statement from the request, passes it to the notification data
 * source and relays the result to the use case callback. A null request does nothing.
 */
package com.cynovio.holmes.domain.usecase.notification

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.NotificationDataSource
import java.text.MessageFormat

class UpdateNotificationStatusUseCase(private val notificationDataSource: NotificationDataSource) : UseCase<UseCaseRequest<UpdateNotificationStatusUseCase.Request>, UseCaseResponse<*>>() {
    class Request {
        var isClickable: Boolean? = null
        var status: String? = null
        var referenceId: String? = null
    }

    /**
     * Because Kotlin string concatenation renders null as the text null, a null referenceId or
     * status becomes the quoted literal 'null'.
     */
    private fun createQuery(request: Request): String {
        // Single quotes are doubled so the values stay inside the SQL string literals
        val referenceId = "'" + request.referenceId?.replace("'", "''") + "'"
        val status = "'" + request.status?.replace("'", "''") + "'"
        // Example: isClickable true and status it's produce isClickable = 1 and status = 'it''s'.
        val isClickable = if (request.isClickable!!) 1 else 0

        return MessageFormat.format(
                "UPDATE notification set isClickable = {0} , status = {1} WHERE referenceId = {2} ", isClickable, status, referenceId)
    }

    override fun executeUseCase(requestValues: UseCaseRequest<Request>) {
        val request = requestValues.requestValue

        request?.apply {
            val sql = createQuery(this)
            notificationDataSource.updateStatusByReferenceId(sql, object : LoadDataCallback<Void> {
                override fun onSuccess(data: Void?) {
                    useCaseCallback!!.onSuccess(null)
                }

                override fun onFailure(e: Exception) {
                    useCaseCallback!!.onFailure(e)
                }
            })
        }
    }
}
