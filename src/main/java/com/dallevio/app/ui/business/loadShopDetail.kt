/*
 * Fetches one business shop's details by placing shopId, unencoded, directly into the request
 * path.
 */
package com.dallevio.app.ui.business

import com.dallevio.app.data.remote.ApiResponse
import com.dallevio.app.data.remote.MyShopApiClient

internal suspend fun loadShopDetail(client: MyShopApiClient, token: String, shopId: String): Result<ApiResponse> =
    client.get(token, "/api/v1/business/shops/$shopId")
