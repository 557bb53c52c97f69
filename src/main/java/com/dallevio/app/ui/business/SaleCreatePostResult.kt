/*
 * Submits a new sale payload to the shop's sales collection and hands back the client's Result
 * without inspecting it.
 */
package com.dallevio.app.ui.business

import com.dallevio.app.data.remote.ApiResponse
import com.dallevio.app.data.remote.MyShopApiClient
import org.json.JSONObject

internal suspend fun saleCreatePostResult(
    client: MyShopApiClient,
    token: String?,
    shopId: String,
    payload: JSONObject,
): Result<ApiResponse> =
    client.post(token, "/api/v1/business/shops/$shopId/sales", payload)
