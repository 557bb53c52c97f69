/*
 * Requests a fresh OTP for the current challenge, calling the password-reset or registration
 * resend depending on isPasswordReset. On success it resets the shared screen state so the new
 * code can be entered.
 */
package com.dallevio.app.ui.auth

import androidx.compose.runtime.MutableState

import com.dallevio.app.core.model.OtpChallenge
import com.dallevio.app.data.repository.AuthFlowRepository

internal suspend fun submitOtpResend(
    isPasswordReset: Boolean,
    repository: AuthFlowRepository,
    challenge: MutableState<OtpChallenge>,
    otp: MutableState<String>,
    secondsLeft: MutableState<Int>,
    resendSeconds: MutableState<Int>,
    isLoading: MutableState<Boolean>,
    error: MutableState<String?>
) {
    // Both branches reuse the current challenge's token and account type; only the repository call
    // differs.
    val result = if (isPasswordReset) {
        repository.resendPasswordResetOtp(
            verificationToken = challenge.value.verificationToken,
            accountType = challenge.value.accountType
        )
    } else {
        repository.resendRegistrationOtp(
            accountType = challenge.value.accountType,
            verificationToken = challenge.value.verificationToken
        )
    }
    result.onSuccess {
        // Swap in the new challenge and restart both the expiry countdown and the resend cooldown.
        challenge.value = it
        otp.value = ""
        // A negative expiry becomes 0, so -5 gives 0 and the countdown never starts below zero.
        secondsLeft.value = it.expiresInSeconds.coerceAtLeast(0)
        resendSeconds.value = 60
        isLoading.value = false
        error.value = null
    }.onFailure {
        // On failure the old challenge, OTP input and timers are left as they were.
        error.value = it.message
        isLoading.value = false
    }
}
