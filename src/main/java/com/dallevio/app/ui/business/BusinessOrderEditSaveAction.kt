/*
 * Wraps an order-edit save as a no-argument callback; the constructor captures every input and
 * each invoke forwards them unchanged to saveOrderEdit.
 */
package com.dallevio.app.ui.business

import androidx.compose.runtime.MutableState

import com.dallevio.app.data.remote.MyShopApiClient

import kotlinx.coroutines.CoroutineScope

internal class BusinessOrderEditSaveAction(
    private val languageBangla: Boolean,
    private val scope: CoroutineScope,
    private val value: MutableState<String>,
    private val error: MutableState<String>,
    private val saving: MutableState<Boolean>,
    private val client: MyShopApiClient,
    private val token: String,
    private val shopId: String,
    private val orderId: Int,
    private val onSaved: (String) -> Unit,
    private val backDestination: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // The MutableState holders are passed by reference, so the current text and flags are read
        // when invoked.
        saveOrderEdit(languageBangla, scope, value, error, saving, client, token, shopId, orderId, onSaved, backDestination)
    }
}
