/*
 * Runs the login callback with the current form values, then publishes the outcome through shared
 * Compose state.
 */
package com.dallevio.app.ui.auth

import androidx.compose.runtime.MutableState

suspend fun submitLogin(
    onLogin: suspend (String, String, String, Boolean) -> Result<String>,
    cleanMobile: String,
    loginFailedText: String,
    accountType: MutableState<String>,
    password: MutableState<String>,
    rememberMe: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    success: MutableState<String?>,
    error: MutableState<String>
) {
    val result = onLogin(cleanMobile, accountType.value, password.value, rememberMe.value)
    loading.value = false
    // Failures without a message show loginFailedText, and earlier success or error values are not
    // cleared here.
    result.onSuccess { success.value = it }.onFailure { error.value = it.message ?: loginFailedText }
}
