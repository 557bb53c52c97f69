/*
 * Posts a payment payload for one shop-creation request to the same path that fetchPaymentContract
 * reads with GET.
 */
package com.dallevio.app.ui.business

import com.dallevio.app.data.remote.ApiResponse
import com.dallevio.app.data.remote.MyShopApiClient
import org.json.JSONObject

internal suspend fun submitPaymentRequest(client: MyShopApiClient, token: String, requestId: String, payload: JSONObject): Result<ApiResponse> =
    client.post(token, "/api/v1/business/shop-creation-requests/$requestId/payment", payload)
