/*
 * Starts a new customer support conversation on the server.
 */
package com.dallevio.app.ui.customer

import com.dallevio.app.data.remote.ApiResponse
import com.dallevio.app.data.remote.MyShopApiClient
import org.json.JSONObject

private fun postCreateConversation(
    client: MyShopApiClient,
    token: String,
    payload: JSONObject
): Result<ApiResponse> {
    // Uses a fixed path with no support context query, and returns the client's Result unchanged.
    return client.post(token, "/api/v1/customer/support/conversations", payload)
}
