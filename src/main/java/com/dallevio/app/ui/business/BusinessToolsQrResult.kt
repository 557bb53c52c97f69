/*
 * Fetches a shop's QR resource through the client's getRaw call rather than get, and returns its
 * Result as is.
 */
package com.dallevio.app.ui.business

import com.dallevio.app.data.remote.ApiResponse
import com.dallevio.app.data.remote.MyShopApiClient

class BusinessToolsQrResult(private val client: MyShopApiClient, private val token: String, private val shopId: String) {
    suspend operator fun invoke(): Result<ApiResponse> =
        client.getRaw(token, "/api/v1/business/shops/$shopId/qr")
}
