/*
 * Asks the server to resume order requests for the selected shop by POSTing an empty JSON object
 * to its resume endpoint, reading the shop id when called.
 */
package com.dallevio.app.ui.customer

import androidx.compose.runtime.MutableState

import com.dallevio.app.data.remote.ApiResponse
import com.dallevio.app.data.remote.MyShopApiClient

import kotlin.Result

import org.json.JSONObject

suspend fun resumeOrderRequest(
    client: MyShopApiClient,
    token: String,
    selectedShopId: MutableState<String>
): Result<ApiResponse> = client.post(token, "/api/v1/customer/shops/${selectedShopId.value}/order-request-resume", JSONObject())
