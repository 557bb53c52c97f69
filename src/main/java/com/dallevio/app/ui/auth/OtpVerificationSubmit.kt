/*
 * Verifies the entered OTP against the current challenge. Registration success passes an
 * AuthSession to onRegistrationVerified, and password-reset success passes a String to
 * onPasswordResetVerified.
 */
package com.dallevio.app.ui.auth

import androidx.compose.runtime.MutableState

import com.dallevio.app.core.model.AuthSession
import com.dallevio.app.core.model.OtpChallenge
import com.dallevio.app.data.repository.AuthFlowRepository

internal suspend fun submitOtpVerification(
    isPasswordReset: Boolean,
    repository: AuthFlowRepository,
    onPasswordResetVerified: (String) -> Unit,
    onRegistrationVerified: (AuthSession) -> Unit,
    challenge: MutableState<OtpChallenge>,
    otp: MutableState<String>,
    error: MutableState<String?>,
    isLoading: MutableState<Boolean>
) {
    // Registration is handled first and returns early, so the reset call below runs only when
    // isPasswordReset is true.
    if (!isPasswordReset) {
        repository.verifyRegistrationOtp(
            accountType = challenge.value.accountType,
            verificationToken = challenge.value.verificationToken,
            otpCode = otp.value
        ).onSuccess(onRegistrationVerified)
            .onFailure {
                // In both branches a failure shows the message and clears isLoading, while success
                // leaves isLoading unchanged.
                error.value = it.message
                isLoading.value = false
            }
        return
    }
    repository.verifyPasswordResetOtp(
        verificationToken = challenge.value.verificationToken,
        otpCode = otp.value,
        accountType = challenge.value.accountType
    ).onSuccess(onPasswordResetVerified)
        .onFailure {
            error.value = it.message
            isLoading.value = false
        }
}
