/*
 * Fetches the business dashboard by GET, handing back the client's Result unchanged.
 */
package com.dallevio.app.ui.business

import com.dallevio.app.data.remote.ApiResponse
import com.dallevio.app.data.remote.MyShopApiClient

suspend fun dashboardResult(
    client: MyShopApiClient,
    token: String,
): Result<ApiResponse> = client.get(token, "/api/v1/business/dashboard")
