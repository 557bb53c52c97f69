/*
 * Builds the shop-form submit callback, which takes the JSON payload at call time and forwards it
 * to submit along with the captured scope, client, token, language flag and onCreated. The state
 * holders cover submission status, payment-step data (request id, shop and plan names, billing
 * options, methods and selections) and pending-verification details, and all of them are handed to
 * submit.
 */
package com.dallevio.app.ui.business

import androidx.compose.runtime.MutableState
import com.dallevio.app.data.remote.MyShopApiClient
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Only the payload varies per call; the twenty other arguments are fixed when the action is built,
 * and payload is passed last to match submit's positional order.
 */
internal fun shopSubmitAction(
    scope: CoroutineScope,
    requestedBillingCode: MutableState<String>,
    submitting: MutableState<Boolean>,
    error: MutableState<String?>,
    client: MyShopApiClient,
    token: String,
    languageBangla: Boolean,
    onCreated: (String) -> Unit,
    paymentRequestId: MutableState<String?>,
    paymentLoading: MutableState<Boolean>,
    paymentShopName: MutableState<String>,
    paymentPlanName: MutableState<String>,
    billingOptions: MutableState<List<ShopBillingOption>>,
    paymentMethods: MutableState<List<ShopPaymentMethod>>,
    selectedBillingCode: MutableState<String>,
    selectedPaymentMethod: MutableState<String>,
    verificationPending: MutableState<Boolean>,
    pendingShopName: MutableState<String>,
    pendingRequestId: MutableState<String>,
    pendingPlanName: MutableState<String>,
): (JSONObject) -> Unit = { payload ->
    submit(
        scope,
        requestedBillingCode,
        submitting,
        error,
        client,
        token,
        languageBangla,
        onCreated,
        paymentRequestId,
        paymentLoading,
        paymentShopName,
        paymentPlanName,
        billingOptions,
        paymentMethods,
        selectedBillingCode,
        selectedPaymentMethod,
        verificationPending,
        pendingShopName,
        pendingRequestId,
        pendingPlanName,
        payload,
    )
}
