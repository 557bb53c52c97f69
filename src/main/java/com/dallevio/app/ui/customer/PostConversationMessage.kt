package com.dallevio.app.ui.customer

import com.dallevio.app.data.remote.ApiResponse
import com.dallevio.app.data.remote.MyShopApiClient
import java.net.URLEncoder
import org.json.JSONObject

internal fun postConversationMessage(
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

// The support context as a query string: the context type and, when there is one, the shop.
private fun supportContextQuery(type: String, shopId: String): String =
    if (type.isBlank()) "" else "?support_context=" + URLEncoder.encode(type, "UTF-8") + if (shopId.isBlank()) "" else "&shop_id=" + URLEncoder.encode(shopId, "UTF-8")
