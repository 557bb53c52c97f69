/*
 * Sends edited shop display fields on the IO dispatcher and reports the outcome through Compose
 * state. The saving flag is cleared after the call returns, a 2xx sets success, and anything else
 * sets error. Neither success nor error is reset here, so a value from an earlier attempt stays
 * until it is cleared elsewhere.
 */
package com.dallevio.app.ui.customer

import androidx.compose.runtime.MutableState
import com.dallevio.app.data.remote.MyShopApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun updateShopDisplay(
    client: MyShopApiClient,
    token: String,
    shopId: String,
    body: JSONObject,
    saving: MutableState<Boolean>,
    languageBangla: Boolean,
    success: MutableState<String?>,
    error: MutableState<String?>,
) {
    val result = withContext(Dispatchers.IO) { customerShopEditDisplayPutCall(client, token, shopId, body) }
    saving.value = false
    result.onSuccess { response ->
        if (response.statusCode in 200..299) {
            success.value = t(languageBangla, "Shop display তথ্য আপডেট হয়েছে।", "Shop display information updated.")
        } else {
            // The server's message field is used only when present and non-blank, such as a
            // validation message; otherwise the fallback text applies.
            error.value = response.json()?.optString("message")?.takeIf { it.isNotBlank() } ?: t(languageBangla, "আপডেট করা যায়নি।", "Could not update information.")
        }
    }.onFailure { exception ->
        error.value = exception.message ?: t(languageBangla, "আপডেট করা যায়নি।", "Could not update information.")
    }
}
