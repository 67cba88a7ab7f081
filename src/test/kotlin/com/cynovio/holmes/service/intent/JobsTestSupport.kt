/*
 * Gives the service tests short local names for the domain test helpers. until keeps a 15-second
 * default timeout unless given another, and runUseCase and signIn only add their return types.
 * installPlayServices registers the Play services package with the shadow package manager.
 */
package com.cynovio.holmes.service.intent

import android.content.pm.PackageInfo
import backend.TenantApiServer
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.domain.run

/** The jobs' tests use the domain tests' support under these names. */
fun until(timeoutMs: Long = 15000, done: () -> Boolean) = com.cynovio.holmes.domain.until(timeoutMs, done)

/**
 * runUseCase returns the response's value or throws its failure, so a failed use case fails the
 * calling test.
 */
fun <Q : UseCaseRequest<*>, T> runUseCase(useCase: UseCase<Q, UseCaseResponse<T>>, request: Q): T? =
    run(useCase, request).getOrThrow()

/** A device with Google Play services, whose version the device events carry. */
fun installPlayServices() = shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.gms" })

/**
 * signIn returns the session values so callers can switch flags such as messaging on.
 */
fun signIn(server: TenantApiServer): SessionValuesDataSource = com.cynovio.holmes.domain.signIn(server)
