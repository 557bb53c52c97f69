package com.dallevio.app.ui.business

import com.dallevio.app.data.remote.MyShopApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun openSupportConversation(
    item: JSONObject,
    onSupportConversation: (Int, String) -> Unit,
    supportConversationId: Int,
    client: MyShopApiClient,
    token: String,
    shopQuery: String,
) {
    // Unread notifications are marked as read before the conversation opens
    if (!item.optBoolean("is_read")) {
        withContext(Dispatchers.IO) {
            // The Result is discarded, so a failed mark still opens the conversation.
            markNotificationRead(client, token, item, shopQuery)
        }
    }
    // A missing shop id is passed on as blank.
    val conversationShopId = item.optString("conversation_shop_id").trim()
    onSupportConversation(supportConversationId, conversationShopId)
}
