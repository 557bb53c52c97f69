/*
 * Posts a due-payment payload for one customer of one shop; both IDs go straight into the path, so
 * callers must pass values that are valid path segments.
 */
package com.dallevio.app.ui.business

import com.dallevio.app.data.remote.ApiResponse
import com.dallevio.app.data.remote.MyShopApiClient
import org.json.JSONObject

internal suspend fun receiveDuePaymentResult(
    client: MyShopApiClient,
    token: String?,
    shopId: String,
    customerId: String,
    payload: JSONObject,
): Result<ApiResponse> =
    client.post(token, "/api/v1/business/shops/$shopId/customers/$customerId/payments", payload)
