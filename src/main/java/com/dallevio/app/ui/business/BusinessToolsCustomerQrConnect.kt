/*
 * Connects a scanned customer token to a shop and turns the outcome into UI state. The token is
 * sent through BusinessToolsConnectCustomerResult. A 2xx reply sets a success message in
 * scanResult and clears error. A non-2xx reply or a failed Result is routed by customerQrOnly:
 * into scanResult when true, otherwise into error with scanResult cleared.
 */
package com.dallevio.app.ui.business

import androidx.compose.runtime.MutableState
import com.dallevio.app.data.remote.MyShopApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class BusinessToolsCustomerQrConnect(private val customerToken: String, private val client: MyShopApiClient, private val token: String, private val shopId: String, private val languageBangla: Boolean, private val customerQrOnly: Boolean, private val scanResult: MutableState<String?>, private val error: MutableState<String?>, private val customerQrConnectPending: MutableState<Boolean>) {
    
    suspend operator fun invoke() {
        val payload = JSONObject().put("customer_token", customerToken)
        // The request runs on Dispatchers.IO, and the caller resumes with the Result once it
        // finishes.
        val result = withContext(Dispatchers.IO) {
            BusinessToolsConnectCustomerResult(client, token, shopId, payload)()
        }
        result.onSuccess { response ->
            if (response.statusCode in 200..299) {
                // An unparsable body yields null here, so the message falls back to the default
                // text instead of throwing.
                val root = runCatching { response.json() }.getOrNull()
                // The body may wrap its fields in a "data" object.
                val data = root?.objectOrNull("data") ?: root
                val customer = data?.objectOrNull("customer")
                val customerName = customer?.optString("name")?.trim().orEmpty()
                val apiMessage = data?.optString("message")?.trim().orEmpty()
                val connectionStatus = data?.optString("connection_status")?.trim().orEmpty()
                // Message priority is customer name, then the API message, then connection_status,
                // then a default; for example, a blank name with message "Linked" shows "Linked".
                val message = if (customerName.isNotBlank()) {
                    text(languageBangla, "Customer connected: $customerName", "Customer connected: $customerName")
                } else {
                    apiMessage.ifBlank {
                        connectionStatus.ifBlank {
                            text(languageBangla, "Customer connected to this Shop successfully.", "Customer connected to this Shop successfully.")
                        }
                    }
                }
                scanResult.value = message
                error.value = null
                // Pending is set true only on success in QR-only mode, and nothing here sets it
                // back to false.
                if (customerQrOnly) {
                    customerQrConnectPending.value = true
                }
            } else {
                val apiError = responseError(response)
                if (customerQrOnly) {
                    scanResult.value = apiError
                } else {
                    scanResult.value = null
                    error.value = apiError
                }
            }
        }
        result.onFailure { failureError ->
            val failureMessage = failureError.message
                ?: text(languageBangla, "Could not verify the Customer QR.", "Could not verify the Customer QR.")
            if (customerQrOnly) {
                scanResult.value = failureMessage
            } else {
                scanResult.value = null
                error.value = failureMessage
            }
        }
    }
}
