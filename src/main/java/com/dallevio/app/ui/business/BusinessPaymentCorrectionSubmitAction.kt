/*
 * Wraps a payment correction submission as a no-argument callback: the constructor captures its
 * arguments once, and each invoke passes them in declaration order to submitPaymentCorrection.
 */
package com.dallevio.app.ui.business

import androidx.compose.runtime.MutableState

import com.dallevio.app.data.remote.MyShopApiClient

import kotlinx.coroutines.CoroutineScope

internal class BusinessPaymentCorrectionSubmitAction(
    private val languageBangla: Boolean,
    private val scope: CoroutineScope,
    private val correctedAmount: MutableState<String>,
    private val canCorrect: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val reason: MutableState<String>,
    private val working: MutableState<Boolean>,
    private val client: MyShopApiClient,
    private val token: String,
    private val shopId: String,
    private val paymentId: Int,
    private val onCompleted: () -> Unit
) : () -> Unit {
    override fun invoke() {
        // token, shopId and paymentId stay as captured, while the amount, reason and flags are
        // state holders read at call time.
        submitPaymentCorrection(languageBangla, scope, correctedAmount, canCorrect, error, reason, working, client, token, shopId, paymentId, onCompleted)
    }
}
