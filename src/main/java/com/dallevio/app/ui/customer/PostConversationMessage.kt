package com.dallevio.app.ui.customer

import com.dallevio.app.data.remote.ApiResponse
import com.dallevio.app.data.remote.MyShopApiClient
import org.json.JSONObject

private fun postConversationMessage(
    client: MyShopApiClient,
    token: String,
    conversationId: Int,
    payload: JSONObject?,
    supportContextType: String,
    supportContextShopId: String
): Result<ApiResponse> {
    // payload!! throws NullPointerException on null; the support context travels in the query
    // string, not the body.
    return client.post(token, "/api/v1/customer/support/conversations/$conversationId/messages${supportContextQuery(supportContextType, supportContextShopId)}", payload!!)
}
