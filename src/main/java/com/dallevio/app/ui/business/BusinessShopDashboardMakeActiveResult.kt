package com.dallevio.app.ui.business

import com.dallevio.app.data.remote.ApiResponse
import com.dallevio.app.data.remote.MyShopApiClient
import org.json.JSONObject

/** Marks the shop as active with an empty request body. */
internal suspend fun businessShopDashboardMakeActiveResult(
    client: MyShopApiClient,
    token: String,
    shopId: String
): Result<ApiResponse> = client.post(token, "/api/v1/business/shops/$shopId/active", JSONObject())
