package com.dallevio.app.ui.business

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import com.dallevio.app.data.remote.MyShopApiClient
import com.dallevio.app.ui.core.BackButton
import com.dallevio.app.ui.core.EmptyText
import com.dallevio.app.ui.core.ErrorText
import com.dallevio.app.ui.core.LoadingText
import com.dallevio.app.ui.core.ScreenColumn
import com.dallevio.app.ui.core.ScreenTitle
import com.dallevio.app.ui.core.myShopCompactDp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.URLEncoder

/** The support context as a query string ("" when both parts are blank); business and customer send it alike. */
internal fun supportContextQuery(type: String, shopId: String): String =
    listOf("context" to type, "shop_id" to shopId).filter { it.second.isNotBlank() }
        .joinToString("&") { "${it.first}=${URLEncoder.encode(it.second, "UTF-8")}" }
        .let { if (it.isEmpty()) "" else "?$it" }

@Composable
fun BusinessSupportConversationScreen(
    client: MyShopApiClient,
    token: String,
    conversationId: Int,
    shopId: String?,
    languageBangla: Boolean,
    onBack: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val supportContextType = if (shopId != null) "shop" else "business"
    val message = remember { mutableStateOf("") }
    val sending = remember { mutableStateOf(false) }
    val newMessagesPending = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf("") }
    val conversation = remember { mutableStateOf<JSONObject?>(null) }
    val listState = rememberLazyListState()
    val scrollToBottomRequest = remember { mutableStateOf(0) }
    val messages = conversation.value?.optJSONArray("messages")
    LaunchedEffect(token, conversationId) {
        loadSupportConversation(loading, client, token, conversationId, supportContextType, shopId.orEmpty(), conversation, error)
    }
    LaunchedEffect(scrollToBottomRequest.value) { if (messages != null && messages.length() > 0) listState.scrollToItem(messages.length() - 1) }

    ScreenColumn(Modifier.fillMaxSize().padding(myShopCompactDp(16f))) {
        ScreenTitle(conversation.value?.optString("subject").orEmpty().ifBlank { text(languageBangla, "সাপোর্ট", "Support") })
        if (error.value.isNotBlank()) ErrorText(error.value)
        when {
            loading.value && conversation.value == null -> LoadingText()
            messages == null || messages.length() == 0 -> EmptyText(text(languageBangla, "কোনো বার্তা নেই", "No messages yet"))
            else -> LazyColumn(Modifier.weight(1f), state = listState) {
                items(messages.length()) { index ->
                    val item = messages.getJSONObject(index)
                    Card(Modifier.fillMaxWidth().padding(vertical = myShopCompactDp(4f))) {
                        Column(Modifier.padding(myShopCompactDp(12f))) {
                            Text(if (item.optString("sender") == "support") text(languageBangla, "সাপোর্ট", "Support") else text(languageBangla, "আপনি", "You"), style = MaterialTheme.typography.labelMedium)
                            Text(item.optString("message"))
                            Text(item.optString("created_at"), style = MaterialTheme.typography.labelSmall)
                        }
                    }
                }
            }
        }
        OutlinedTextField(message.value, { message.value = it }, Modifier.fillMaxWidth(), label = { Text(text(languageBangla, "বার্তা", "Message")) })
        Button(
            BusinessSupportConversationSendAction(scope, message, sending, client, token, conversationId, supportContextType, shopId.orEmpty(), newMessagesPending, loading, error, conversation, listState, scrollToBottomRequest),
            Modifier.fillMaxWidth(),
            enabled = !sending.value && message.value.isNotBlank(),
        ) { Text(if (sending.value) "..." else text(languageBangla, "পাঠান", "Send")) }
        BackButton(onBack)
    }
}

/** The one GET of a conversation, with the same support context as the send. */
internal suspend fun loadSupportConversation(
    loading: MutableState<Boolean>,
    client: MyShopApiClient,
    token: String,
    conversationId: Int,
    supportContextType: String,
    supportContextShopId: String,
    conversation: MutableState<JSONObject?>,
    error: MutableState<String>,
) {
    loading.value = true
    val result = withContext(Dispatchers.IO) {
        client.get(token, "/api/v1/business/support/conversations/$conversationId${supportContextQuery(supportContextType, supportContextShopId)}")
    }
    result.onSuccess { response ->
        if (response.statusCode in 200..299) {
            conversation.value = response.json()?.objectOrNull("data")?.objectOrNull("conversation")
            error.value = ""
        } else error.value = responseError(response)
    }
    result.onFailure { error.value = it.message ?: "Could not load the conversation." }
    loading.value = false
}

/** Sends the typed message, then reloads the conversation and scrolls to its end; a refusal keeps the text for a retry. */
internal fun send(
    scope: CoroutineScope,
    message: MutableState<String>,
    sending: MutableState<Boolean>,
    client: MyShopApiClient,
    token: String,
    conversationId: Int,
    supportContextType: String,
    supportContextShopId: String,
    newMessagesPending: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    conversation: MutableState<JSONObject?>,
    listState: LazyListState,
    scrollToBottomRequest: MutableState<Int>,
) {
    sending.value = true
    scope.launch {
        val payload = JSONObject().put("message", message.value.trim())
        val result = withContext(Dispatchers.IO) {
            businessSupportConversationSendResult(client, token, conversationId, payload, supportContextType, supportContextShopId)
        }
        result.onSuccess { response ->
            if (response.statusCode in 200..299) {
                message.value = ""
                loadSupportConversation(loading, client, token, conversationId, supportContextType, supportContextShopId, conversation, error)
                newMessagesPending.value = false
                scrollToBottomRequest.value += 1
            } else error.value = responseError(response)
        }
        result.onFailure { error.value = it.message ?: "Could not send the message." }
        sending.value = false
    }
}
