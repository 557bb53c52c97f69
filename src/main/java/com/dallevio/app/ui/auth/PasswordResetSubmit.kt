/*
 * Submits the new password and its confirmation together with the reset token. Success calls
 * onDone, and failure shows the error message and clears isLoading.
 */
package com.dallevio.app.ui.auth

import androidx.compose.runtime.MutableState

import com.dallevio.app.data.repository.AuthFlowRepository

internal suspend fun submitPasswordReset(
    repository: AuthFlowRepository,
    resetToken: String,
    password: MutableState<String>,
    confirmPassword: MutableState<String>,
    onDone: () -> Unit,
    error: MutableState<String?>,
    isLoading: MutableState<Boolean>
) {
    // Both password fields are sent untrimmed, and this function does not compare them.
    repository.resetPassword(
        resetToken = resetToken,
        newPassword = password.value,
        confirmPassword = confirmPassword.value
    ).onSuccess {
        onDone()
    }.onFailure {
        error.value = it.message
        isLoading.value = false
    }
}
