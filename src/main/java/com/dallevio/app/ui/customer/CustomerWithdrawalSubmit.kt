/*
 * Posts a commission withdrawal request on the IO dispatcher, then writes the outcome into the
 * caller's Compose states. A 2xx reply sets the success message, clears the amount and account
 * fields, and reloads the balance figures through loadWithdrawal. A non-2xx reply or a failed call
 * sets the error message instead.
 */
package com.dallevio.app.ui.customer

import androidx.compose.runtime.MutableState

import com.dallevio.app.data.remote.MyShopApiClient

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

internal suspend fun submitWithdrawal(
    client: MyShopApiClient,
    token: String,
    body: JSONObject,
    languageBangla: Boolean,
    success: MutableState<String>,
    amount: MutableState<String>,
    account: MutableState<String>,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    available: MutableState<Double>,
    pendingHolding: MutableState<Double>,
    totalPaid: MutableState<Double>,
    minimum: MutableState<Double>,
    fee: MutableState<Double>,
    submitting: MutableState<Boolean>,
) {
    val fallbackMessage = "Could not submit withdrawal request."
    withContext(Dispatchers.IO) {
        client.post(token, "/api/v1/customer/commission/withdraw", body)
    }.onSuccess { response ->
        if (response.statusCode !in 200..299) {
            error.value = responseMessage(response, fallbackMessage)
            return@onSuccess
        }
        success.value = responseMessage(
            response,
            customerText(languageBangla, "Withdrawal request পাঠানো হয়েছে।", "Withdrawal request submitted."),
        )
        amount.value = ""
        account.value = ""
        loadWithdrawal(loading, client, token, error, available, pendingHolding, totalPaid, minimum, fee)
    }.onFailure { throwable ->
        error.value = throwable.message ?: fallbackMessage
    }
    // This runs after a success, a rejection or a failed call alike, so the submit flag is cleared
    // in each of those cases.
    submitting.value = false
}
