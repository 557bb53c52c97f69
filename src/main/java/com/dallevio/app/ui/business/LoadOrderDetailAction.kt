/*
 * Suspends while businessOrderDetailLoad runs for one order, passing every argument through
 * unchanged so the caller needs only this single entry point.
 */
package com.dallevio.app.ui.business

import com.dallevio.app.data.remote.MyShopApiClient
import org.json.JSONObject

/**
 * Returns Unit, so any loaded order, draft, amounts, loading flag or error can reach the caller
 * only through the MutableState holders passed in.
 */
suspend fun loadOrderDetailAction(
    loading: androidx.compose.runtime.MutableState<Boolean>,
    client: MyShopApiClient,
    token: String,
    shopId: String,
    orderId: Int,
    order: androidx.compose.runtime.MutableState<JSONObject?>,
    draft: androidx.compose.runtime.MutableState<JSONObject?>,
    saleAmount: androidx.compose.runtime.MutableState<String>,
    receivedAmount: androidx.compose.runtime.MutableState<String>,
    error: androidx.compose.runtime.MutableState<String?>
) {
    businessOrderDetailLoad(
        loading = loading,
        client = client,
        token = token,
        shopId = shopId,
        orderId = orderId,
        order = order,
        draft = draft,
        saleAmount = saleAmount,
        receivedAmount = receivedAmount,
        error = error
    )
}
