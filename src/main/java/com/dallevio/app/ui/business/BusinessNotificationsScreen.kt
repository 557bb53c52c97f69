/*
 * Shows a shop's or the account's notifications with an unread count, and lets the user mark them
 * all read or act on a single one. The screen holds four remembered state holders: loading, error,
 * unread and items. It passes those same holders to load and to each reload helper, and those
 * write the results back into them. Loading runs once per token and shop query. The mark-all
 * button and the item taps launch their work on the screen's coroutine scope.
 */
package com.dallevio.app.ui.business

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.dallevio.app.data.remote.MyShopApiClient
import com.dallevio.app.ui.core.BackButton
import com.dallevio.app.ui.core.EmptyText
import com.dallevio.app.ui.core.ErrorText
import com.dallevio.app.ui.core.LoadingText
import com.dallevio.app.ui.core.ScreenColumn
import com.dallevio.app.ui.core.ScreenTitle
import com.dallevio.app.ui.core.localizedDigits
import com.dallevio.app.ui.core.myShopCompactDp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.URLEncoder

@Composable
fun BusinessNotificationsScreen(
    client: MyShopApiClient,
    token: String,
    shopId: String?,
    languageBangla: Boolean,
    onBack: () -> Unit,
    onOpen: (Int, String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // A shopId of "a b" gives "?shop_id=a+b", and a null shopId gives an empty query.
    val shopQuery = shopId?.let { "?shop_id=${URLEncoder.encode(it, "UTF-8")}" }.orEmpty()
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf("") }
    val unread = remember { mutableStateOf(0) }
    val items = remember { mutableStateOf(listOf<JSONObject>()) }
    // languageBangla is not a key, so switching language does not reload, and an error already
    // shown keeps its old language.
    LaunchedEffect(token, shopQuery) { load(scope, loading, client, token, shopQuery, unread, items, languageBangla, error) }

    ScreenColumn(Modifier.fillMaxSize().padding(myShopCompactDp(16f))) {
        ScreenTitle(
            text(languageBangla, "নোটিফিকেশন", "Notifications"),
            text(languageBangla, "অপঠিত: ${localizedDigits(true, unread.value.toString())}", "Unread: ${unread.value}"),
        )
        // The button appears only while the server reports at least one unread item.
        if (unread.value > 0) OutlinedButton({ scope.launch { reloadNotificationsAfterReadAll(scope, loading, client, token, shopQuery, unread, items, languageBangla, error) } }) {
            Text(text(languageBangla, "সব পড়া হয়েছে", "Mark all read"))
        }
        if (error.value.isNotBlank()) ErrorText(error.value)
        when {
            // The loading text shows only when there is no list yet, so during a reload the old
            // list stays visible.
            loading.value && items.value.isEmpty() -> LoadingText()
            items.value.isEmpty() -> EmptyText(text(languageBangla, "কোনো নোটিফিকেশন নেই", "No notifications"))
            else -> LazyColumn(Modifier.weight(1f)) {
                // LazyColumn keys must be unique within the list. Items with no id all get key 0.
                items(items.value, key = { it.optInt("id") }) { item ->
                    Card(Modifier.fillMaxWidth().padding(vertical = myShopCompactDp(4f)).clickable {
                        scope.launch {
                            // A support reply opens its conversation; any other item is marked read.
                            val conversationId = item.optInt("conversation_id")
                            // optInt returns 0 when conversation_id is missing, so only a positive
                            // id counts as a conversation. Tapping an item that is already read
                            // and has no conversation does nothing.
                            if (conversationId > 0) openSupportConversation(item, onOpen, conversationId, client, token, shopQuery)
                            else if (!item.optBoolean("is_read")) markNotificationReadAndReload(scope, loading, client, token, item, shopQuery, unread, items, languageBangla, error)
                        }
                    }) {
                        Column(Modifier.padding(myShopCompactDp(12f))) {
                            // Unread titles are bold, which keeps them apart from read ones.
                            Text(item.optString("title"), fontWeight = if (item.optBoolean("is_read")) FontWeight.Normal else FontWeight.Bold)
                            Text(item.optString("message"), style = MaterialTheme.typography.bodySmall)
                            Text(item.optString("created_at"), style = MaterialTheme.typography.labelSmall)
                        }
                    }
                }
            }
        }
        BackButton(onBack)
    }
}

/** Loads the list and its unread count; a refusal or failure leaves the list as it was and sets [error]. */
internal suspend fun load(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    client: MyShopApiClient,
    token: String,
    shopQuery: String,
    unread: MutableState<Int>,
    items: MutableState<List<JSONObject>>,
    languageBangla: Boolean,
    error: MutableState<String>,
) {
    // Set before the IO call, so the screen can tell a reload is under way.
    loading.value = true
    val result = withContext(Dispatchers.IO) { loadNotifications(client, token, shopQuery) }
    result.onSuccess { response ->
        if (response.statusCode in 200..299) {
            // If the body has no data object, an empty one is used, so the list becomes empty and
            // the unread count 0.
            val data = response.json()?.objectOrNull("data") ?: JSONObject()
            val list = data.optJSONArray("notifications")
            // A missing array gives an empty list, and entries that are not objects are skipped.
            // For example, [{...}, 5] yields one item.
            items.value = (0 until (list?.length() ?: 0)).mapNotNull { list?.optJSONObject(it) }
            // Defaults to 0 when the field is absent.
            unread.value = data.optInt("unread_count")
            error.value = ""
        } else error.value = responseError(response)
    }
    // The built-in message is used only when the exception has no message.
    result.onFailure { error.value = it.message ?: text(languageBangla, "নোটিফিকেশন লোড করা যায়নি।", "Could not load notifications.") }
    // Reached after both the success path and the failure path.
    loading.value = false
}
