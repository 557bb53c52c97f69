/*
 * Shows whether one shop is connected to the customer, and lets the customer switch that
 * connection between active and deactivated. On entry, and whenever the token or shop id changes,
 * it fetches the customer's shop lists on the IO dispatcher and copies the matching row's name,
 * shop status and relationship into state. The render then picks loading, error, inactive-shop or
 * connection-detail output from that state. The button hands the shared busy, relationship,
 * message and error state objects to a coroutine helper, which reports its outcome through them.
 */
package com.dallevio.app.ui.customer

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

import com.dallevio.app.data.remote.MyShopApiClient
import com.dallevio.app.ui.core.BackButton
import com.dallevio.app.ui.core.EmptyText
import com.dallevio.app.ui.core.ErrorText
import com.dallevio.app.ui.core.LoadingText
import com.dallevio.app.ui.core.ScreenColumn
import com.dallevio.app.ui.core.ScreenTitle
import com.dallevio.app.ui.core.dashboardMirrorText
import com.dallevio.app.ui.core.forms.WebFormVisualScope
import com.dallevio.app.ui.core.myShopCompactDp

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun CustomerShopStatusScreen(
    client: MyShopApiClient,
    token: String,
    shopId: String,
    onBack: () -> Unit,
    languageBangla: Boolean = false
) {
    var loading by remember { mutableStateOf(true) }
    // Kept as a state object rather than a delegate so the activate and deactivate helpers receive
    // the same instance the button reads.
    val busy = remember { mutableStateOf(false) }
    // The object goes to the helpers, while `error` below delegates to it, so writes from either
    // side land in one value.
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val message = remember { mutableStateOf<String?>(null) }
    // Saveable, like the name and status, so the loaded values survive recreation; it too goes to
    // the helpers as an object.
    val relationship = rememberSaveable { mutableStateOf("") }
    var shopName by rememberSaveable { mutableStateOf("") }
    var shopStatus by rememberSaveable { mutableStateOf("") }
    val coroutineScope = rememberCoroutineScope()

    fun t(bangla: String, english: String): String { return dashboardMirrorText(languageBangla, bangla, english) }

    // Keyed on token and shop id, so changing either starts a new fetch. Leaving the composition
    // cancels a fetch still running.
    LaunchedEffect(token, shopId) {
        val response = withContext(Dispatchers.IO) { fetchCustomerShops(client, token) }
        response.onSuccess { loaded ->
            runCatching {
                // A missing `data` object throws either here or inside `getJSONObject`.
                // `runCatching` catches both, and the thrown message becomes the shown error.
                val data = checkNotNull(loaded.json()?.getJSONObject("data")) { "Missing shop data" }
                // The shop may be listed among either the active or the inactive shops.
                listOf(data.optJSONArray("active_shops"), data.optJSONArray("inactive_shops")).forEach { rows ->
                    if (rows != null) {
                        // Each match overwrites the earlier one. A shop listed in both arrays
                        // therefore ends with its `inactive_shops` values, because that array is
                        // scanned second.
                        for (index in 0 until rows.length()) {
                            val item = rows.optJSONObject(index) ?: continue
                            if (item.optString("shop_id") == shopId) {
                                // `optString` gives "" for a missing key. A row without
                                // `shop_status` therefore shows as inactive.
                                relationship.value = item.optString("relationship_status")
                                shopName = item.optString("shop_name")
                                shopStatus = item.optString("shop_status")
                            }
                        }
                    }
                }
                // Loading ends even when no row matched. Name and status then stay blank, so the
                // title shows the shop id and the body shows the inactive text.
                loading = false
            }.onFailure {
                // An exception's own message takes priority, and the localized text is used only
                // when the message is null.
                error = it.message ?: t("Shop \u09a4\u09a5\u09cd\u09af \u09aa\u09dc\u09be \u09af\u09be\u09df\u09a8\u09bf\u0964", "Could not read shop information.")
                loading = false
            }
        }.onFailure {
            // Same fallback rule for a failed request.
            error = it.message ?: t("Shop \u09b2\u09cb\u09a1 \u0995\u09b0\u09be \u09af\u09be\u09df\u09a8\u09bf\u0964", "Could not load shop information.")
            loading = false
        }
    }

    WebFormVisualScope {
        ScreenColumn(Modifier.fillMaxSize().padding(myShopCompactDp(16f))) {
            // A blank loaded name falls back to the shop id.
            ScreenTitle(t("Shop connection", "Shop connection"), shopName.ifBlank { shopId })
            // Branch priority: loading beats error, and error beats shop status.
            when {
                loading -> LoadingText()
                error != null -> ErrorText(error!!)
                shopStatus != "active" -> EmptyText(t("Shop-টি বর্তমানে inactive।", "This Shop is currently inactive."))
                else -> {
                    // "active" versus everything else, so a missing or "deactivated" status reads as inactive.
                    Text(
                        if (relationship.value == "active") t("এই Shop আপনার active connection-এর মধ্যে আছে।", "This Shop is an active connection.")
                        else t("এই Shop আপনার inactive connection-এর মধ্যে আছে।", "This Shop is an inactive connection.")
                    )
                    // Results reported through `message` appear only in this active-shop branch.
                    message.value?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
                    // Only the exact status "deactivated" offers Reactivate; any other shows Make Inactive.
                    // The lock is taken and the old error and message cleared before the request starts.
                    val reactivate = relationship.value == "deactivated"
                    // `busy` is set before the coroutine starts, which disables the button for a
                    // second tap while a request is still running.
                    Button(
                        onClick = {
                            busy.value = true
                            error = null
                            message.value = null
                            coroutineScope.launch {
                                // `reactivate` was captured at render time. A relationship change
                                // from a finished request takes effect only after the next
                                // recomposition.
                                if (reactivate) activateShopConnection(client, token, shopId, busy, relationship, languageBangla, message, errorState)
                                else deactivateShopConnection(client, token, shopId, busy, relationship, languageBangla, message, errorState)
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !busy.value
                    ) { Text(if (reactivate) t("Reactivate Shop", "Reactivate Shop") else t("Make Inactive", "Make Inactive")) }
                }
            }
            // Back stays reachable while loading, on error and for an inactive shop.
            BackButton(onBack)
        }
    }
}
