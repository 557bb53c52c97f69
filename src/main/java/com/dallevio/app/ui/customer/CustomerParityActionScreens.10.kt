package com.dallevio.app.ui.customer

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue

import com.dallevio.app.data.remote.MyShopApiClient
import com.dallevio.app.ui.core.dashboardMirrorText
import com.dallevio.app.ui.core.forms.WebFormVisualScope

import kotlinx.coroutines.Dispatchers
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
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var selectedShop by remember { mutableStateOf<String?>(null) }
    var relationship by rememberSaveable { mutableStateOf("") }
    var shopName by rememberSaveable { mutableStateOf("") }
    var shopStatus by rememberSaveable { mutableStateOf("") }
    val coroutineScope = rememberCoroutineScope()

    fun t(bangla: String, english: String): String { return dashboardMirrorText(languageBangla, bangla, english) }

    LaunchedEffect(token, shopId) {
        // The fetch runs off the main thread, and its failure is handled below as a Result rather
        // than thrown.
        val response = withContext(Dispatchers.IO) { fetchShopStatus(client, token) }
        response.onSuccess { loaded ->
            runCatching {
                // If "data" is absent, this throws with that message, and the runCatching failure
                // branch shows it as the error.
                val data = checkNotNull(loaded.json()?.getJSONObject("data")) { "Missing shop data" }
                // The shop may be listed among either the active or the inactive shops.
                listOf(data.optJSONArray("active_shops"), data.optJSONArray("inactive_shops")).forEach { rows ->
                    if (rows != null) {
                        for (index in 0 until rows.length()) {
                            // Entries that are not JSON objects are skipped.
                            val item = rows.optJSONObject(index) ?: continue
                            // Inactive shops are scanned after active ones, so a later match
                            // overwrites an earlier one. If no entry matches, the fields stay
                            // empty and no error is set.
                            if (item.optString("shop_id") == shopId) {
                                relationship = item.optString("relationship_status")
                                shopName = item.optString("shop_name")
                                shopStatus = item.optString("shop_status")
                            }
                        }
                    }
                }
                loading = false
            }.onFailure {
                // An exception's own message takes precedence over the localized fallback.
                error = it.message ?: t("Shop \u09a4\u09a5\u09cd\u09af \u09aa\u09dc\u09be \u09af\u09be\u09df\u09a8\u09bf\u0964", "Could not read shop information.")
                loading = false
            }
        }.onFailure {
            error = it.message ?: t("Shop \u09b2\u09cb\u09a1 \u0995\u09b0\u09be \u09af\u09be\u09df\u09a8\u09bf\u0964", "Could not load shop information.")
            loading = false
        }
    }

    WebFormVisualScope {
        shopStatusContent(coroutineScope, client, shopId, token, relationship, languageBangla, onBack, shopName, loading, error, shopStatus, selectedShop, busy)
    }
}
