/*
 * Starts registration through the repository with the form values, clearing loading and then
 * passing the returned OTP challenge to onStarted, or storing the failure message in error.
 */
package com.dallevio.app.ui.auth

import androidx.compose.runtime.MutableState
import com.dallevio.app.core.model.OtpChallenge
import com.dallevio.app.data.repository.AuthFlowRepository

suspend fun startRegistration(
    repository: AuthFlowRepository,
    mobile: MutableState<String>,
    accountType: MutableState<String>,
    password: MutableState<String>,
    confirmPassword: MutableState<String>,
    onStarted: (OtpChallenge) -> Unit,
    loading: MutableState<Boolean>,
    error: MutableState<String?>
) {
    // Only mobile is trimmed; the passwords go unchanged, so spaces in them count.
    val result = repository.startRegistration(mobile.value.trim(), accountType.value, password.value, confirmPassword.value)
    result.onSuccess {
        loading.value = false
        onStarted(it)
    }.onFailure {
        error.value = it.message
        loading.value = false
    }
}
