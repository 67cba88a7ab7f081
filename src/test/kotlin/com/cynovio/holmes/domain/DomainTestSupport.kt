/*
 * Holds shared helpers for the domain tests. until() pumps the main looper while waiting for a
 * condition. await() and the two run() overloads turn a use case's callback into a Result by
 * executing it through InjectionCore's handler. freshProcess() resets the static state that
 * Robolectric carries between tests. signIn() uses both to log the test user in and download the
 * configuration. Tests call freshProcess, directly or through signIn, before asking InjectionCore
 * for anything, because singletons built earlier would still hold the previous test's Application,
 * databases and server URLs.
 */
package com.cynovio.holmes.domain

import android.os.Looper
import org.robolectric.RuntimeEnvironment
import backend.TenantApiServer
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseCallback
import com.cynovio.holmes.commons.usecase.UseCaseNoPayload
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.data.source.local.SessionLocalDataSource
import com.cynovio.holmes.model.LoginModel
import com.cynovio.holmes.presentation.splash.model.AppCompatFlags
import com.cynovio.holmes.util.InjectionCore
import org.robolectric.Shadows.shadowOf

/**
 * Checks done first, so a condition that is already true returns without idling. Otherwise it
 * idles the main looper so posted callbacks run, and throws IllegalStateException("timed out")
 * once timeoutMs has passed. The 20 ms sleep gives worker threads time to post.
 */
fun until(timeoutMs: Long = 15000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        shadowOf(Looper.getMainLooper()).idle()
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

/**
 * Success carries responseValue, or null if the response itself is null; failure carries the
 * exception. Waits with until's default 15 s.
 */
private fun <T> await(start: (UseCaseCallback<UseCaseResponse<T>>) -> Unit): Result<T?> {
    var result: Result<T?>? = null
    start(object : UseCaseCallback<UseCaseResponse<T>> {
        override fun onSuccess(response: UseCaseResponse<T>?) { result = Result.success(response?.responseValue) }
        override fun onFailure(e: Exception) { result = Result.failure(e) }
    })
    until { result != null }
    return result!!
}

/**
 * For use cases that take a request; the overload below is for UseCaseNoPayload, which takes only
 * the callback.
 */
fun <Q : UseCaseRequest<*>, T> run(useCase: UseCase<Q, UseCaseResponse<T>>, request: Q): Result<T?> =
    await<T> { callback -> InjectionCore.provideUseCaseHandler().execute(useCase, request, callback) }

fun <Q : UseCaseRequest<*>, T> run(useCase: UseCaseNoPayload<Q, UseCaseResponse<T>>): Result<T?> =
    await<T> { callback -> InjectionCore.provideUseCaseHandler().execute(useCase, callback) }

/**
 * Robolectric keeps static fields from one test to the next, while a device starts each run in a new process: the
 * app's singletons are cleared so that they are built again against this test's Application and stand-ins.
 */
fun freshProcess() {
    // Their process ended: earlier tests' message poll timer stops, and their screens, view holders and subscribers
    // leave the event bus (only this test's Application stays subscribed).
    com.cynovio.holmes.service.intent.MessagePollService.timer?.cancel()
    // Reads Guava's EventBus through reflection. Its subscriber registry keeps a map from event
    // type to a set of Subscriber objects, and each Subscriber's target field holds the listener.
    val registry = com.google.common.eventbus.EventBus::class.java.getDeclaredField("subscribers").apply { isAccessible = true }
        .get(com.cynovio.holmes.commons.broadcast.event.EventBusFactory.getInstance().eventBus)
    // The !== identity check keeps only subscribers registered by this very Application instance.
    val target = Class.forName("com.google.common.eventbus.Subscriber").getDeclaredField("target").apply { isAccessible = true }
    (registry.javaClass.getDeclaredField("subscribers").apply { isAccessible = true }.get(registry) as Map<*, *>).values
        .forEach { (it as MutableSet<*>).removeIf { subscriber -> target.get(subscriber) !== RuntimeEnvironment.getApplication() } }
    // For each listed class, every static field that is neither final nor primitive is set to
    // null. A final static cannot be reassigned this way and a primitive cannot hold null, hence
    // the filter. Each name must be loadable, or Class.forName throws.
    listOf("com.cynovio.holmes.data.source.local.SessionLocalDataSource", "com.cynovio.holmes.data.source.local.ireport.SessionLocalDataSource",
        "com.cynovio.holmes.data.source.local.TaskDetailSessionLocalDataSource", "com.cynovio.holmes.data.source.local.TaskVideoTranscodeSessionLocalDataSource",
        "com.cynovio.mpower.data.api.web.AuthenticatePHLicenseService", "com.cynovio.holmes.data.source.remote.web.MPowerWebService",
        "com.cynovio.holmes.api.OkHttClientFactory", "com.cynovio.holmes.dao.ormlite.OrmLiteDaoFactory",
        "com.cynovio.holmes.dao.ormlite.auth.AuthOrmLiteDaoFactory", "com.cynovio.holmes.dao.ormlite.refdata.RefDataOrmLiteDaoFactory",
        "com.cynovio.holmes.data.source.DeviceEventRepository",
        "com.cynovio.holmes.data.source.local.SettingsLocalDataSource",
        "com.cynovio.holmes.data.source.local.PasswordPolicyLocalDataSource",
        "com.cynovio.holmes.service.intent.MessagePollService",
        "com.cynovio.holmes.domain.usecase.task.load.LoadTaskUseCase").forEach { name ->
        Class.forName(name).declaredFields.filter { java.lang.reflect.Modifier.isStatic(it.modifiers) && !java.lang.reflect.Modifier.isFinal(it.modifiers) && !it.type.isPrimitive }
            .forEach { it.isAccessible = true; it.set(null, null) }
    }
    // JobIntentService keeps each service's work enqueuer (holding the old Application's JobScheduler) in a final map.
    (android.support.v4.app.JobIntentService::class.java.getDeclaredField("sClassWorkEnqueuer").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    // TaskDownloadService's trigger time gets the same reset as TaskUploadService's below.
    com.cynovio.holmes.service.intent.TaskDownloadService.lastSyncTimeTrigger = 0L
    com.cynovio.holmes.service.intent.TaskUploadService.lastSyncTimeTrigger = 0L // its throttle reads a clock that each test restarts
    // FileProvider keeps the roots it found (an earlier test's data dir) in a static cache.
    (android.support.v4.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    // The cookie jar's in-memory cache (keyed by host:port) would hand a new stand-in that got an old port the old session.
    (com.cynovio.holmes.api.request.PersistentCookieJar::class.java.getDeclaredField("cookieCache").apply { isAccessible = true }
        .get(com.cynovio.holmes.api.request.PersistentCookieJar.getInstance()) as MutableMap<*, *>).clear()
}

/** Signs ana.reyes in (the app's login use case) and downloads the configuration; [deltaSync] picks the v2 use cases. */
fun signIn(server: TenantApiServer, deltaSync: Boolean = false): SessionValuesDataSource {
    // Starts from a cleared process, so no session from an earlier test remains before the new
    // values are written.
    freshProcess()
    val session = SessionLocalDataSource.getInstance(RuntimeEnvironment.getApplication())
    session.baseUrl = server.baseUrl
    session.tenantKey = server.tenantKey
    // Logs in through the real login use case with the server's tenant key. The returned user
    // supplies agentId and tenantId below.
    val user = run(InjectionCore.provideLoginUseCase(), UseCaseRequest(LoginModel("ana.reyes", "Field#2024", server.tenantKey))).getOrThrow()!!.user!!
    session.agentId = user.id
    session.tenantId = user.tenantId
    session.isLoggedIn = true
    com.cynovio.holmes.service.UserService().saveUser(user) // as the login screen does (roles and grants)
    session.isLoggedInOnline = true
    session.isAppOnFocus = true
    // 0 leaves every compatibility flag off, selecting the original use cases; DeltaSync's flag
    // selects the v2 ones.
    session.appCompatFlags = if (deltaSync) AppCompatFlags.DeltaSync.flag else 0
    // Now and then (only after many tests in one JVM) a required download fails; the user's Retry runs it again.
    run(InjectionCore.provideConfigDownloadUseCase(RuntimeEnvironment.getApplication()))
        .recoverCatching { run(InjectionCore.provideConfigDownloadUseCase(RuntimeEnvironment.getApplication())).getOrThrow() }.getOrThrow()
    // Returned so tests can set more session values, such as taskScreenId or the last credentials.
    return session
}
