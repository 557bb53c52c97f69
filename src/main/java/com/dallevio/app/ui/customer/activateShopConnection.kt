/*
 * Reactivates a customer's shop connection on the IO dispatcher, then writes the outcome into
 * Compose state holders that a screen can observe. The working flag is cleared once the request
 * returns, whether it succeeded or failed.
 */
package com.dallevio.app.ui.customer

import androidx.compose.runtime.MutableState
import com.dallevio.app.data.remote.MyShopApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun activateShopConnection(
    client: MyShopApiClient,
    token: String,
    shopId: String,
    working: MutableState<Boolean>,
    relationshipStatus: MutableState<String>,
    languageBangla: Boolean,
    message: MutableState<String?>,
    error: MutableState<String?>,
) {
    val result = withContext(Dispatchers.IO) { activateShop(client, token, shopId) }
    working.value = false
    result.onSuccess { response ->
        if (response.statusCode in 200..299) {
            // Only an HTTP 2xx changes relationshipStatus; error responses and thrown failures
            // leave it untouched.
            relationshipStatus.value = "active"
            message.value = t(languageBangla, "Shop connection আবার active করা হয়েছে।", "Shop connection is active again.")
        } else {
            // A non-blank server message is shown first; otherwise the fixed fallback text, also
            // used for failures without a message.
            error.value = response.json()?.optString("message")?.takeIf { it.isNotBlank() } ?: t(languageBangla, "Shop active করা যায়নি।", "Could not reactivate Shop.")
        }
    }.onFailure { exception ->
        error.value = exception.message ?: t(languageBangla, "Shop active করা যায়নি।", "Could not reactivate Shop.")
    }
}
