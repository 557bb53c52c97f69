/*
 * Marks one notification read on the server, then calls load with the same scope and state holders
 * it was given, so that reload sees the server's updated state.
 */
package com.dallevio.app.ui.business

import androidx.compose.runtime.MutableState
import com.dallevio.app.data.remote.MyShopApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun markNotificationReadAndReload(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    client: MyShopApiClient,
    token: String,
    item: JSONObject,
    shopQuery: String,
    unread: MutableState<Int>,
    items: MutableState<List<JSONObject>>,
    languageBangla: Boolean,
    error: MutableState<String>,
) {
    // The response is ignored; the list is reloaded either way.
    withContext(Dispatchers.IO) {
        client.post(
            token,
            "/api/v1/business/notifications/${item.optInt("id")}/read$shopQuery",
            JSONObject(),
        )
    }
    // Runs only after the post returns, whether the call succeeded or failed.
    load(scope, loading, client, token, shopQuery, unread, items, languageBangla, error)
}
