/*
 * Posts an empty JSON body to the per-notification read endpoint, building the path from id; for
 * example, id 7 gives /api/v1/customer/notifications/7/read.
 */
package com.dallevio.app.ui.customer

import com.dallevio.app.data.remote.ApiResponse
import com.dallevio.app.data.remote.MyShopApiClient
import org.json.JSONObject

class MarkOneReadAltRequest(
    private val client: MyShopApiClient,
    private val token: String,
    private val id: Int,
) {
    suspend operator fun invoke(): Result<ApiResponse> = client.post(token, "/api/v1/customer/notifications/$id/read", JSONObject())
}
