/*
 * Starts a password reset for the mobile number and account type, and passes the returned OTP
 * challenge to onStarted. On failure it shows the error message and clears isLoading.
 */
package com.dallevio.app.ui.auth

import androidx.compose.runtime.MutableState

import com.dallevio.app.core.model.OtpChallenge
import com.dallevio.app.data.repository.AuthFlowRepository

internal suspend fun submitForgotPassword(
    repository: AuthFlowRepository,
    onStarted: (OtpChallenge) -> Unit,
    mobile: MutableState<String>,
    accountType: MutableState<String>,
    error: MutableState<String?>,
    isLoading: MutableState<Boolean>
) {
    // Only surrounding whitespace is trimmed from the mobile number; accountType is passed
    // unchanged.
    repository.startPasswordReset(mobile.value.trim(), accountType.value)
        .onSuccess(onStarted)
        .onFailure {
            error.value = it.message
            isLoading.value = false
        }
}
