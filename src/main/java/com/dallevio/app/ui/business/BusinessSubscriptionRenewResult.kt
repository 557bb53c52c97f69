/*
 * Posts a shop's subscription renewal.
 */
package com.dallevio.app.ui.business

import com.dallevio.app.data.remote.ApiResponse
import com.dallevio.app.data.remote.MyShopApiClient
import org.json.JSONObject

/**
 * The payload is passed to client.post unchanged, and the shop id is placed in the path.
 */
internal suspend fun businessSubscriptionRenewResult(
    client: MyShopApiClient,
    token: String,
    shopId: String,
    payload: JSONObject
): Result<ApiResponse> = client.post(token, "/api/v1/business/shops/$shopId/subscription/renew", payload)
