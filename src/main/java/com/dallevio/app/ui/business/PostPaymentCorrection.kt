/*
 * POSTs a payment correction with corrected_amount and reason in a JSON body.
 */
package com.dallevio.app.ui.business

import com.dallevio.app.data.remote.ApiResponse
import com.dallevio.app.data.remote.MyShopApiClient

import org.json.JSONObject

internal suspend fun postPaymentCorrection(client: MyShopApiClient, token: String, shopId: String, paymentId: Int, amount: Double, trimmedReason: String): Result<ApiResponse> {
    // The reason goes into the body exactly as passed; nothing here trims or checks it.
    return client.post(token, "/api/v1/business/shops/$shopId/payment-corrections/$paymentId", JSONObject().apply { put("corrected_amount", amount); put("reason", trimmedReason) })
}
