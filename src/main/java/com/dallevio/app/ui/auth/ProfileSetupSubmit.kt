/*
 * Sends the trimmed name and address to the repository's profile step, then either hands a display
 * name to onCompleted or stores the failure message.
 */
package com.dallevio.app.ui.auth

import androidx.compose.runtime.MutableState
import com.dallevio.app.data.repository.AuthFlowRepository

suspend fun submitProfileSetup(
    repository: AuthFlowRepository,
    token: String,
    name: MutableState<String>,
    address: MutableState<String>,
    onCompleted: (String) -> Unit,
    loading: MutableState<Boolean>,
    error: MutableState<String?>
) {
    val result = repository.completeProfileSetup(token, name.value.trim(), address.value.trim())
    result.onSuccess {
        loading.value = false
        // Fall back to the entered name when the server returns none
        onCompleted(it ?: name.value.trim())
    }.onFailure {
        // Error may be set to null when the exception carries no message.
        error.value = it.message
        loading.value = false
    }
}
