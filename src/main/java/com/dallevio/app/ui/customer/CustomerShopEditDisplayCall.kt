/*
 * Fetches edit-display data for the shop whose id is placed in the path, using an authenticated
 * GET, and returns the raw Result.
 */
package com.dallevio.app.ui.customer

import com.dallevio.app.data.remote.ApiResponse
import com.dallevio.app.data.remote.MyShopApiClient

internal suspend fun customerShopEditDisplayCall(
    apiClient: MyShopApiClient,
    token: String,
    shopId: String,
): Result<ApiResponse> =
    apiClient.get(token, "/api/v1/customer/shops/$shopId/edit-display")
