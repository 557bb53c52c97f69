/*
 * Fetches a shop's order-request list for the report type held in state.
 */
package com.dallevio.app.ui.business

import androidx.compose.runtime.MutableState

import com.dallevio.app.data.remote.ApiResponse
import com.dallevio.app.data.remote.MyShopApiClient

internal suspend fun fetchOrderList(
    client: MyShopApiClient,
    token: String,
    shopId: String,
    reportType: MutableState<String>
): Result<ApiResponse> {
    // reportType.value is read at call time and becomes the last path segment.
    return client.get(
        token,
        "/api/v1/business/shops/$shopId/order-requests/${reportType.value}"
    )
}
