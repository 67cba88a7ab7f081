package com.cynovio.holmes.service.intent

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import backend.TenantApiServer
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseCallback
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.data.source.local.SessionLocalDataSource
import com.cynovio.holmes.model.LoginModel
import com.cynovio.holmes.util.InjectionCore
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [done] holds (use cases call back on the main thread). */
fun until(timeoutMs: Long = 15000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        shadowOf(Looper.getMainLooper()).idle()
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

fun <Q : UseCaseRequest<*>, T> runUseCase(useCase: UseCase<Q, UseCaseResponse<T>>, request: Q): T? {
    var result: Any? = null
    var finished = false
    InjectionCore.provideUseCaseHandler().execute(useCase, request, object : UseCaseCallback<UseCaseResponse<T>> {
        override fun onSuccess(response: UseCaseResponse<T>?) { result = response?.responseValue; finished = true }
        override fun onFailure(e: Exception) { result = e; finished = true }
    })
    until { finished }
    (result as? Exception)?.let { throw it }
    @Suppress("UNCHECKED_CAST") return result as T?
}

/** Signs ana.reyes in through the app's login use case and keeps what the login screen keeps. */
fun signIn(server: TenantApiServer): SessionValuesDataSource {
    val session = SessionLocalDataSource.getInstance(ApplicationProvider.getApplicationContext())
    session.baseUrl = server.baseUrl
    session.tenantKey = server.tenantKey
    val user = runUseCase(InjectionCore.provideLoginUseCase(), UseCaseRequest(LoginModel("ana.reyes", "Field#2024", server.tenantKey)))!!.user!!
    session.agentId = user.id
    session.tenantId = user.tenantId
    session.isLoggedIn = true
    session.isLoggedInOnline = true
    session.isAppOnFocus = true
    return session
}
