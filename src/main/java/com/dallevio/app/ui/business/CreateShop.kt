/*
 * Sends a shop-creation JSON payload to the business shops endpoint using the caller's token.
 */
package com.dallevio.app.ui.business

import com.dallevio.app.data.remote.ApiResponse
import com.dallevio.app.data.remote.MyShopApiClient
import org.json.JSONObject

/**
 * The client's Result comes back as is, with no unwrapping here.
 */
internal suspend fun createShop(client: MyShopApiClient, token: String, payload: JSONObject): Result<ApiResponse> =
    client.post(token, "/api/v1/business/shops", payload)
