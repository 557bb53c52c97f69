package com.dallevio.app.ui.customer

import androidx.compose.runtime.MutableState
import com.dallevio.app.data.remote.ApiResponse
import com.dallevio.app.data.remote.MyShopApiClient
import org.json.JSONObject

/**
 * Result of POST …/order-request (any HTTP status).
 */
internal suspend fun customerOrderRequestCall(
    apiClient: MyShopApiClient,
    token: String,
    body: JSONObject,
    selectedShopId: MutableState<String>,
): Result<ApiResponse> =
    apiClient.post(
        token,
        "/api/v1/customer/shops/${selectedShopId.value}/order-request",
        body,
    )
