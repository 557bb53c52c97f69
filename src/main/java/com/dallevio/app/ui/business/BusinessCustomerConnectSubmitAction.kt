/*
 * Wraps a call to businessCustomerConnectSubmit in an object of type () -> Unit, so the connect
 * submit can be handed to anything that expects a no-argument callback; each invoke forwards every
 * constructor value unchanged.
 */
package com.dallevio.app.ui.business

import com.dallevio.app.data.remote.MyShopApiClient

class BusinessCustomerConnectSubmitAction(
    private val languageBangla: Boolean,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val tokenValue: androidx.compose.runtime.MutableState<String>,
    private val error: androidx.compose.runtime.MutableState<String?>,
    private val submitting: androidx.compose.runtime.MutableState<Boolean>,
    private val client: MyShopApiClient,
    private val token: String,
    private val shopId: String,
    private val onConnected: () -> Unit
) : () -> Unit {
    /**
     * The MutableState holders, not their contents, are passed on, so the callee sees the values
     * they hold at the moment of each invoke.
     */
    override fun invoke() {
        businessCustomerConnectSubmit(
            languageBangla = languageBangla,
            scope = scope,
            tokenValue = tokenValue,
            error = error,
            submitting = submitting,
            client = client,
            token = token,
            shopId = shopId,
            onConnected = onConnected
        )
    }
}
