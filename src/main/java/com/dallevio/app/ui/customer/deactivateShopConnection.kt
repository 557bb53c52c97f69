/*
 * Asks the server to deactivate a shop connection and reports the outcome through Compose state
 * holders. The request runs on Dispatchers.IO; afterwards the working flag is cleared and either
 * relationshipStatus and message or error is set.
 */
package com.dallevio.app.ui.customer

import androidx.compose.runtime.MutableState
import com.dallevio.app.data.remote.MyShopApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun deactivateShopConnection(
    client: MyShopApiClient,
    token: String,
    shopId: String,
    working: MutableState<Boolean>,
    relationshipStatus: MutableState<String>,
    languageBangla: Boolean,
    message: MutableState<String?>,
    error: MutableState<String?>
) {
    val result = withContext(Dispatchers.IO) { deactivateShop(client, token, shopId) }
    // Cleared before the result is inspected, so the busy flag resets on every outcome.
    working.value = false
    // A failed Result goes to onFailure, which puts its message, or a generic text, into error.
    result.onSuccess { response ->
        if (response.statusCode in 200..299) {
            relationshipStatus.value = "deactivated"
            message.value = t(languageBangla, "Shop connection inactive করা হয়েছে।", "Shop connection is now inactive.")
        } else {
            // Prefer the server's own message; fall back to a generic one when it is missing or blank.
            val text = response.json()?.optString("message")?.takeIf(String::isNotBlank)
                ?: t(languageBangla, "Shop inactive করা যায়নি। Due থাকলে inactive করা যাবে না।", "Could not make Shop inactive. A remaining Due can prevent this.")
            error.value = text
        }
    }.onFailure { throwable ->
        error.value = throwable.message ?: t(languageBangla, "Shop inactive করা যায়নি।", "Could not make Shop inactive.")
    }
}
