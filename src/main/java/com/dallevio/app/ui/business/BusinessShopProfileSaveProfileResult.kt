/*
 * Sends a shop's profile changes as a PUT.
 */
package com.dallevio.app.ui.business

import com.dallevio.app.data.remote.ApiResponse
import com.dallevio.app.data.remote.MyShopApiClient
import org.json.JSONObject

/**
 * A null payload throws NullPointerException before the request starts.
 */
internal suspend fun businessShopProfileSaveProfileResult(
    client: MyShopApiClient,
    token: String,
    shopId: String,
    payload: JSONObject?
): Result<ApiResponse> = client.put(token, "/api/v1/business/shops/$shopId", payload!!)
