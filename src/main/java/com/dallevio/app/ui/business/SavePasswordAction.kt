/*
 * Packages everything needed for a password change into a no-argument function object, so a click
 * handler can hold one instance and each invocation forwards it all to savePassword.
 */
package com.dallevio.app.ui.business

import androidx.compose.runtime.MutableState

import com.dallevio.app.data.remote.MyShopApiClient

import kotlinx.coroutines.CoroutineScope

internal class SavePasswordAction(
    private val languageBangla: Boolean,
    private val scope: CoroutineScope,
    private val currentPassword: MutableState<String>,
    private val newPassword: MutableState<String>,
    private val newPasswordConfirmation: MutableState<String>,
    private val error: MutableState<String>,
    private val passwordSaving: MutableState<Boolean>,
    private val success: MutableState<String>,
    private val client: MyShopApiClient,
    private val token: String,
) : () -> Unit {
    /**
     * The MutableState holders are passed as references, not read here, so savePassword sees the
     * field values at the moment of the click rather than at construction.
     */
    override fun invoke() {
        savePassword(
            languageBangla = languageBangla,
            scope = scope,
            currentPassword = currentPassword,
            newPassword = newPassword,
            newPasswordConfirmation = newPasswordConfirmation,
            error = error,
            passwordSaving = passwordSaving,
            success = success,
            client = client,
            token = token,
        )
    }
}
