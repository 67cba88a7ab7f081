/*
 * On each start, runs two clean-up use cases through the use-case handler: deleting all read
 * messages, then purging notifications. startServiceFrom starts the service only when the session
 * reports the app in focus. IntentService runs onHandleIntent on its worker thread one intent at a
 * time, and it issues both requests in that order. Both outcomes are only logged.
 */
package com.cynovio.holmes.service.intent

import android.app.IntentService
import android.content.Context
import android.content.Intent
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.usecase.UseCaseCallback
import com.cynovio.holmes.commons.usecase.UseCaseHandler
import com.cynovio.holmes.commons.usecase.UseCaseNoPayload
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.data.source.local.DatabaseLockedException
import com.cynovio.holmes.data.source.local.SessionLocalDataSource
import com.cynovio.holmes.domain.usecase.message.DeleteAllReadMessageUseCase
import com.cynovio.holmes.util.InjectionCore

class StartUpIntentService : IntentService(StartUpIntentService::class.java.getName()) {

    /**
     * This is a getter, so the current singleton is fetched on each read rather than stored.
     */
    private val sessionValuesDataSource: SessionValuesDataSource?
        get() = SessionLocalDataSource.getInstance()

    private val useCaseHandler: UseCaseHandler
    private val deleteAllReadMessageUseCase: DeleteAllReadMessageUseCase
    private val purgeNotificationUseCase: UseCaseNoPayload<UseCaseRequest<*>, UseCaseResponse<*>>

    /**
     * The init block runs at construction, before onCreate, so these providers are called without
     * the service's context.
     */
    init {

        useCaseHandler = InjectionCore.provideUseCaseHandler()
        deleteAllReadMessageUseCase = InjectionCore.provideDeleteAllReadMessageUseCase()
        purgeNotificationUseCase = InjectionCore.providePurgeNotificationUseCase()
    }

    override fun onHandleIntent(intent: Intent?) {
        deleteAllReadMessages()
        purgeNotification()
    }

    // delete all read messages
    private fun deleteAllReadMessages() {

        useCaseHandler.execute(deleteAllReadMessageUseCase,
                object : UseCaseCallback<UseCaseResponse<Void>> {
                    override fun onSuccess(response: UseCaseResponse<Void>?) {
                        Logger.i(this::class.simpleName ?: "", "Success fully deleted all read messages.")
                    }

                    override fun onFailure(e: Exception) {
                        // delete may fail if a user is no longer LoggedIn
                        // application lock database if a user is no longer loggedin
                        if (sessionValuesDataSource?.isLoggedIn ?: false || e !is DatabaseLockedException) {
                            Logger.e(this::class.simpleName ?: "", "Error while deleting all read messages.", e)
                        }
                    }

                })
    }

    // purge available notification
    private fun purgeNotification() {

        useCaseHandler.execute(
                purgeNotificationUseCase,
                object : UseCaseCallback<UseCaseResponse<*>> {
                    override fun onSuccess(response: UseCaseResponse<*>?) {
                        Logger.i(this::class.simpleName ?: "", "Successfully deleted Notifications")
                    }

                    override fun onFailure(e: Exception) {
                        Logger.e(
                                this::class.simpleName ?: "",
                                "Error encountered when trying to delete Notifications. " + e.message,
                                e
                        )
                    }
                }
        )
    }

    companion object {

        private val TAG = StartUpIntentService::class.java.getSimpleName()

        fun startServiceFrom(context: Context) {
            // A null session instance is not equal to true, so in that case the service is not
            // started.
            if (SessionLocalDataSource.getInstance()?.isAppOnFocus == true) {
                val intent = Intent(context, StartUpIntentService::class.java)

                context.startService(intent)
            }
        }
    }
}
