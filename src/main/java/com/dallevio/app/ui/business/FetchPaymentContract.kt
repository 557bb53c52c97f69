/*
 * Loads payment details for one shop-creation request from the business API.
 */
package com.dallevio.app.ui.business

import com.dallevio.app.data.remote.ApiResponse
import com.dallevio.app.data.remote.MyShopApiClient

/**
 * requestId becomes a path segment, so "42" yields .../shop-creation-requests/42/payment.
 */
internal suspend fun fetchPaymentContract(client: MyShopApiClient, token: String, requestId: String): Result<ApiResponse> =
    client.get(token, "/api/v1/business/shop-creation-requests/$requestId/payment")
