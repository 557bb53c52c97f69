/*
 * Saves edited order details with a PUT to the order's own path.
 */
package com.dallevio.app.ui.business

import com.dallevio.app.data.remote.ApiResponse
import com.dallevio.app.data.remote.MyShopApiClient

import org.json.JSONObject

internal suspend fun putOrderEdit(client: MyShopApiClient, token: String, shopId: String, orderId: Int, trimmed: String): Result<ApiResponse> {
    // The text is sent as order_details unchanged; no trimming happens here.
    return client.put(token, "/api/v1/business/shops/$shopId/order-requests/$orderId", JSONObject().put("order_details", trimmed))
}
