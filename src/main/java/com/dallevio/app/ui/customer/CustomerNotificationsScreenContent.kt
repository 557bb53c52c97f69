/*
 * Renders the customer notifications screen: a title, an unread-count card beside a mark-all-read
 * button, then exactly one of a loading, error, empty or list state, and finally a back button.
 * Every piece of state is a caller-owned MutableState passed in, read and written here only
 * through small accessor functions. Marking all read sets a busy flag, launches a coroutine on the
 * given scope that calls the API client, then increments the reload key and clears the flag. The
 * list rows come from notificationsListContent, which receives the same state objects, the client,
 * the session and the conversation callback.
 */
package com.dallevio.app.ui.customer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.dallevio.app.data.remote.MyShopApiClient
import com.dallevio.app.ui.core.BackButton
import com.dallevio.app.ui.core.EmptyText
import com.dallevio.app.ui.core.ErrorText
import com.dallevio.app.ui.core.InfoCard
import com.dallevio.app.ui.core.LoadingText
import com.dallevio.app.ui.core.ScreenTitle
import com.dallevio.app.ui.core.dashboardMirrorText
import com.dallevio.app.ui.core.localizedDigits
import com.dallevio.app.ui.core.localizedUiText
import com.dallevio.app.ui.core.myShopCompactDp
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * These accessors only read or write .value of a caller-owned MutableState; a read made during
 * composition still subscribes the composable, so a change to that state recomposes the screen.
 */
private fun loadingFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setLoadingFlag(state: MutableState<Boolean>, loading: Boolean) {
    state.value = loading
}

private fun errorMessage(state: MutableState<String?>): String? = state.value

private fun notifications(state: MutableState<List<JSONObject>>): List<JSONObject> = state.value

private fun unreadCount(state: MutableState<Int>): Int = state.value

private fun setUnreadCount(state: MutableState<Int>, count: Int) {
    state.value = count
}

private fun selectedId(state: MutableState<Int?>): Int? = state.value

private fun refreshing(state: MutableState<Boolean>): Boolean = state.value

private fun setRefreshing(state: MutableState<Boolean>, active: Boolean) {
    state.value = active
}

/**
 * The reload key is a plain counter; the only change made here is markAllRead adding one to it,
 * for example 3 becomes 4.
 */
private fun reloadKey(state: MutableState<Int>): Int = state.value

private fun setReloadKey(state: MutableState<Int>, key: Int) {
    state.value = key
}

// Default no-op handler for opening a conversation from a notification.
private fun ignoreIndexAndKey(index: Int, item: String) = Unit

// Picks the Bengali or the English text depending on the language flag.
private fun mirrorText(
    bangla: Boolean,
    bengali: String,
    fallback: String,
): String = dashboardMirrorText(bangla, bengali, fallback)

private fun formatNotificationDateTime(bangla: Boolean, raw: String): String {
    if (raw.isBlank()) return ""
    return runCatching {
        val instant = Instant.parse(raw)
        val locale = if (bangla) Locale("bn", "BD") else Locale.US
        val pattern = if (bangla) "dd MMMM yyyy, HH:mm:ss" else "M/d/yyyy, h:mm:ss a"
        val formatter = SimpleDateFormat(pattern, locale).apply {
            timeZone = TimeZone.getTimeZone("Asia/Dhaka")
        }
        localizedDigits(bangla, formatter.format(Date.from(instant)))
    }.getOrElse { localizedDigits(bangla, raw) }
}

private fun localizedNotificationTitle(bangla: Boolean, item: JSONObject): String {
    val raw = item.optString("title").ifBlank { "MyShop" }
    if (!bangla) return localizedUiText(false, raw)

    val conversationId = item.optInt("conversation_id", 0)
    if (raw.startsWith("New reply", ignoreCase = true) && conversationId > 0) {
        return "\u09a8\u09a4\u09c1\u09a8 \u0989\u09a4\u09cd\u09a4\u09b0 \u00b7 \u0995\u09a5\u09cb\u09aa\u0995\u09a5\u09a8 #$conversationId"
    }
    if (raw.equals("Order Request Cancelled", ignoreCase = true)) {
        return "\u0985\u09b0\u09cd\u09a1\u09be\u09b0 \u0985\u09a8\u09c1\u09b0\u09cb\u09a7 \u09ac\u09be\u09a4\u09bf\u09b2 \u09b9\u09af\u09bc\u09c7\u099b\u09c7"
    }
    if (raw.equals("Order Request Accepted", ignoreCase = true)) {
        return "\u0985\u09b0\u09cd\u09a1\u09be\u09b0 \u0985\u09a8\u09c1\u09b0\u09cb\u09a7 \u0997\u09c3\u09b9\u09c0\u09a4 \u09b9\u09af\u09bc\u09c7\u099b\u09c7"
    }
    return localizedUiText(true, raw)
}

private fun localizedNotificationMessage(bangla: Boolean, item: JSONObject): String {
    val raw = item.optString("message")
    if (!bangla) return localizedUiText(false, raw)

    Regex("^Your order request for (.+) was cancelled by the shop\\.$", RegexOption.IGNORE_CASE).matchEntire(raw)?.let {
        return "${it.groupValues[1].trim()}-\u098f\u09b0 \u099c\u09a8\u09cd\u09af \u0986\u09aa\u09a8\u09be\u09b0 \u0985\u09b0\u09cd\u09a1\u09be\u09b0 \u0985\u09a8\u09c1\u09b0\u09cb\u09a7\u099f\u09bf \u09a6\u09cb\u0995\u09be\u09a8 \u09a5\u09c7\u0995\u09c7 \u09ac\u09be\u09a4\u09bf\u09b2 \u0995\u09b0\u09be \u09b9\u09af\u09bc\u09c7\u099b\u09c7\u0964"
    }
    Regex("^Your order request for (.+) has been accepted\\.$", RegexOption.IGNORE_CASE).matchEntire(raw)?.let {
        return "${it.groupValues[1].trim()}-\u098f\u09b0 \u099c\u09a8\u09cd\u09af \u0986\u09aa\u09a8\u09be\u09b0 \u0985\u09b0\u09cd\u09a1\u09be\u09b0 \u0985\u09a8\u09c1\u09b0\u09cb\u09a7\u099f\u09bf \u0997\u09c3\u09b9\u09c0\u09a4 \u09b9\u09af\u09bc\u09c7\u099b\u09c7\u0964"
    }
    return localizedUiText(true, raw)
}

/**
 * Holds no state of its own, so the caller must keep every MutableState alive across
 * recompositions; the screen only reads them, except for the marking flag and reload key, which
 * markAllRead writes.
 */
@Composable
internal fun CustomerNotificationsScreenContent(
    bangla: Boolean,
    scope: CoroutineScope,
    client: MyShopApiClient,
    session: String,
    onOpenConversation: (Int, String) -> Unit,
    onBack: () -> Unit,
    unreadState: MutableState<Int>,
    markingState: MutableState<Boolean>,
    reloadKeyState: MutableState<Int>,
    loadingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    notificationsState: MutableState<List<JSONObject>>,
    selectedIdState: MutableState<Int?>,
) {
    // Both arguments are the same text, so the title reads the same whichever language flag is
    // set.
    ScreenTitle(mirrorText(bangla, "Notifications", "Notifications"))
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(myShopCompactDp(8f)),
        verticalAlignment = Alignment.Top,
    ) {
        // The unread count goes through localizedDigits, so its digits are rendered according to
        // the language flag.
        InfoCard(
            mirrorText(bangla, "\u0985\u09aa\u09a0\u09bf\u09a4", "Unread"),
            localizedDigits(bangla, unreadCount(unreadState).toString()),
            Modifier.weight(1f),
        )
        // Remembered with scope, client and session as keys, so the lambda is rebuilt only when
        // one of them changes; markingState and reloadKeyState are not keys, so the captured
        // instances are those from the composition that built it.
        val markAllRead: () -> Unit = remember(scope, client, session) {
            {
                // Set before the coroutine starts so the button's enabled check turns false on the
                // next recomposition, blocking a second tap while the request is in flight.
                setRefreshing(markingState, true)
                scope.launch {
                    // runCatching drops any exception from the request, so the key bump and flag
                    // reset below run whether the call succeeded or threw; otherwise a failure
                    // would leave the busy flag set and the button disabled.
                    runCatching { client.markAllNotificationsRead(session) }
                    // Read-then-write of the current key, for example 0 becomes 1, even when the
                    // request failed.
                    setReloadKey(reloadKeyState, reloadKey(reloadKeyState) + 1)
                    setRefreshing(markingState, false)
                }
            }
        }
        // Enabled only when at least one item is unread and no mark-all request is running; with
        // an unread count of 0 it stays disabled.
        OutlinedButton(
            onClick = markAllRead,
            enabled = unreadCount(unreadState) > 0 && !refreshing(markingState),
        ) {
            MarkAllReadText(bangla)
        }
    }
    when {
        // Branch order decides precedence: loading beats an error, an error beats an empty list,
        // and the list shows only when none of these apply.
        loadingFlag(loadingState) -> LoadingText()
        // The non-null assertion relies on the check in this same branch condition, which reads
        // the same state during the same composition.
        errorMessage(errorState) != null -> ErrorText(localizedUiText(bangla, errorMessage(errorState)!!))
        notifications(notificationsState).isEmpty() -> EmptyText(
            mirrorText(
                bangla,
                "\u0995\u09cb\u09a8\u09cb \u09a8\u09cb\u099f\u09bf\u09ab\u09bf\u0995\u09c7\u09b6\u09a8 \u09a8\u09c7\u0987\u0964",
                "No notifications.",
            ),
        )
        else -> {
            // Remembered so the LazyColumn receives a stable content lambda; the state objects
            // themselves are passed, so their current values are read inside the list content
            // rather than captured here.
            val listContent: LazyListScope.() -> Unit = remember(bangla, scope, client, session, onOpenConversation) {
                {
                    notificationsListContent(
                        notificationsState,
                        scope,
                        client,
                        session,
                        onOpenConversation,
                        bangla,
                        selectedIdState,
                        reloadKeyState,
                        this,
                    )
                }
            }
            // Rows are spaced by the compact form of 5 dp, through the same helper the header row
            // uses with 8.
            LazyColumn(
                verticalArrangement = Arrangement.spacedBy(myShopCompactDp(5f)),
                content = listContent,
            )
        }
    }
    // Drawn after whichever branch above was chosen, so the back action is present in the loading,
    // error, empty and list states alike.
    BackButton(onBack)
}

@Composable
private fun MarkAllReadText(bangla: Boolean) {
    // The label goes through mirrorText with the language flag, like the other texts on this
    // screen.
    Text(mirrorText(bangla, "\u09b8\u09ac \u09aa\u09dc\u09be", "Mark all read"))
}
