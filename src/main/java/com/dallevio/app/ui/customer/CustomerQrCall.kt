/*
 * Fetches the customer's QR data with an authenticated GET and returns the raw Result for any
 * status.
 */
package com.dallevio.app.ui.customer

import com.dallevio.app.data.remote.ApiResponse
import com.dallevio.app.data.remote.MyShopApiClient

internal suspend fun customerQrCall(
    apiClient: MyShopApiClient,
    token: String,
): Result<ApiResponse> =
    apiClient.get(token, "/api/v1/customer/qr")
