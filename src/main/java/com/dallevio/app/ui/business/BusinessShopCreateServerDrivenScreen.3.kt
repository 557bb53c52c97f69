package com.dallevio.app.ui.business

import androidx.compose.runtime.MutableState
import com.dallevio.app.data.remote.MyShopApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private fun loadPaymentContract(
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    apiClient: MyShopApiClient,
    accessToken: String,
    paymentShopName: MutableState<String>,
    paymentPlanName: MutableState<String>,
    billingOptions: MutableState<List<ShopBillingOption>>,
    paymentMethods: MutableState<List<ShopPaymentMethod>>,
    requestedBillingCode: MutableState<String>,
    selectedBillingCode: MutableState<String?>,
    selectedPaymentMethod: MutableState<String?>,
    shopCreateRequestId: String
) {
    isLoading.value = true
    // Clears the previous error so it does not stay visible during the reload.
    errorMessage.value = null
    scope.launch {
        // Only the request runs on IO. The state writes below run on the scope's dispatcher.
        val result = withContext(Dispatchers.IO) {
            apiClient.getAuthenticated(
                endpoint = "shops/create-requests/$shopCreateRequestId/payment-contract/",
                accessToken = accessToken
            )
        }
        result.onSuccess { response ->
            if (response.statusCode in 200..299) {
                // runCatching turns a missing "data" or "request" object into an error message.
                // Fields assigned before the failure keep their new values.
                runCatching {
                    val root = response.json()
                    val data = root?.optJSONObject("data") ?: error("Missing payment data")
                    val request = data.optJSONObject("request") ?: error("Missing payment request")
                    paymentShopName.value = request.optString("shop_name")
                    // Plan label falls back from plan_name to name to plan_code.
                    paymentPlanName.value = request.optJSONObject("plan")
                        ?.optString("plan_name")
                        ?.takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) }
                        ?: request.optJSONObject("plan")
                            ?.optString("name")
                            ?.takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) }
                        ?: request.optJSONObject("plan")
                            ?.optString("plan_code")
                            ?.takeIf { it.isNotBlank() }
                            .orEmpty()
                    billingOptions.value = parseBillingOptions(data.optJSONArray("billing_options"))
                    paymentMethods.value = parsePaymentMethods(data.optJSONArray("payment_methods"))
                    // Keeps the requested billing code if it is offered, else takes the first
                    // option, else null. Requesting "yearly" when only "monthly" is offered
                    // selects "monthly".
                    val preferredBilling = billingOptions.value.firstOrNull { it.code == requestedBillingCode.value }
                    selectedBillingCode.value = preferredBilling?.code
                        ?: billingOptions.value.firstOrNull()?.code
                    // Defaults to the first payment method, or null when none is returned.
                    selectedPaymentMethod.value = paymentMethods.value.firstOrNull()?.code
                }.onFailure { throwable ->
                    errorMessage.value = throwable.message ?: "Could not load payment details."
                }
            } else {
                errorMessage.value = shopCreateResponseError(response)
            }
        }.onFailure { throwable ->
            errorMessage.value = throwable.message ?: "Could not load payment details."
        }
        // Runs after success and failure alike, because request and parse errors come back as
        // Result values instead of being thrown.
        isLoading.value = false
    }
}
