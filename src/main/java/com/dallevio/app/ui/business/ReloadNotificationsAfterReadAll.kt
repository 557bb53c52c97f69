/*
 * Posts a single read-all request for business notifications, then calls load with the same scope
 * and state holders, so the reload follows the server change.
 */
package com.dallevio.app.ui.business

import androidx.compose.runtime.MutableState
import com.dallevio.app.data.remote.MyShopApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun reloadNotificationsAfterReadAll(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    client: MyShopApiClient,
    token: String,
    shopQuery: String,
    unread: MutableState<Int>,
    items: MutableState<List<JSONObject>>,
    languageBangla: Boolean,
    error: MutableState<String>,
) {
    // The response is ignored; the list is reloaded either way.
    withContext(Dispatchers.IO) {
        // The body is an empty JSON object, and shopQuery is appended verbatim after read-all, so
        // any query text it holds reaches the server as is.
        client.post(token, "/api/v1/business/notifications/read-all$shopQuery", JSONObject())
    }
    load(scope, loading, client, token, shopQuery, unread, items, languageBangla, error)
}
