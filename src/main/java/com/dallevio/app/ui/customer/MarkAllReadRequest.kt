/*
 * Posts an empty JSON body to the read-all endpoint to mark every notification of the token's
 * customer as read.
 */
package com.dallevio.app.ui.customer

import com.dallevio.app.data.remote.ApiResponse
import com.dallevio.app.data.remote.MyShopApiClient
import org.json.JSONObject

class MarkAllReadRequest(
    private val client: MyShopApiClient,
    private val token: String,
) {
    suspend operator fun invoke(): Result<ApiResponse> = client.post(token, "/api/v1/customer/notifications/read-all", JSONObject())
}
