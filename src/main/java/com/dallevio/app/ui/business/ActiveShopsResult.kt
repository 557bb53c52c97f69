/*
 * Fetches the business shops filtered to active status and returns the API client's Result
 * unchanged.
 */
package com.dallevio.app.ui.business

import com.dallevio.app.data.remote.ApiResponse
import com.dallevio.app.data.remote.MyShopApiClient

internal suspend fun activeShopsResult(
    client: MyShopApiClient,
    token: String,
): Result<ApiResponse> =
    client.get(token, "/api/v1/business/shops?status=active")
