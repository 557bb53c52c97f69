/*
 * Passes each registration, password-reset and profile-setup request straight to AuthFlowApiClient
 * and returns its Result unchanged. It holds no state between calls. Validation, token handling
 * and error mapping happen in the client or in callers.
 */
package com.dallevio.app.data.repository

import com.dallevio.app.core.model.AuthSession
import com.dallevio.app.core.model.OtpChallenge
import com.dallevio.app.data.remote.AuthFlowApiClient

class AuthFlowRepository(private val apiClient: AuthFlowApiClient) {

    /**
     * Both passwords are forwarded as given; nothing here compares them, so a mismatch must be
     * caught by the client or server.
     */
    suspend fun startRegistration(
        mobile: String,
        accountType: String,
        password: String,
        confirmPassword: String
    ): Result<OtpChallenge> {
        return apiClient.startRegistration(mobile, accountType, password, confirmPassword)
    }

    suspend fun verifyRegistrationOtp(
        accountType: String,
        verificationToken: String,
        otpCode: String
    ): Result<AuthSession> {
        return apiClient.verifyRegistrationOtp(accountType, verificationToken, otpCode)
    }

    suspend fun resendRegistrationOtp(
        accountType: String,
        verificationToken: String
    ): Result<OtpChallenge> {
        return apiClient.resendRegistrationOtp(accountType, verificationToken)
    }

    suspend fun startPasswordReset(
        mobile: String,
        accountType: String
    ): Result<OtpChallenge> {
        return apiClient.startPasswordReset(mobile, accountType)
    }

    /**
     * Unlike the registration methods, this method and resendPasswordResetOtp take accountType
     * last. Every argument is a String, so passing them in registration order still compiles but
     * sends swapped values.
     */
    suspend fun verifyPasswordResetOtp(
        verificationToken: String,
        otpCode: String,
        accountType: String
    ): Result<String> {
        return apiClient.verifyPasswordResetOtp(verificationToken, otpCode, accountType)
    }

    suspend fun resendPasswordResetOtp(
        verificationToken: String,
        accountType: String
    ): Result<OtpChallenge> {
        return apiClient.resendPasswordResetOtp(verificationToken, accountType)
    }

    suspend fun resetPassword(
        resetToken: String,
        newPassword: String,
        confirmPassword: String
    ): Result<Unit> {
        return apiClient.resetPassword(resetToken, newPassword, confirmPassword)
    }

    /**
     * Returns the client's nullable String as is, so callers must handle a successful null.
     */
    suspend fun completeProfileSetup(
        token: String,
        name: String,
        address: String
    ): Result<String?> {
        return apiClient.completeProfileSetup(token, name, address)
    }
}
