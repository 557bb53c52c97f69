/*
 * Builds a no-argument callback that hands the captured language flag, scope, state holders,
 * client and token to submitPayment each time it runs.
 */
package com.dallevio.app.ui.business

import androidx.compose.runtime.MutableState
import com.dallevio.app.data.remote.MyShopApiClient
import kotlinx.coroutines.CoroutineScope

/**
 * MutableState holders are captured by reference, so submitPayment sees their values at invocation
 * time rather than when this lambda was built, and argument order must match submitPayment's
 * positional parameters.
 */
internal fun paymentSubmitAction(
    languageBangla: Boolean,
    scope: CoroutineScope,
    paymentRequestId: MutableState<String?>,
    selectedBillingCode: MutableState<String>,
    selectedPaymentMethod: MutableState<String>,
    error: MutableState<String?>,
    paymentReference: MutableState<String>,
    submitting: MutableState<Boolean>,
    client: MyShopApiClient,
    token: String,
    paymentSubmitted: MutableState<Boolean>,
): () -> Unit = {
    submitPayment(
        languageBangla,
        scope,
        paymentRequestId,
        selectedBillingCode,
        selectedPaymentMethod,
        error,
        paymentReference,
        submitting,
        client,
        token,
        paymentSubmitted,
    )
}
