/*
 * Fetches the order-request status for the selected shop with a GET, reading the shop id from the
 * state once, when the call is made.
 */
package com.dallevio.app.ui.customer

import androidx.compose.runtime.MutableState

import com.dallevio.app.data.remote.ApiResponse
import com.dallevio.app.data.remote.MyShopApiClient

import kotlin.Result

suspend fun fetchOrderRequestStatus(
    client: MyShopApiClient,
    token: String,
    selectedShopId: MutableState<String>
): Result<ApiResponse> = client.get(token, "/api/v1/customer/shops/${selectedShopId.value}/order-request-status")
