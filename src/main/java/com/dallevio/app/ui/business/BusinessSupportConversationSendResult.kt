/*
 * Posts a support conversation message.
 */
package com.dallevio.app.ui.business

import com.dallevio.app.data.remote.ApiResponse
import com.dallevio.app.data.remote.MyShopApiClient
import org.json.JSONObject

/**
 * The text that supportContextQuery builds from the context type and shop id is appended directly
 * after the messages path, and a null payload throws NullPointerException.
 */
internal suspend fun businessSupportConversationSendResult(
    client: MyShopApiClient,
    token: String,
    conversationId: Int,
    payload: JSONObject?,
    supportContextType: String,
    supportContextShopId: String
): Result<ApiResponse> = client.post(
    token,
    "/api/v1/business/support/conversations/$conversationId/messages${supportContextQuery(supportContextType, supportContextShopId)}",
    payload!!
)
