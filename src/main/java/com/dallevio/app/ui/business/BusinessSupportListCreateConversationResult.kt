/*
 * Sends the given JSON payload as a POST to the business support conversations endpoint with the
 * caller's token and returns the client's Result unchanged.
 */
package com.dallevio.app.ui.business

import com.dallevio.app.data.remote.ApiResponse
import com.dallevio.app.data.remote.MyShopApiClient
import org.json.JSONObject

class BusinessSupportListCreateConversationResult(private val client: MyShopApiClient, private val token: String, private val payload: JSONObject) {
    suspend operator fun invoke(): Result<ApiResponse> =
        client.post(token, "/api/v1/business/support/conversations", payload)
}
