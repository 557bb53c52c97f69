/*
 * Renders one notification from a JSON object as its title, message and timestamp, then either a
 * read label or a mark-as-read button, plus an open-conversation button for support messages that
 * carry a conversation. Both buttons set the shared workingId to the notification id, which
 * disables every button that reads that state until the launched coroutine clears it. Requests run
 * on Dispatchers.IO in the caller's scope, and a successful mark-read increments reloadNonce.
 */
package com.dallevio.app.ui.customer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dallevio.app.data.remote.MyShopApiClient
import com.dallevio.app.ui.core.myShopCompactDp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Holds one notification's JSON together with state and callbacks supplied by the caller, so
 * several items can share the same workingId and reloadNonce.
 */
internal class NotificationItemContent(
    private val item: JSONObject,
    private val scope: CoroutineScope,
    private val client: MyShopApiClient,
    private val token: String,
    private val onSupportConversation: (Int, String?) -> Unit,
    private val languageBangla: Boolean,
    private val workingId: MutableState<Int?>,
    private val reloadNonce: MutableState<Int>
) {
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
        Column(
            modifier = Modifier.padding(horizontal = myShopCompactDp(10f), vertical = myShopCompactDp(8f)),
            verticalArrangement = Arrangement.spacedBy(3.dp)
        ) {
            Text(localizedNotificationTitle(languageBangla, item), style = MaterialTheme.typography.titleMedium)
            Text(localizedNotificationMessage(languageBangla, item))
            Text(
                formatNotificationDateTime(languageBangla, item.optString("created_at")),
                style = MaterialTheme.typography.bodySmall
            )
            if (item.optBoolean("is_read")) {
                Text(t(languageBangla, "\u09aa\u09dc\u09be \u09b9\u09df\u09c7\u099b\u09c7", "Read"), color = MaterialTheme.colorScheme.primary)
            } else {
                val notificationId = item.optInt("id")
                // busy is true while any action writing this shared workingId is in flight, not
                // only this item's, so all such buttons disable together.
                val busy = workingId.value != null
                Button(
                    onClick = remember(item, scope, client, token) { {
                        workingId.value = notificationId
                        scope.launch {
                            // runCatching swallows a failed request, so reloadNonce rises only on
                            // success, for example from 3 to 4, while the button re-enables either
                            // way.
                            runCatching { withContext(Dispatchers.IO) { markNotificationRead(client, token, notificationId) } }
                                .onSuccess { reloadNonce.value++ }
                            workingId.value = null
                        }
                    } },
                    enabled = !busy
                ) { Text(t(languageBangla, "পড়া হয়েছে লিখুন", "Mark as read")) }
            }
            // optInt falls back to 0 for a missing or non-numeric value, which the check below
            // treats as no conversation.
            val conversationId = item.optInt("conversation_id", 0)
            if (item.optString("type") == "support_message" && conversationId > 0) {
                val busy = workingId.value != null
                val openSupportAction = remember(item, scope, client, token, onSupportConversation, conversationId) { {
                    val notificationId = item.optInt("id")
                    workingId.value = notificationId
                    scope.launch {
                        // A notification already marked read skips the network call and goes
                        // straight to opening the conversation.
                        if (!item.optBoolean("is_read")) {
                            withContext(Dispatchers.IO) { markNotificationRead(client, token, notificationId) }
                        }
                        workingId.value = null
                        // A JSON null, a blank value or the text "null" all mean no shop.
                        val shopId = if (item.isNull("conversation_shop_id")) null else item.opt("conversation_shop_id")
                            ?.toString()
                            ?.trim()
                            ?.takeIf { value -> value.isNotBlank() && !value.equals("null", ignoreCase = true) }
                        // For example, a conversation_shop_id of 42 arrives as "42", while "  " or
                        // "NULL" arrive as null.
                        onSupportConversation(conversationId, shopId)
                    }
                } }
                Button(
                    onClick = openSupportAction,
                    enabled = !busy
                ) { Text(t(languageBangla, "\u0995\u09a5\u09cb\u09aa\u0995\u09a5\u09a8 \u0996\u09c1\u09b2\u09c1\u09a8", "Open Conversation")) }
            }
        }
    }
}
