/*
 * Function object for saving the business profile: each invocation hands its captured state,
 * client and token straight to saveProfile.
 */
package com.dallevio.app.ui.business

import androidx.compose.runtime.MutableState

import com.dallevio.app.data.remote.MyShopApiClient

import kotlinx.coroutines.CoroutineScope

internal class SaveProfileAction(
    private val languageBangla: Boolean,
    private val scope: CoroutineScope,
    private val name: MutableState<String>,
    private val address: MutableState<String>,
    private val error: MutableState<String>,
    private val saving: MutableState<Boolean>,
    private val success: MutableState<String>,
    private val client: MyShopApiClient,
    private val token: String,
) : () -> Unit {
    override fun invoke() {
        // Arguments are positional, so their order must match saveProfile's parameter list;
        // swapped MutableState arguments of the same type would still compile.
        saveProfile(languageBangla, scope, name, address, error, saving, success, client, token)
    }
}
