/*
 * Renders a card where a customer types order details and an optional receive time and sends them
 * as a JSON payload to the shop through the API client, clearing the fields on success. When order
 * requests are disabled, an extra button above the form asks the shop to resume them. Both buttons
 * follow the same sequence: set a busy flag and clear the previous error, launch a coroutine in
 * the remembered scope, store the result or the exception message, then clear the busy flag. Every
 * label goes through t, so the language choice is re-read on each recomposition.
 */
package com.dallevio.app.ui.customer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.dallevio.app.data.remote.MyShopApiClient
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
private fun CustomerOrderRequestScreen(client: MyShopApiClient, shopId: String, orderRequestsEnabled: Boolean) {
    // The comparison ignores case, so "BN" also selects Bengali; any other language value gives
    // English.
    val isBengali = SessionStore.getLanguage(LocalContext.current).equals("bn", true)

    // Picks the Bengali text when the session language is Bengali, the English text otherwise.
    fun t(bn: String, en: String): String = if (isBengali) bn else en

    // These states are remembered, so they survive recomposition but reset when the card leaves
    // the composition; the two busy flags gate the buttons and the text fields.
    var isSubmitting by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var successMessage by remember { mutableStateOf<String?>(null) }
    var orderDetails by remember { mutableStateOf("") }
    var receiveTime by remember { mutableStateOf("") }
    var isRequestingResume by remember { mutableStateOf(false) }
    // Only ever set from false to true, so after one successful resume request the button stays
    // disabled and shows the already-sent label.
    var resumeRequested by remember { mutableStateOf(false) }
    var resumeError by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    Card(Modifier.fillMaxWidth().padding(16.dp)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The resume section appears only when order requests are disabled; the order form
            // below is drawn in either case.
            if (!orderRequestsEnabled) {
                Button(
                    onClick = {
                        isRequestingResume = true
                        resumeError = null
                        scope.launch {
                            // runCatching catches any exception and turns it into resumeError
                            // through its message; a null message leaves no error text on screen.
                            runCatching { client.requestCustomerOrderResume(shopId) }
                                .onSuccess { resumeRequested = true }
                                .onFailure { resumeError = it.message }
                            // Runs after success and failure alike, re-enabling the button unless
                            // resumeRequested now keeps it disabled.
                            isRequestingResume = false
                        }
                    },
                    enabled = !isRequestingResume && !resumeRequested,
                ) {
                    if (isRequestingResume) {
                        CircularProgressIndicator()
                    } else {
                        Text(
                            if (resumeRequested) {
                                t(
                                    "\u0985\u09a8\u09c1\u09b0\u09cb\u09a7 \u09aa\u09be\u09a0\u09be\u09a8\u09cb \u09b9\u09df\u09c7\u099b\u09c7",
                                    "Request already sent",
                                )
                            } else {
                                t(
                                    "\u09a6\u09cb\u0995\u09be\u09a8\u099f\u09bf\u0995\u09c7 \u0986\u09ac\u09be\u09b0 \u0985\u09b0\u09cd\u09a1\u09be\u09b0 \u099a\u09be\u09b2\u09c1 \u0995\u09b0\u09be\u09b0 \u0985\u09a8\u09c1\u09b0\u09cb\u09a7 \u099c\u09be\u09a8\u09be\u09a8",
                                    "Ask the shop to resume order requests",
                                )
                            },
                        )
                    }
                }
                resumeError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
            // Both fields are disabled while isSubmitting, so nothing typed during a request can
            // be wiped by the clearing that follows a success.
            OutlinedTextField(
                value = orderDetails,
                onValueChange = { orderDetails = it },
                label = {
                    Text(
                        t(
                            "\u0985\u09b0\u09cd\u09a1\u09be\u09b0\u09c7\u09b0 \u09ac\u09bf\u09b8\u09cd\u09a4\u09be\u09b0\u09bf\u09a4",
                            "Order details",
                        ),
                    )
                },
                enabled = !isSubmitting,
                modifier = Modifier.fillMaxWidth(),
                minLines = 4,
            )
            OutlinedTextField(
                value = receiveTime,
                onValueChange = { receiveTime = it },
                label = {
                    Text(
                        t(
                            "\u0995\u0996\u09a8 \u09a8\u09bf\u09a4\u09c7 \u099a\u09be\u09a8 (\u0990\u099a\u09cd\u099b\u09bf\u0995)",
                            "Preferred receive time (optional)",
                        ),
                    )
                },
                enabled = !isSubmitting,
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
            )
            // Error and success text are both reset on each submit and only one of them is set
            // afterwards, so at most one shows.
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            successMessage?.let { Text(it) }
            Button(
                onClick = {
                    isSubmitting = true
                    error = null
                    successMessage = null
                    val payload = JSONObject()
                    payload.put("order_details", orderDetails.trim())
                    // The receive time is only sent when the customer filled it in.
                    if (receiveTime.isNotBlank()) {
                        payload.put("receive_time", receiveTime.trim())
                    }
                    scope.launch {
                        runCatching { client.createCustomerOrderRequest(shopId, payload) }
                            .onSuccess {
                                // A response with no message, or a blank one, becomes null, so no
                                // success text shows even though the fields are still cleared.
                                successMessage = it.optString("message").ifBlank { null }
                                orderDetails = ""
                                receiveTime = ""
                            }
                            .onFailure { error = it.message }
                        // Cleared after either outcome, re-enabling both fields and the send
                        // button.
                        isSubmitting = false
                    }
                },
                enabled = !isSubmitting,
            ) {
                if (isSubmitting) {
                    CircularProgressIndicator()
                } else {
                    Text(
                        t(
                            "\u09b0\u09bf\u0995\u09cb\u09df\u09c7\u09b8\u09cd\u099f \u09aa\u09be\u09a0\u09be\u09a8",
                            "Send request",
                        ),
                    )
                }
            }
        }
    }
}
