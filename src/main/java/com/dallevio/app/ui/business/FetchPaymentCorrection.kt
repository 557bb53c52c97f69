/*
 * GETs the create-form data for correcting one payment and returns the client's Result as is.
 */
package com.dallevio.app.ui.business

import com.dallevio.app.data.remote.ApiResponse
import com.dallevio.app.data.remote.MyShopApiClient

internal suspend fun fetchPaymentCorrection(client: MyShopApiClient, token: String, shopId: String, paymentId: Int): Result<ApiResponse> {
    return client.get(token, "/api/v1/business/shops/$shopId/payment-corrections/$paymentId/create")
}
