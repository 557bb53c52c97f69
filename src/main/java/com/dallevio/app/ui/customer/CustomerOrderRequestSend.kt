/*
 * Sends an order request through customerOrderRequestCall and writes the outcome into Compose
 * state holders. A 2xx reply sets a localized success message, with the server's order_id when
 * present, and clears the order details and receive time. Any other status, or a failed call, sets
 * a localized error message instead. The submitting flag is cleared in both the success and the
 * failure path.
 */
package com.dallevio.app.ui.customer

import androidx.compose.runtime.MutableState
import com.dallevio.app.data.remote.MyShopApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun sendCustomerOrderRequest(
    apiClient: MyShopApiClient,
    token: String,
    body: JSONObject,
    selectedShopId: MutableState<String>,
    isSubmittingOrderRequest: MutableState<Boolean>,
    languageBangla: Boolean,
    orderRequestSuccess: MutableState<String>,
    orderDetails: MutableState<String>,
    orderReceiveTime: MutableState<String>,
    orderRequestError: MutableState<String>,
) {
    // Only the network call runs on Dispatchers.IO; the state writes happen after withContext
    // returns, on the caller's context.
    withContext(Dispatchers.IO) { customerOrderRequestCall(apiClient, token, body, selectedShopId) }
        .onSuccess { response ->
            isSubmittingOrderRequest.value = false
            // A non-2xx reply such as 404 still arrives through onSuccess and is handled as an
            // error here.
            if (response.statusCode in 200..299) {
                // A missing body, data object or order_id all become an empty string, which
                // selects the message without an ID.
                val id = response.json()?.optJSONObject("data")?.optString("order_id").orEmpty()
                orderRequestSuccess.value = if (id.isNotBlank()) {
                    localizedText(
                        languageBangla,
                        "রিকোয়েস্ট পাঠানো হয়েছে। ID: $id",
                        "Order request sent. ID: $id",
                    )
                } else {
                    localizedText(
                        languageBangla,
                        "রিকোয়েস্ট সফলভাবে পাঠানো হয়েছে।",
                        "Order request sent successfully.",
                    )
                }
                // These fields are cleared only after a success, so the user's input is kept when
                // sending fails.
                orderDetails.value = ""
                orderReceiveTime.value = ""
            } else {
                // The server's message is shown when it is non-blank; otherwise the generic
                // localized text is used.
                val msg = response.json()?.optString("message")?.takeIf { it.isNotBlank() }
                    ?: localizedText(
                        languageBangla,
                        "রিকোয়েস্ট পাঠানো যায়নি।",
                        "Could not send request.",
                    )
                orderRequestError.value = msg
            }
        }
        .onFailure { error ->
            isSubmittingOrderRequest.value = false
            // For a failed call, the exception message is shown as is, and the localized text is
            // used only when that message is null.
            orderRequestError.value = error.message
                ?: localizedText(
                    languageBangla,
                    "রিকোয়েস্ট পাঠানো যায়নি।",
                    "Could not send request.",
                )
        }
}
