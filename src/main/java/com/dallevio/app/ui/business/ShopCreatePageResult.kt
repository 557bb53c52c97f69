/*
 * Fetches the data for the shop creation page with a GET and returns the client's Result as is.
 */
package com.dallevio.app.ui.business

import com.dallevio.app.data.remote.ApiResponse
import com.dallevio.app.data.remote.MyShopApiClient

internal suspend fun shopCreatePageResult(
    client: MyShopApiClient,
    token: String?,
): Result<ApiResponse> =
    client.get(token, "/api/v1/business/shops/create")
