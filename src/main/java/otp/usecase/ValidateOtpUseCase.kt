/*
 * Sends an OTP validation request to the license service and, on success, stores the tenant and
 * credential details it returns in the two session sources before forwarding the result to
 * useCaseCallback. Failures are logged and forwarded unchanged, and no session values are touched.
 */
package otp.usecase

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.data.source.ireport.SessionValuesDataSource as IReportSessionValuesDataSource
import com.cynovio.holmes.util.NetworkUtil
import com.cynovio.mpower.data.api.model.OTPValidationRequest
import com.cynovio.mpower.data.api.model.ireport.AuthTenantModel
import com.cynovio.mpower.data.api.web.LicenseService

class ValidateOtpUseCase(
    private val sessionValuesDataSource: SessionValuesDataSource,
    private val ireportSessionValuesDataSource: IReportSessionValuesDataSource,
    private val licenseService: LicenseService) :
    UseCase<UseCaseRequest<OTPValidationRequest>, UseCaseResponse<AuthTenantModel>>() {

    companion object {
        val TAG = ValidateOtpUseCase::class.java.simpleName
    }

    override fun executeUseCase(requestValues: UseCaseRequest<OTPValidationRequest>) {

        licenseService.validateIReportOTP(requestValues.requestValue, object: LoadDataCallback<AuthTenantModel> {
            override fun onSuccess(authTenant: AuthTenantModel?) {

                Logger.i(TAG, "OTP successfully validated.")

                authTenant?.apply {
                    // The URL is cleaned through NetworkUtil first; baseUrl is overwritten only
                    // when both the URL and the cleaned result are non-null, and tenantKey
                    // likewise only when present.
                    tenantUrl?.let { NetworkUtil.cleanBaseUrl(it) }?.let { sessionValuesDataSource.baseUrl = it }
                    tenantKey?.apply { sessionValuesDataSource.tenantKey = this }
                }

                // Unlike the fields above, these run even when authTenant is null, storing a null
                // username and password.
                ireportSessionValuesDataSource.setUserName(authTenant?.username)
                ireportSessionValuesDataSource.setPassword(authTenant?.password)

                useCaseCallback?.onSuccess(UseCaseResponse(authTenant))
            }

            override fun onFailure(e: Exception) {
                Logger.e(TAG, "OTP validation failed.")
                useCaseCallback?.onFailure(e)
            }
        })
    }
}
