/*
 * Fetches the customer QR data with a GET to /api/v1/customer/qr, passing the stored token.
 */
package com.dallevio.app.ui.customer

import com.dallevio.app.data.remote.ApiResponse
import com.dallevio.app.data.remote.MyShopApiClient

class CustomerToolsFetchAction(
    private val client: MyShopApiClient,
    private val token: String
) {
    fun fetch(): Result<ApiResponse> = client.get(token, "/api/v1/customer/qr")
}
