/*
 * Shows one customer support conversation and sends replies to it. The screen keeps the
 * conversation, loading flag, error text, draft message, sending flag and a scroll counter in
 * remembered state, and passes these holders to the two helpers below, so their writes recompose
 * the screen directly. loadCustomerConversation fills the conversation on entry and again after
 * each successful send. A send clears the draft, awaits the reload, then bumps the scroll counter,
 * which restarts the scroll effect against the newly loaded messages.
 */
package com.dallevio.app.ui.customer

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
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

/** One support conversation: its messages, and a reply sent to the support team. */
@Composable
fun CustomerSupportConversationScreen(
    client: MyShopApiClient,
    token: String,
    conversationId: Int,
    shopId: String?,
    languageBangla: Boolean,
    onBack: () -> Unit,
) {
    // Tied to this composition, so a send started here is cancelled when the screen leaves
    // composition.
    val scope = rememberCoroutineScope()
    val conversation = remember { mutableStateOf<JSONObject?>(null) }
    val loading = remember { mutableStateOf(true) }
    // An empty string means no error; the screen tests for blank rather than null.
    val error = remember { mutableStateOf("") }
    val message = remember { mutableStateOf("") }
    val sending = remember { mutableStateOf(false) }
    val newMessagesPending = remember { mutableStateOf(false) }
    // Only its changes matter: each increment restarts the scroll effect, and the starting 0 runs
    // it once on entry.
    val scrollToBottomRequest = remember { mutableStateOf(0) }
    val listState = rememberLazyListState()
    LaunchedEffect(token, conversationId) { loadCustomerConversation(client, token, conversationId, loading, error, conversation) }

    // Read on every recomposition, so it always reflects the latest loaded conversation; null
    // until the first successful load.
    val messages = conversation.value?.optJSONArray("messages")
    // Scrolls once the reloaded messages are in the list, so the end is the new last message.
    LaunchedEffect(scrollToBottomRequest.value) { if (messages != null && messages.length() > 0) listState.scrollToItem(messages.length() - 1) }
    ScreenColumn(Modifier.fillMaxSize().padding(myShopCompactDp(16f))) {
        // A blank or missing subject falls back to the localized "Support"; the subtitle is always
        // the id, for example "#42".
        ScreenTitle(conversation.value?.optString("subject").orEmpty().ifBlank { t(languageBangla, "সাপোর্ট", "Support") }, "#$conversationId")
        // Loading and error are separate checks, so both can show, and the list below still
        // renders either way.
        if (loading.value) LoadingText()
        error.value.takeIf { it.isNotBlank() }?.let { ErrorText(it) }
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = listState) {
            // The !! holds because a null array yields the empty range 0 until 0; getJSONObject
            // requires each entry to be a JSON object.
            items((0 until (messages?.length() ?: 0)).map { messages!!.getJSONObject(it) }) { item ->
                Card(Modifier.fillMaxWidth().padding(vertical = myShopCompactDp(4f))) {
                    // Only the exact sender "support" is labelled Support; any other value,
                    // including a missing one, is labelled You.
                    Text(
                        if (item.optString("sender") == "support") t(languageBangla, "সাপোর্ট", "Support") else t(languageBangla, "আপনি", "You"),
                        Modifier.padding(myShopCompactDp(10f)),
                        style = MaterialTheme.typography.labelMedium,
                    )
                    // A missing "message" field renders as empty text.
                    Text(item.optString("message"), Modifier.padding(myShopCompactDp(10f)))
                }
            }
        }
        // Locked while a send is in flight, so the draft cannot change under the request.
        OutlinedTextField(
            value = message.value,
            onValueChange = { message.value = it },
            label = { Text(t(languageBangla, "বার্তা লিখুন", "Write a message")) },
            enabled = !sending.value,
            modifier = Modifier.fillMaxWidth(),
        )
        // Disabled for a blank draft and while sending; a null shopId is passed on as an empty
        // string.
        Button(
            onClick = SendMessageAction(
                scope, message, sending, client, token, conversationId, "customer", shopId.orEmpty(),
                newMessagesPending, loading, error, conversation, listState, scrollToBottomRequest,
            ),
            enabled = !sending.value && message.value.isNotBlank(),
        ) { Text(t(languageBangla, "পাঠান", "Send")) }
        BackButton(onBack)
    }
}

/** GET the conversation with its messages into [conversation]. */
internal suspend fun loadCustomerConversation(
    client: MyShopApiClient,
    token: String,
    conversationId: Int,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    conversation: MutableState<JSONObject?>,
) {
    // The GET runs on the IO dispatcher, and its failure arrives as a Result instead of being
    // thrown.
    val result = withContext(Dispatchers.IO) { client.get(token, "/api/v1/customer/support/conversations/$conversationId") }
    // Cleared before the result is inspected, so every outcome ends the loading state.
    loading.value = false
    result.onSuccess { response ->
        val json = response.json()
        // A 2xx status alone is not enough; data.conversation must also be an object, otherwise
        // this falls to the error branch.
        if (response.statusCode in 200..299 && json?.optJSONObject("data")?.optJSONObject("conversation") != null) {
            conversation.value = json.getJSONObject("data").getJSONObject("conversation")
        } else {
            // On failure the previously loaded conversation stays in place; the server's message
            // wins over the fallback only when it is non-blank.
            error.value = json?.optString("message")?.takeIf { it.isNotBlank() } ?: "Could not load the conversation."
        }
    }.onFailure { error.value = it.message ?: "Could not load the conversation." }
}

/** Sends the typed message, then reloads the conversation and scrolls to its end. */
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
    // Trimmed, so "  hi " is sent as "hi", and a whitespace-only draft returns before any state is
    // touched.
    val text = message.value.trim()
    if (text.isEmpty()) return
    sending.value = true
    // The old error is cleared up front so it does not linger beside a new attempt.
    error.value = ""
    scope.launch {
        val result = withContext(Dispatchers.IO) {
            // The body is {"message": text}, with the context type and shop id passed alongside
            // it.
            postConversationMessage(client, token, conversationId, JSONObject().put("message", text), supportContextType, supportContextShopId)
        }
        // Reset before either branch, so the field and button unlock after HTTP errors and thrown
        // failures alike.
        sending.value = false
        result.onSuccess { response ->
            if (response.statusCode in 200..299) {
                // Cleared only on 2xx, so a failed send keeps the typed text for a retry.
                message.value = ""
                // Awaited in this same coroutine, so the conversation state is already updated
                // when the counter below changes.
                loadCustomerConversation(client, token, conversationId, loading, error, conversation)
                // Incremented even when the reload set an error; the scroll effect then does
                // nothing if there are no messages.
                scrollToBottomRequest.value += 1
            } else {
                error.value = response.json()?.optString("message")?.takeIf { it.isNotBlank() } ?: "Could not send the message."
            }
        }.onFailure { error.value = it.message ?: "Could not send the message." }
    }
}
