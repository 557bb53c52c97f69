/*
 * Posts an empty JSON body to /api/v1/customer/notifications/{id}/read, the endpoint that
 * MarkOneReadAction calls to mark a single notification read.
 */
package com.dallevio.app.ui.customer

import com.dallevio.app.data.remote.ApiResponse
import com.dallevio.app.data.remote.MyShopApiClient
import org.json.JSONObject

class MarkOneReadRequest(
    private val client: MyShopApiClient,
    private val token: String,
    private val id: Int,
) {
    suspend operator fun invoke(): Result<ApiResponse> = client.post(token, "/api/v1/customer/notifications/$id/read", JSONObject())
}
