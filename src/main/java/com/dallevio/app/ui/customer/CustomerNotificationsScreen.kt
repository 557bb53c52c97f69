/*
 * Shows the customer's notification list, with a header that counts unread items, a "Read all"
 * button and a detail dialog for each entry. A keyed effect fetches the list off the main thread
 * and fills shared state: items, unread count, error and loading. Every reload, whether from the
 * 15-second timer, a mark-all request or a single mark-read, works by bumping reloadNonce, which
 * restarts that effect. Opening an unread entry sends a mark-read request and then reloads. The
 * dialog's confirm button can route the user onward based on the entry's open_target field.
 */
package com.dallevio.app.ui.customer

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.dallevio.app.data.remote.MyShopApiClient
import com.dallevio.app.ui.core.ScreenColumn
import com.dallevio.app.ui.core.myShopCompactDp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

@Composable
fun CustomerNotificationsScreen(
    client: MyShopApiClient,
    token: String,
    onBack: () -> Unit,
    languageBangla: Boolean = false,
    onSupportConversation: (Int, String?) -> Unit = { _, _ -> }
) {
    // Picks the Bangla text when languageBangla is set, otherwise the English text.
    fun t(bn: String, en: String): String = if (languageBangla) bn else en

    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var items by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var unread by remember { mutableStateOf(0) }
    var detail by remember { mutableStateOf<JSONObject?>(null) }
    var marking by remember { mutableStateOf(false) }
    // Restart key for the fetch effect: incrementing it cancels any fetch in flight and runs a new
    // one.
    var reloadNonce by remember { mutableStateOf(0) }
    val scope = rememberCoroutineScope()

    // loading is only true on first entry; later reloads keep the current list or error visible
    // until a new result replaces it.
    LaunchedEffect(token, reloadNonce) {
        val result = withContext(Dispatchers.IO) { FetchNotifications(client, token)() }
        result.onSuccess { response ->
            runCatching {
                // A refusal (non-2xx) is shown as an error too, not as an empty list.
                check(response.statusCode in 200..299) { response.json()?.optString("message").orEmpty().ifBlank { "HTTP ${response.statusCode}" } }
                val json = checkNotNull(response.json()) { "Invalid notification response" }
                // A missing count becomes 0, which hides the header count and disables Read all.
                unread = json.optInt("unread_count", 0)
                val array = json.optJSONArray("notifications")
                items = buildList {
                    if (array != null) {
                        for (index in 0 until array.length()) {
                            // Entries that are not JSON objects are skipped, and a missing array
                            // yields an empty list.
                            array.optJSONObject(index)?.let { add(it) }
                        }
                    }
                }
                // Clears any earlier failure so the list replaces a stale error message.
                error = null
                loading = false
            }.onFailure {
                error = it.message ?: t("নোটিফিকেশন পড়া যায়নি।", "Could not read notifications.")
                loading = false
            }
        }.onFailure {
            // This branch covers failure of the call itself, as opposed to a bad or refused
            // response handled above.
            error = it.message ?: t("নোটিফিকেশন লোড করা যায়নি।", "Could not load notifications.")
            loading = false
        }
    }

    // Triggers a reload of the list every 15 seconds while the screen is shown.
    LaunchedEffect(token) {
        // Runs until the token changes or the screen leaves composition, since cancellation stops
        // the loop at delay.
        while (true) {
            delay(15000L)
            reloadNonce += 1
        }
    }

    ScreenColumn(Modifier.fillMaxSize().padding(myShopCompactDp(16f))) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
            }
            // With 3 unread the title reads "Notifications (3)"; with 0 the count is left off.
            Text(
                if (unread > 0) "${t("নোটিফিকেশন", "Notifications")} ($unread)" else t("নোটিফিকেশন", "Notifications"),
                modifier = Modifier.weight(1f)
            )
            TextButton(
                onClick = {
                    scope.launch {
                        // marking disables this button until the request returns and the reload is
                        // queued; it is also enabled only while unread is above 0.
                        marking = true
                        withContext(Dispatchers.IO) { MarkAllReadRequest(client, token)() }
                        reloadNonce += 1
                        marking = false
                    }
                },
                enabled = !marking && unread > 0
            ) {
                Text(t("সব পড়া হয়েছে", "Read all"))
            }
        }

        // A local copy lets the delegated error state smart-cast to non-null in the branch below.
        val currentError = error
        // Precedence is loading, then error, then empty, then the list, so an error hides any
        // earlier items.
        when {
            loading -> CircularProgressIndicator()
            currentError != null -> Text(currentError)
            items.isEmpty() -> Text(t("নোটিফিকেশন নেই", "No notifications"))
            else -> LazyColumn(
                Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(myShopCompactDp(12f))
            ) {
                itemsIndexed(items) { _, row ->
                    Card(
                        Modifier.fillMaxWidth().clickable {
                            // The dialog opens at once, before any network work starts.
                            detail = row
                            // Only unread entries trigger a request, so reopening a read item does
                            // nothing more.
                            if (!row.optBoolean("read_status")) {
                                marking = true
                                scope.launch {
                                    withContext(Dispatchers.IO) {
                                        // A missing id becomes 0 via optInt.
                                        MarkOneReadRequest(client, token, row.optInt("id"))()
                                    }
                                    reloadNonce += 1
                                    marking = false
                                }
                            }
                        }
                    ) {
                        Column(
                            Modifier.padding(myShopCompactDp(12f)),
                            verticalArrangement = Arrangement.spacedBy(myShopCompactDp(4f))
                        ) {
                            Text(row.optString("title"))
                            Text(row.optString("message"))
                        }
                    }
                }
            }
        }

        // The dialog stays shown while detail is non-null. Confirming with open_target "rewards"
        // calls onBack. With "support" it passes conversation_id and conversation_shop_id, turning
        // a blank shop id into null. Any other value just closes the dialog.
        detail?.let { item ->
            AlertDialog(
                onDismissRequest = { detail = null },
                confirmButton = {
                    TextButton(onClick = {
                        when (item.optString("open_target")) {
                            "rewards" -> onBack()
                            "support" -> onSupportConversation(item.optInt("conversation_id"), item.optString("conversation_shop_id").ifBlank { null })
                        }
                        detail = null
                    }) {
                        // A blank or missing action_label falls back to the localized OK.
                        Text(item.optString("action_label").takeIf { it.isNotBlank() } ?: t("ঠিক আছে", "OK"))
                    }
                },
                dismissButton = {
                    TextButton(onClick = { detail = null }) { Text(t("বন্ধ", "Close")) }
                },
                title = { Text(item.optString("title")) },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(myShopCompactDp(8f))) {
                        Text(item.optString("message"))
                        // The creation time is shown as the raw string and only when it is not
                        // blank.
                        item.optString("created_at").takeIf { it.isNotBlank() }?.let { Text(it) }
                    }
                }
            )
        }
    }
}
