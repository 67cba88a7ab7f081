/*
 * Assembles the services, data sources and use cases for registration, one-time-password requests
 * and validation, logout and flag resets, pulling shared parts from InjectionCore and from
 * getInstance singletons. Every call to a provide function builds its object graph again, and most
 * of them reach the session values through provideSessionValuesDataSource. Several functions check
 * their dependencies for null and, when one is missing, return an anonymous use case whose execute
 * step only passes an Exception to its callback. Callers run the returned use cases through the
 * handler from provideUseCaseHandler.
 */
package com.cynovio.mpower.util

import android.content.Context

import com.cynovio.holmes.commons.data.source.remote.RetrofitRequestManager
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseHandler
import com.cynovio.holmes.commons.usecase.UseCaseNoPayload
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.dao.ormlite.OrmLiteDaoFactory
import com.cynovio.holmes.dao.ormlite.auth.AuthOrmLiteDaoFactory
import com.cynovio.holmes.data.source.PasswordPolicyDataSource
import com.cynovio.holmes.data.source.PasswordPolicyRepository
import com.cynovio.holmes.data.source.RemoteConfigDataSource
import com.cynovio.holmes.data.source.RemoteConfigRepository
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.data.source.ireport.SessionValuesDataSource as iReportSessionValuesDataSource
import com.cynovio.holmes.data.source.local.PasswordPolicyLocalDataSource
import com.cynovio.holmes.data.source.local.ireport.SessionLocalDataSource
import com.cynovio.holmes.data.source.remote.FirebaseRemoteConfigDataSource
import com.cynovio.holmes.data.source.remote.PasswordPolicyRemoteDataSource
import com.cynovio.holmes.domain.usecase.auth.LogoutUseCase
import com.cynovio.holmes.domain.usecase.startup.CheckRegistrationUseCase
import com.cynovio.holmes.domain.usecase.startup.ResetFlagsUseCase
import com.cynovio.holmes.presentation.LocationAwareApplication
import com.cynovio.holmes.presentation.LogoutEvent
import com.cynovio.holmes.util.InjectionCore
import com.cynovio.mpower.R
import com.cynovio.mpower.data.api.model.OTPRequest
import com.cynovio.mpower.data.api.model.OTPRequestResponse
import com.cynovio.mpower.data.api.model.OTPValidationRequest
import com.cynovio.mpower.data.api.model.ireport.AuthTenantModel
import com.cynovio.mpower.data.api.web.AuthenticatePHLicenseService
import com.cynovio.mpower.data.api.web.LicenseService
import com.cynovio.mpower.domain.usecase.RegistrationCheckUseCase
import com.cynovio.mpower.domain.usecase.RequestOTPUseCase
import com.cynovio.mpower.domain.usecase.ValidateOTPUseCase

import otp.usecase.RequestOtpUseCase
import otp.usecase.ValidateOtpUseCase

object Injection {

    private fun providePasswordPolicyDataSource() : PasswordPolicyDataSource {
        return PasswordPolicyRepository.getInstance(
                PasswordPolicyLocalDataSource(),
                PasswordPolicyRemoteDataSource(InjectionCore.provideWebService()))
    }

    /**
     * Each call creates a new RetrofitRequestManager and a new remote config repository and hands
     * them to getInstance, together with the callback executor from InjectionCore and the session
     * values.
     */
    fun provideAuthService() : LicenseService {
        return AuthenticatePHLicenseService.getInstance(
                InjectionCore.provideCallbackExecutor(),
                RetrofitRequestManager(),
                provideRemoteConfigDataSource(),
                provideSessionValuesDataSource()
                )
    }

    /**
     * When the session values are present this returns CheckRegistrationUseCase over them. The
     * fallback branch never throws; it reports its failure only through the callback.
     */
    fun provideCheckRegistrationUseCase(): UseCaseNoPayload<UseCaseRequest<*>, UseCaseResponse<Void>> {

        val sessionPreferences = provideSessionValuesDataSource()

        return if (sessionPreferences != null) {
            CheckRegistrationUseCase(sessionPreferences)
        } else {
            object : UseCaseNoPayload<UseCaseRequest<*>, UseCaseResponse<Void>>() {
                override fun executeUseCase() {
                    // With no callback set, the failure is dropped silently and the caller gets no
                    // signal.
                    useCaseCallback?.let {
                        it.onFailure(Exception("CheckRegistrationUseCase creation failed, one of the dependencies is missing"))
                    }
                }
            }
        }
    }

    fun provideIReportSessionValues() : iReportSessionValuesDataSource {
        return SessionLocalDataSource.getInstance()
    }

    /**
     * A logout that can't be assembled does not throw here; it fails only when it is executed.
     * Note that the task status source is built from LocationAwareApplication.getContext(), not
     * from the context passed in.
     */
    fun provideLogoutUseCase(context: Context): UseCase<UseCaseRequest<LogoutEvent.Trigger>, UseCaseResponse<Void>> {

        val agentId = provideSessionValuesDataSource().agentId
        // The workflow DAO factory is opened per agent, so it is only built when the session holds
        // an agent id. For example, with agentId null, workflowDaoFactory stays null and the
        // failing use case below is returned.
        val workflowDaoFactory = agentId?.let{ OrmLiteDaoFactory.getInstance(context, it) }
        val authDaoFactory = AuthOrmLiteDaoFactory.getInstance(context)
        val taskDataSource = InjectionCore.provideTaskDataSource(context)
        val actionDataSource = InjectionCore.provideTaskActionUpdateDetailDataSource(context)
        val taskStatueDataSource = InjectionCore.provideTaskStatusLogDataSource(LocationAwareApplication.getContext())

        // These four values decide whether the real LogoutUseCase is built. authDaoFactory is not
        // checked.
        return if (workflowDaoFactory != null && taskDataSource != null && actionDataSource != null && taskStatueDataSource != null) {
            LogoutUseCase(workflowDaoFactory, authDaoFactory, taskDataSource, actionDataSource,
                    InjectionCore.provideWebService(), taskStatueDataSource)
        } else {
            object : UseCase<UseCaseRequest<LogoutEvent.Trigger>, UseCaseResponse<Void>>() {

                override fun executeUseCase(requestValues: UseCaseRequest<LogoutEvent.Trigger>) {
                    useCaseCallback?.let {
                        it.onFailure(Exception("LogoutUseCase creation failed, one of the dependencies is missing"))
                    }
                }

            }
        }
    }

    /**
     * Unlike the null-checked providers, this builds the use case directly, with no failing
     * fallback.
     */
    fun provideRegistrationCheckUseCase(): RegistrationCheckUseCase {
        return RegistrationCheckUseCase(provideAuthService(), provideSessionValuesDataSource())
    }

    /**
     * A new Firebase-backed source seeded with the app's remote config defaults XML is wrapped in
     * a new repository on every call.
     */
    fun provideRemoteConfigDataSource() : RemoteConfigDataSource {
        val remoteConfigDataSource = FirebaseRemoteConfigDataSource(R.xml.remote_config_defaults)
        return RemoteConfigRepository(remoteConfigDataSource)
    }

    /**
     * Builds RequestOtpUseCase from the otp.usecase package, not the app's own RequestOTPUseCase.
     * It takes its arguments in the order service, session values, iReport session values.
     */
    fun provideRequestIReportOTP() : UseCase<UseCaseRequest<OTPRequest>, UseCaseResponse<OTPRequestResponse>> {
        val service = provideAuthService()
        val iReportSessionValues = provideIReportSessionValues()
        val sessionValues = provideSessionValuesDataSource()

        return if (service != null && iReportSessionValues != null && sessionValues != null) {
            RequestOtpUseCase(service, sessionValues, iReportSessionValues)
        } else {
            object : UseCase<UseCaseRequest<OTPRequest>, UseCaseResponse<OTPRequestResponse>>() {
                override fun executeUseCase(requestValues: UseCaseRequest<OTPRequest>) {
                    useCaseCallback?.let{
                        it.onFailure(Exception("RequestIReportOtpUseCase creation failed, one of the dependencies is missing"))
                    }
                }
            }
        }
    }

    /**
     * Shares the auth service and the session values with provideValidateOTPUseCase. It is
     * returned without any null check.
     */
    fun provideRequestOTPUseCase(): RequestOTPUseCase {

        val service = provideAuthService()
        val sessionValues = provideSessionValuesDataSource()

        return RequestOTPUseCase(service, sessionValues)
    }

    /**
     * Mirrors provideCheckRegistrationUseCase: ResetFlagsUseCase over the session values, or a use
     * case whose execute step only reports failure.
     */
    fun provideResetFlagsUseCase(): UseCaseNoPayload<UseCaseRequest<*>, UseCaseResponse<Void>> {
        val sessionPreferences = provideSessionValuesDataSource()
        return if (sessionPreferences != null) {
            ResetFlagsUseCase(sessionPreferences)
        } else {
            return object : UseCaseNoPayload<UseCaseRequest<*>, UseCaseResponse<Void>>() {
                override fun executeUseCase() {
                    useCaseCallback?.let {
                        it.onFailure(Exception("ResetFlagsUseCase creation failed, one of the dependencies is missing"))
                    }
                }
            }
        }
    }

    /**
     * Every use case and service in this object that needs session values gets them through this
     * function, so changing the source here changes all of them.
     */
    fun provideSessionValuesDataSource() : SessionValuesDataSource {
        return com.cynovio.holmes.data.source.local.SessionLocalDataSource.getInstance(null)
    }

    fun provideUseCaseHandler() : UseCaseHandler {
        return UseCaseHandler.getInstance()
    }

    /**
     * ValidateOtpUseCase takes session values first and the service last, the reverse of
     * RequestOtpUseCase. Keep that order when editing the call below.
     */
    fun provideValidateIReportOTPUseCase() : UseCase<UseCaseRequest<OTPValidationRequest>, UseCaseResponse<AuthTenantModel>> {
        val sessionValues = provideSessionValuesDataSource()
        val iSessionValues = provideIReportSessionValues()
        val service = provideAuthService()

        return if (sessionValues != null && iSessionValues  != null && service != null) {
            ValidateOtpUseCase(sessionValues, iSessionValues, service)
        } else {
            object : UseCase<UseCaseRequest<OTPValidationRequest>, UseCaseResponse<AuthTenantModel>>() {
                override fun executeUseCase(requestValues: UseCaseRequest<OTPValidationRequest>) {
                    useCaseCallback?.let {
                        it.onFailure(Exception("ValidateIReportOTPUseCase creation failed, one of the dependencies is missing"))
                    }
                }
            }
        }
    }

    /**
     * Built from the same auth service and session values as provideRequestOTPUseCase, with no
     * fallback when a dependency is missing.
     */
    fun provideValidateOTPUseCase(): ValidateOTPUseCase {

        val service = provideAuthService()
        val sessionValues = provideSessionValuesDataSource()

        return ValidateOTPUseCase(service, sessionValues)
    }
}
