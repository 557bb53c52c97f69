/*
 * Fetches QR metadata for one shop through an authenticated GET, with shopId inserted into the
 * path, and returns the client's Result as is.
 */
package com.dallevio.app.ui.business

import com.dallevio.app.data.remote.ApiResponse
import com.dallevio.app.data.remote.MyShopApiClient

class BusinessToolsMetadataResult(private val client: MyShopApiClient, private val token: String, private val shopId: String) {
    suspend operator fun invoke(): Result<ApiResponse> =
        client.get(token, "/api/v1/business/shops/$shopId/qr/metadata")
}
