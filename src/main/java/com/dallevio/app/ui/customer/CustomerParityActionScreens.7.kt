package com.dallevio.app.ui.customer

import android.content.Context
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.dallevio.app.data.remote.MyShopApiClient
import com.dallevio.app.ui.core.ScreenColumn
import com.dallevio.app.ui.core.dashboardMirrorText
import com.dallevio.app.ui.core.forms.WebFormVisualScope
import com.dallevio.app.ui.core.myShopCompactDp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

private fun LazyListScope.customerNotificationItems(
    state: MutableState<List<JSONObject>>,
    scope: CoroutineScope,
    client: MyShopApiClient,
    token: String,
    onOpenNotification: (String, String) -> Unit,
    languageBangla: Boolean,
    loadingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
) {
    val items = customerNotificationList(state)
    items(items) { item ->
        CustomerNotificationRow(
            item = item,
            languageBangla = languageBangla,
            onReadOrOpen = {
                scope.launch {
                    val id = item.optString("id").trim()
                    // Only unread items hit the server; already-read ones go straight to opening.
                    if (!item.optBoolean("is_read")) {
                        withContext(Dispatchers.IO) { markCustomerNotificationRead(client, token, id) }
                            .onSuccess {
                                // Marks the shared item object as read so a later tap on the same
                                // row skips the request; the list state itself is not reassigned.
                                item.put("is_read", true)
                            }
                            .onFailure {
                                setNotificationError(
                                    notificationError = errorState,
                                    message = it.message ?: localizedText(languageBangla, "নোটিফিকেশন আপডেট করা যায়নি।", "Could not update notification."),
                                )
                            }
                    }
                    // Opening runs after the read request finishes, and also when it fails, so a
                    // failed update never blocks navigation.
                    onOpenNotification(item.optString("type"), item.optString("ref_id"))
                }
            },
        )
    }
}

@Composable
fun CustomerQrScreen(
    client: MyShopApiClient,
    token: String,
    onBack: () -> Unit,
    languageBangla: Boolean = false,
) {
    // Starts true so the loading view shows before the first fetch completes.
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    val svg = remember { mutableStateOf("") }
    val link = remember { mutableStateOf("") }
    val context = LocalContext.current

    // Re-runs whenever the token changes; every path ends by clearing loading.
    LaunchedEffect(token) {
        // The fetch runs off the main thread and returns a Result, so its failures go to the outer
        // onFailure rather than escaping the effect.
        withContext(Dispatchers.IO) {
            fetchCustomerQr(client, token)
        }.onSuccess { response ->
            runCatching {
                // A missing or non-object "data" throws here and lands in the onFailure below, so
                // the screen shows an error instead of an empty QR.
                val data = response.json()?.getJSONObject("data") ?: throw IllegalStateException("Missing QR data")
                setSvg(svg, data.optString("qr_svg"))
                setLink(link, data.optString("referral_link"))
                setLoading(loading, false)
            }.onFailure {
                // Falls back to a localized message when the exception carries none.
                setError(error, it.message ?: localizedText(languageBangla, "QR \u09b2\u09cb\u09a1 \u0995\u09b0\u09be \u09af\u09be\u09df\u09a8\u09bf\u0964", "Could not load QR."))
                setLoading(loading, false)
            }
        }.onFailure {
            setError(error, it.message ?: localizedText(languageBangla, "QR \u09b2\u09cb\u09a1 \u0995\u09b0\u09be \u09af\u09be\u09df\u09a8\u09bf\u0964", "Could not load QR."))
            setLoading(loading, false)
        }
    }

    WebFormVisualScope {
        ScreenColumn(Modifier.fillMaxSize().padding(myShopCompactDp(16f))) {
            customerQrBody(onBack, languageBangla, loading, error, svg, link, context)
        }
    }
}
private fun loadingState(state: MutableState<Boolean>): Boolean =
    state.value

private fun setLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun svgState(state: MutableState<String>): String =
    state.value

private fun linkState(state: MutableState<String>): String =
    state.value

private fun errorState(state: MutableState<String?>): String? =
    state.value
private fun localizedText(languageBangla: Boolean, bangla: String, english: String): String =
    dashboardMirrorText(languageBangla, bangla, english)
